/*
 * Parses a chunked container whose file-type chunk names one of two brand codes, layering custom
 * handling over BaseExtractor. probe checks the brands; init runs the base initialization once,
 * adds fixed playback values, then derives the display width and loads icon bytes. During parsing,
 * parseChunk and parseGuidBox route custom chunk types and GUID-tagged boxes into per-track
 * descriptor lists, language lists, icon references and a pixel-aspect value. All of these are
 * held in instance state that adjustWidth and loadIcons read afterwards. When the first brand is
 * the major brand, marlinProtected switches codec setup and sample reading in MnvTrackSource to
 * the protected path, and buildIpmpData turns a descriptor sample into per-track DRM data.
 */
package com.d.a.a.player.media;

import android.media.MediaFormat;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class MnvExtractor extends BaseExtractor
{
    /**
     * Four-character chunk codes. The first two are the brand codes that probe accepts, and a
     * major brand equal to chunkMgsv marks the file as protected.
     */
    private static final int chunkMgsv = fourCc('M', 'G', 'S', 'V');
    private static final int chunkMsnv = fourCc('M', 'S', 'N', 'V');
    private static final int chunkMtdt = fourCc('M', 'T', 'D', 'T');
    private static final int chunkMtsm = fourCc('M', 'T', 'S', 'M');
    private static final int chunkMthd = fourCc('M', 'T', 'H', 'D');
    private static final int chunkMdst = fourCc('M', 'D', 'S', 'T');
    private static final int chunkStgs = fourCc('S', 'T', 'G', 'S');
    
    /**
     * Set while parsing the file-type chunk when its major brand is chunkMgsv. readCodecData and
     * MnvTrackSource read it to pick the protected path.
     */
    protected boolean marlinProtected;
    
    /**
     * Position of the GUID box whose descriptors hold icon offsets; loadIcons adds it to each
     * stored offset.
     */
    private long metadataBoxOffset;
    /**
     * Holds one TrackEntry per MTSM chunk, in file order. It is created lazily, so it stays null
     * when no such chunk appears.
     */
    private ArrayList tracks;
    /**
     * Title strings kept parallel to the hmmpTitleLangs value: each title is added together with
     * its language. The list is replaced on every language box.
     */
    private ArrayList titles;
    /**
     * Icon references collected from language entries. It is null when none were seen, which makes
     * loadIcons return at once.
     */
    private ArrayList iconRefs;
    /**
     * Track being filled while an MTSM chunk's children are parsed. MTHD and MDST chunks write
     * into it, so they only work inside an MTSM chunk.
     */
    private TrackEntry currentTrack;
    /**
     * Icon bytes keyed by language code, holding at most one icon per language.
     */
    private HashMap iconCache;
    /**
     * True once an MDST chunk's entries have all been read. It is reset when the descriptor GUID
     * box is met, and updateFlags reads it.
     */
    private boolean descriptorsRead;
    
    public MnvExtractor(DataReader reader)
    {
        super(reader);
    }
    
    /**
     * Runs the base initialization only once; later calls return cachedResult. adjustWidth and
     * loadIcons come last because they read the pixel-aspect value and the icon references
     * gathered while parsing.
     */
    @Override
    public boolean init()
    {
        boolean result;
        
        if (initialized)
            result = cachedResult;
        else
        {
            // Runs before the values below so that num_tracks reflects trackList after base
            // initialization.
            result = super.init();
            
            values.put("mime", "video/vnd.sony.mnv");
            values.put("pause_available", 1);
            values.put("seek_available", 1);
            values.put("num_tracks", trackList.size());
            
            adjustWidth();
            loadIcons();
        }
        
        return result;
    }
    
    /**
     * Scales the primary track's width by the pixel aspect ratio stored as hmmpPxar, with the
     * numerator in the high 16 bits and the denominator in the low 16. For example, 0x00040003
     * with width 720 gives 4 * 720 / 3 = 960, stored under widt, using integer division. Without
     * that value the base rule applies, and with no primary track nothing changes.
     */
    @Override
    protected void adjustWidth()
    {
        if (primaryTrack == null)
            return;
        
        if (has("hmmpPxar"))
        {
            int par = getInt("hmmpPxar");
            int parN = par >> 16 & 0xFFFF;
            int parD = par & 0xFFFF;
            int width = primaryTrack.getFormat().getInteger(MediaFormat.KEY_WIDTH);
            
            putValue("widt", Integer.valueOf(parN * width / parD));
        }
        else
            super.adjustWidth();
    }
    
    /**
     * Pushes the chunk on chunkStack, handles the custom types and hands the rest to the base
     * class. chunkEnd is taken from parseOffset before any reading, and parseOffset is set to it
     * at the end whatever was consumed. A handler that reads only part of a chunk, or stops on a
     * swallowed exception, therefore still leaves the parser at the next sibling.
     */
    @Override
    protected boolean parseChunk(Chunk chunk)
    {
        // A null chunk from readChunk returns false, which ends the callers' loops.
        if (chunk == null)
            return false;
        
        chunkStack.add(chunk);
        boolean result = true;
        long chunkEnd = parseOffset + chunk.length;
        
        if (chunk.type == chunkFtyp)
        {
            try
            {
                int majorBrand = dataSource.readInt();
                
                if (majorBrand == chunkMgsv)
                    marlinProtected = true;
            }
            catch (EOFException e)
            {
            }
            catch (IOException e)
            {
            }
        }
        else if (chunk.type == chunkMtdt)
            result = parseLanguageBox(chunk);
        else if (chunk.type == chunkMtsm)
        {
            // Each MTSM chunk becomes one TrackEntry whose id and descriptors come from its child
            // chunks. The children are parsed recursively until chunkEnd or a failing child, and
            // the entry is appended even when a child fails.
            if (tracks == null)
                tracks = new ArrayList();
            
            currentTrack = new TrackEntry();
            
            while (parseOffset < chunkEnd && result)
                result = parseChunk(readChunk());
            
            tracks.add(currentTrack);
        }
        else if (chunk.type == chunkMthd)
        {
            try
            {
                // Layout used here: 12 skipped bytes, the 4-byte track id, then 8 more skipped
                // bytes.
                dataSource.skip(12L);
                currentTrack.trackId = dataSource.readInt();
                dataSource.skip(8L);
            }
            catch (IOException e)
            {
            }
        }
        else if (chunk.type == chunkMdst)
        {
            try
            {
                // Skips 4 bytes and reads the entry count, then reads 20 bytes per entry: 4
                // skipped, offset, length and 8 skipped. With a count of 2 that is 4 + 4 + 40 = 48
                // bytes.
                dataSource.skip(4L);
                int count = dataSource.readInt();
                currentTrack.entries = new ArrayList(count);
                
                for (int i = 0; i < count; i++)
                {
                    dataSource.skip(4L);
                    ChunkInfo entry = new ChunkInfo();
                    entry.offset = dataSource.readInt();
                    entry.length = dataSource.readInt();
                    dataSource.skip(8L);
                    currentTrack.entries.add(entry);
                }
                
                // Set only after the whole loop succeeds. An exception midway leaves it false and
                // keeps the partial list.
                descriptorsRead = true;
            }
            catch (EOFException e)
            {
            }
            catch (IOException e)
            {
            }
        }
        else if (chunk.type == chunkStgs)
        {
            // Adds a subtitle format in the active track's language and records its MIME type in
            // that track's metadata.
            MediaFormat subFormat = MediaFormat.createSubtitleFormat("subtitle/grap-text", activeTrack.getLanguage());
            activeTrack.addFormat(subFormat);
            activeTrack.getMetadata().putValue("mime", subFormat.getString(MediaFormat.KEY_MIME));
        }
        else
            result = super.parseChunk(chunk);
        
        parseOffset = chunkEnd;
        chunkStack.removeLast();
        
        return result;
    }
    
    /**
     * Reads the 16-byte GUID at the start of the box and routes on its hex form. One GUID holds
     * the header parsed by parseHmmpHeader, one marks the box whose position later serves as the
     * base for icon offsets, and one is a container whose children are parsed in turn. Unknown
     * GUIDs go to the base class, and any read failure returns false.
     */
    @Override
    protected boolean parseGuidBox(Chunk chunk)
    {
        try
        {
            byte[] guidData = new byte[16];
            dataSource.readFully(guidData);
            parseOffset += 16;
            String guid = CryptoFactory.toHex(guidData);
            boolean result = true;
            
            if (guid.equals("50524F4621D24FCEBB88695CFAC9C740"))
                result = parseHmmpHeader(chunk);
            else if (guid.equals("4D54534421D24FCEBB88695CFAC9C740"))
            {
                // Remembered so that loadIcons can turn descriptor offsets into file positions.
                // descriptorsRead drops back to false until an MDST chunk is fully read.
                metadataBoxOffset = chunk.position;
                descriptorsRead = false;
            }
            else if (guid.equals("55534D5421D24FCEBB88695CFAC9C740"))
            {
                // The 16 GUID bytes already read count toward chunk.length, so they are taken off
                // the end. The loop stops at the first child that fails.
                long chunkEnd = parseOffset + chunk.length - 16;
                
                while (parseOffset < chunkEnd)
                {
                    if (!parseChunk(readChunk()))
                    {
                        result = false;
                        break;
                    }
                }
            }
            else
            {
                // Moves parseOffset back by the 16 GUID bytes before handing the box to the base
                // class.
                parseOffset -= 16;
                result = super.parseGuidBox(chunk);
            }
            
            return result;
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Reads chunk.length bytes of AVC configuration at parseOffset and turns them into
     * codec-specific data on mediaFormat. Lengths that don't fit an int are rejected before the
     * cast, and a short read fails the chunk. Protected files get one csd-0 buffer holding every
     * parameter set from buildCsdBuffer; others get the SPS in csd-0 and the PPS in csd-1 from
     * parseAvcConfig.
     */
    @Override
    protected boolean readCodecData(Chunk chunk)
    {
        if (chunk.length < 0 || chunk.length > Integer.MAX_VALUE)
            return false;
        
        int dataSize = (int) chunk.length;
        byte[] codecData = new byte[dataSize];
        
        try
        {
            if (dataSource.read(parseOffset, codecData, codecData.length) != codecData.length)
                return false;
        }
        catch (IOException e)
        {
            return false;
        }
        
        if (marlinProtected)
        {
            ByteBuffer csd = buildCsdBuffer(codecData);
            
            if (csd == null)
                return false;
            
            mediaFormat.setByteBuffer("csd-0", csd);
            // csd.array() is the whole 1024-byte backing array from buildCsdBuffer, not only the
            // bytes up to the buffer's limit.
            applyCodecConfig(csd.array());
        }
        else
        {
            CodecBuffers buffers = parseAvcConfig(codecData);
            
            if (buffers == null)
                return false;
            
            ByteBuffer buffer0 = ByteBuffer.wrap(buffers.sps.array());
            ByteBuffer buffer1 = ByteBuffer.wrap(buffers.pps.array());
            mediaFormat.setByteBuffer("csd-0", buffer0);
            mediaFormat.setByteBuffer("csd-1", buffer1);
            // Only the SPS is passed to applyCodecConfig on this path.
            applyCodecConfig(buffers.sps.array());
        }
        
        return true;
    }
    
    /**
     * Chooses between another sync pass and end of source. needSync is set when a non-fragmented
     * file has tracks but no MDST descriptors read yet, or when a fragmented file has a pending
     * seek (seekTimeUs other than -1); otherwise sourceEnded is set. It always returns true.
     */
    @Override
    protected boolean updateFlags()
    {
        if ((trackList.size() > 0 && !isFragmented && !descriptorsRead) ||
                (isFragmented && seekTimeUs != -1))
            needSync = true;
        else
            sourceEnded = true;
        
        return true;
    }
    
    /**
     * Reads a track whose sample table holds at most one sample as an IPMP descriptor block, pairs
     * each track id with its IPMP data and packs the result for the player. It returns false for a
     * sample count above one, a non-positive size, a malformed block or a JSON failure. An
     * IOException from the read is swallowed, and the method still returns true.
     */
    @Override
    protected boolean buildIpmpData(Track track)
    {
        SampleTable stbl = track.getSampleTable();
        
        if (stbl.getSampleCount() > 1)
            return false;
        
        ArrayList ipmpList = new ArrayList(2);
        ByteBuffer sizeBuffer = stbl.getSampleSizeBuffer();
        sizeBuffer.rewind();
        // The second int is the size; when it is zero the fourth int is used instead, so a 0
        // followed by 200 yields a 200-byte chunk.
        sizeBuffer.getInt();
        int ipmpChunkSize = sizeBuffer.getInt();
        
        if (ipmpChunkSize == 0)
        {
            sizeBuffer.getInt();
            ipmpChunkSize = sizeBuffer.getInt();
        }
        
        if (ipmpChunkSize <= 0)
            return false;
        
        byte[] ipmpChunk = new byte[ipmpChunkSize];
        
        try
        {
            long ipmpOffset;
            ByteBuffer buffer = stbl.getChunkOffsetBuffer();
            buffer.rewind();
            // The first data offset is the third field. It is read as 64-bit with large offsets,
            // and otherwise as unsigned 32-bit, so 0xFFFFFFFF stays 4294967295 instead of -1.
            buffer.getInt();
            buffer.getInt();
            
            if (stbl.isLargeOffsets())
                ipmpOffset = buffer.getLong();
            else
                ipmpOffset = buffer.getInt() & 0xffffffffL;
            
            dataSource.read(ipmpOffset, ipmpChunk, ipmpChunkSize);
            ByteBuffer ipmpInfo = ByteBuffer.wrap(ipmpChunk);
            
            // The block must start with tag byte 1.
            if (ipmpInfo.get() != 1)
                return false;
            
            int size = 0;
            int c;
            
            // descriptor size, 7 bits per byte
            do
            {
                c = ipmpInfo.get() & 0xFF;
                // Bytes 0x81 then 0x05 give 1, then 1 << 7 | 5 = 133; a set high bit means another
                // byte follows.
                size = size << 7 & ~0x7F | c & 0x7F;
            }
            while ((c & 0x80) != 0);
            
            // Each track reference takes exactly 11 bytes: three tagged fields (0x11, 0x0F, 0x0A),
            // each with a tag and a length byte, carrying 2, 2 and 1 data bytes. The middle field
            // is the track id and the last is the IPMP tag, so a descriptor size of 33 yields
            // three entries.
            while (size >= 11)
            {
                if (ipmpInfo.get() != 0x11)
                    return false;
                
                ipmpInfo.get(); // length
                ipmpInfo.getShort();
                
                if (ipmpInfo.get() != 0x0F)
                    return false;
                
                ipmpInfo.get(); // length
                short trackId = ipmpInfo.getShort();
                
                if (ipmpInfo.get() != 0x0A)
                    return false;
                
                ipmpInfo.get(); // length
                int ipmpTag = ipmpInfo.get();
                IpmpEntry entry = new IpmpEntry();
                entry.trackId = trackId;
                entry.ipmpTag = ipmpTag;
                ipmpList.add(entry);
                size -= 11;
            }
            
            // Skips one byte before the second size field.
            ipmpInfo.get();
            
            int entryCount = ipmpList.size();
            size = 0;
            
            do
            {
                c = ipmpInfo.get() & 0xFF;
                size = size << 7 & ~0x7F | c & 0x7F;
            }
            while ((c & 0x80) != 0);
            
            // Each data entry is a tag, a variable-length size and a body, and the header bytes
            // plus the body make totalSize, which is taken off the remaining size. The body starts
            // with the IPMP tag and two skipped bytes; the rest is the data, attached to the first
            // reference with the same tag. A one-byte size of 23 gives a totalSize of 25 and 20
            // data bytes.
            while (size > 0)
            {
                ipmpInfo.get(); // tag
                int headerSize = 1;
                int entrySize = 0;
                
                do
                {
                    c = ipmpInfo.get() & 0xFF;
                    headerSize++;
                    entrySize = entrySize << 7 & ~0x7F | c & 0x7F;
                }
                while ((c & 0x80) != 0);
                
                int totalSize = headerSize + entrySize;
                byte ipmpTag = ipmpInfo.get();
                ipmpInfo.getShort();
                entrySize -= 3; // ipmp stuff size
                
                // A body shorter than its 3 fixed bytes, or longer than what is left in the block,
                // fails the block.
                if (entrySize < 0 || entrySize > ipmpInfo.remaining())
                    return false;
                
                byte[] ipmpData = new byte[entrySize];
                ipmpInfo.get(ipmpData);
                
                for (int i = 0; i < entryCount; i++)
                {
                    IpmpEntry entry = (IpmpEntry) ipmpList.get(i);
                    
                    if (entry.ipmpTag == ipmpTag)
                    {
                        entry.ipmpData = ipmpData;
                        break;
                    }
                }
                
                size -= totalSize;
            }
            
            int trackCount = trackList.size();
            int ipmpSize = 0;
            ByteBuffer ipmpBuffer;
            
            for (int i = 0; i < entryCount; i++)
                ipmpSize += ((IpmpEntry) ipmpList.get(i)).ipmpData.length;
            
            // Layout: 16 fixed bytes, a 4-byte total data size and the four letters sinf (24
            // bytes), then, per matched entry, a 4-byte track index, a 4-byte length and its data.
            // One entry of 20 bytes needs 24 + 4 + 20 + 4 = 52 bytes.
            size = 24 + entryCount * 4 + (ipmpSize + entryCount * 4);
            ipmpChunk = new byte[size];
            String uudm = "69F908AF481646EA910CCD5DCCCB0A3A";
            int index = 0;
            
            // Converts the 32-character hex string into its 16 bytes, two characters per byte.
            for (int i = 0; i < uudm.length(); i += 2)
                ipmpChunk[index++] = (byte) Integer.parseInt(uudm.substring(i, i + 2), 16);
            
            // Sizes and indices are written most significant byte first.
            ipmpChunk[index++] = (byte) (ipmpSize >> 24 & 0xFF);
            ipmpChunk[index++] = (byte) (ipmpSize >> 16 & 0xFF);
            ipmpChunk[index++] = (byte) (ipmpSize >> 8 & 0xFF);
            ipmpChunk[index++] = (byte) (ipmpSize & 0xFF);
            ipmpChunk[index++] = 's';
            ipmpChunk[index++] = 'i';
            ipmpChunk[index++] = 'n';
            ipmpChunk[index++] = 'f';
            
            // For each track in trackList order, the first reference whose id matches fills the
            // next slot, and the slot records the track's position i in trackList, not its id. The
            // same data is stored on the track's metadata. A 4-byte length plus the data is passed
            // to buildDrmJson, whose JSON goes on the track format next to the fixed hex string.
            for (int i = 0; i < trackCount; i++)
            {
                Track candidate = (Track) trackList.get(i);
                
                for (int j = 0; j < entryCount; j++)
                {
                    IpmpEntry entry = (IpmpEntry) ipmpList.get(j);
                    
                    if (entry.trackId == candidate.getTrackId())
                    {
                        candidate.getMetadata().putValue("ipmp", entry.ipmpData);
                        ipmpChunk[index++] = (byte) (i >> 24 & 0xFF);
                        ipmpChunk[index++] = (byte) (i >> 16 & 0xFF);
                        ipmpChunk[index++] = (byte) (i >> 8 & 0xFF);
                        ipmpChunk[index++] = (byte) (i & 0xFF);
                        ipmpChunk[index++] = (byte) (entry.ipmpData.length >> 24 & 0xFF);
                        ipmpChunk[index++] = (byte) (entry.ipmpData.length >> 16 & 0xFF);
                        ipmpChunk[index++] = (byte) (entry.ipmpData.length >> 8 & 0xFF);
                        ipmpChunk[index++] = (byte) (entry.ipmpData.length & 0xFF);
                        System.arraycopy(entry.ipmpData, 0, ipmpChunk, index, entry.ipmpData.length);
                        ipmpBuffer = ByteBuffer.allocate(4 + entry.ipmpData.length);
                        ipmpBuffer.putInt(entry.ipmpData.length);
                        ipmpBuffer.put(entry.ipmpData);
                        String drmJson = null;
                        
                        try
                        {
                            drmJson = CryptoFactory.buildDrmJson(ipmpBuffer.array());
                        }
                        catch (JSONException e)
                        {
                            return false;
                        }
                        
                        candidate.getFormat().setString("uudm", uudm);
                        candidate.getFormat().setString("json_drm", drmJson);
                        index += entry.ipmpData.length;
                        break;
                    }
                }
            }
            
            // The packed block is stored under ipmp, and the active track is marked as opaque
            // binary data.
            putValue("ipmp", ipmpChunk);
            activeTrack.getMetadata().putValue("mime", "application/octet-stream");
        }
        catch (IOException e)
        {
        }
        
        return true;
    }
    
    /**
     * Scans the header box for a VPRF child and stores the int 40 bytes into its body as hmmpPxar,
     * which adjustWidth later splits into a numerator and denominator. parseOffset already counts
     * the 16 GUID bytes, so they are taken off the end, and 8 more bytes are skipped before the
     * children. Other children are passed over by adding their length to parseOffset, and the scan
     * stops at the first VPRF.
     */
    private boolean parseHmmpHeader(Chunk chunk)
    {
        long chunkEnd = this.parseOffset + chunk.length;
        
        try
        {
            chunkEnd -= 16;
            
            dataSource.skip(4L);
            dataSource.skip(4L);
            this.parseOffset += 8;
            
            while (this.parseOffset < chunkEnd)
            {
                Chunk child = readChunk();
                
                if (child.type == fourCc('V', 'P', 'R', 'F'))
                {
                    dataSource.skip(40L);
                    putValue("hmmpPxar", Integer.valueOf(dataSource.readInt()));
                    break;
                }
                else
                    this.parseOffset += child.length;
            }
        }
        catch (IOException e)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads a count of language-tagged entries. Each starts with a 16-bit size, 32-bit flags, a
     * packed language code and a 16-bit type, and these 10 header bytes are counted in size. The
     * collected languages are stored as hmmpTitleLangs and hmmpIconLangs, and any read error
     * returns false.
     */
    private boolean parseLanguageBox(Chunk chunk)
    {
        try
        {
            int size;
            int flags;
            String lang;
            byte[] langData;
            short entryType;
            short count = dataSource.readShort();
            titles = new ArrayList(1);
            ArrayDeque foundTitleLangs = new ArrayDeque(1);
            ArrayDeque foundIconLangs = new ArrayDeque(1);
            
            for (int i = 0; i < count; i++)
            {
                size = dataSource.readShort();
                flags = dataSource.readInt();
                short packedLanguage = dataSource.readShort();
                // Three 5-bit letters, each offset by 0x60 so that 1 is 'a'. For example, 0x15C7
                // splits into 5, 14 and 7 and reads as eng.
                char c1 = (char) ((packedLanguage >> 10 & 0x1F) + 0x60);
                char c2 = (char) ((packedLanguage >> 5 & 0x1F) + 0x60);
                char c3 = (char) ((packedLanguage & 0x1F) + 0x60);
                lang = "" + Character.toChars(c1)[0] + Character.toChars(c2)[0] + Character.toChars(c3)[0];
                entryType = dataSource.readShort();
                
                if (entryType == 1)
                {
                    size -= 10;
                    
                    if (size < 0)
                        return false;
                    
                    langData = new byte[size];
                    dataSource.readFully(langData);
                    // The text after the header is UTF-16BE; a size of 30 leaves 20 bytes, which
                    // is ten characters.
                    String title = new String(langData, "UTF-16BE");
                    title = title.trim();
                    
                    // Only titles whose low 16 flag bits equal 1 are kept.
                    if ((flags & 0xFFFF) == 1)
                    {
                        titles.add(title);
                        foundTitleLangs.add(lang);
                    }
                }
                else if (entryType == 0x101 && flags == 0xA04) // icon chunks
                {
                    if (iconRefs == null)
                        iconRefs = new ArrayList();
                    
                    dataSource.skip(4L);
                    dataSource.skip(4L);
                    // After 8 skipped bytes comes a count of 12-byte references: track id, 1-based
                    // descriptor index and 4 skipped bytes.
                    int refCount = dataSource.readInt();
                    
                    for (int j = 0; j < refCount; j++)
                    {
                        IconLangRef ref = new IconLangRef();
                        ref.trackId = dataSource.readInt();
                        ref.entryIndex = dataSource.readInt();
                        // Each reference points at the position this language will take in
                        // hmmpIconLangs, so loadIcons can look the language up. The first icon
                        // entry's references get 0.
                        ref.langIndex = foundIconLangs.size();
                        dataSource.skip(4L);
                        iconRefs.add(ref);
                    }
                    
                    foundIconLangs.add(lang);
                }
                else // other entries are passed over
                    dataSource.skip(size - 10L);
            }
            
            putValue("hmmpTitleLangs", foundTitleLangs.toArray());
            putValue("hmmpIconLangs", foundIconLangs.toArray());
        }
        catch (EOFException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Accepts the source when the first chunk is a file-type chunk whose major brand, or any
     * compatible brand, is one of the two brand codes. After the major brand the 4-byte minor
     * version is skipped, and the rest of the chunk is read as 4-byte brands: a length of 16 gives
     * (16 - 8) / 4 = 2 of them. Read errors and a missing chunk give false.
     */
    @Override
    public boolean probe()
    {
        Chunk ftyp = readChunk();
        
        if (ftyp == null || ftyp.type != chunkFtyp)
            return false;
        
        try
        {
            int majorBrand = dataSource.readInt();
            boolean validMnv = (majorBrand == chunkMgsv || majorBrand == chunkMsnv);
            dataSource.skip(4L);
            
            if (validMnv)
                return true;
            
            int count = (int) ((ftyp.length - 8) / 4);
            
            for (int i = 0; i < count; i++)
            {
                int compatibleBrand = dataSource.readInt();
                
                if (compatibleBrand == chunkMgsv || compatibleBrand == chunkMsnv)
                    return true;
            }
            
        }
        catch (EOFException e)
        {
        }
        catch (IOException e)
        {
        }
        
        return false;
    }
    
    /**
     * Copies the parameter sets out of an AVC configuration record into one buffer, each prefixed
     * by a 4-byte length whose top two bytes are zero. Byte 0 must be 1, the low 5 bits of byte 5
     * give the SPS count, and after the SPS list one byte gives the PPS count. Running past the
     * input or past the 1024-byte output returns null. One 10-byte SPS and one 4-byte PPS give (4
     * + 10) + (4 + 4) = 22 bytes, and the limit is set to 22.
     */
    protected static ByteBuffer buildCsdBuffer(byte[] codecData)
    {
        if (codecData.length < 7 || codecData[0] != 0x01)
            return null;
        
        int position = 5;
        int numSequenceParams = codecData[position++] & 0x1F;
        int sequenceSize = 1024;
        byte[] sequenceBuffer = new byte[sequenceSize];
        int offset = position;
        position = 0;
        
        for (int i = 0; i < numSequenceParams; i++)
        {
            if (offset + 2 > codecData.length)
                return null;
            
            int seqLen = (codecData[offset++] & 0xFF) << 8;
            seqLen |= (codecData[offset++] & 0xFF);
            seqLen &= 0xFFFF;
            
            if (offset + seqLen > codecData.length || position + 4 + seqLen > sequenceSize)
                return null;
            
            sequenceBuffer[position++] = 0;
            sequenceBuffer[position++] = 0;
            sequenceBuffer[position++] = (byte) (seqLen >> 8 & 0xFF);
            sequenceBuffer[position++] = (byte) (seqLen & 0xFF);
            
            for (int j = 0; j < seqLen; j++)
                sequenceBuffer[position++] = codecData[offset++];
        }
        
        // The PPS count byte must still lie inside the input.
        if (offset >= codecData.length)
            return null;
        
        int numPictureParams = codecData[offset++];
        
        for (int i = 0; i < numPictureParams; i++)
        {
            if (offset + 2 > codecData.length)
                return null;
            
            int picLen = (codecData[offset++] & 0xFF) << 8;
            picLen |= (codecData[offset++] & 0xFF);
            picLen &= 0xFFFF;
            
            if (offset + picLen > codecData.length || position + 4 + picLen > sequenceSize)
                return null;
            
            sequenceBuffer[position++] = 0;
            sequenceBuffer[position++] = 0;
            sequenceBuffer[position++] = (byte) (picLen >> 8 & 0xFF);
            sequenceBuffer[position++] = (byte) (picLen & 0xFF);
            
            for (int j = 0; j < picLen; j++)
                sequenceBuffer[position++] = codecData[offset++];
        }
        
        ByteBuffer csdBuffer = ByteBuffer.wrap(sequenceBuffer);
        csdBuffer.limit(position);
        return csdBuffer;
    }
    
    /**
     * Reads one icon per icon language into iconCache. For each reference whose language is not
     * yet cached, it finds the TrackEntry with the same id and takes the descriptor at the 1-based
     * entryIndex, skipping 0 or an index past the end. It then reads length bytes at offset plus
     * metadataBoxOffset, so offset 100 with base 4096 is read from 4196. The first usable
     * reference per language wins, and a read error stops the whole load.
     */
    protected void loadIcons()
    {
        if (iconRefs == null)
            return;
        
        iconCache = new HashMap();
        String[] langs = getStringArray("hmmpIconLangs");
        int count = iconRefs.size();
        
        for (int i = 0; i < count; i++)
        {
            IconLangRef ref = (IconLangRef) iconRefs.get(i);
            
            if (iconCache.containsKey(langs[ref.langIndex]))
                continue;
            
            int tcount = tracks.size();
            TrackEntry track = null;
            
            for (int j = 0; j < tcount; j++)
            {
                TrackEntry candidate = (TrackEntry) tracks.get(j);
                
                if (candidate.trackId == ref.trackId)
                {
                    track = candidate;
                    break;
                }
            }
            
            if (track == null)
                continue;
            
            int ecount = track.entries.size();
            ChunkInfo entry = null;
            
            if (ref.entryIndex > 0 && ref.entryIndex <= ecount)
                entry = (ChunkInfo) track.entries.get(ref.entryIndex - 1);
            
            if (entry == null || entry.length < 0)
                continue;
            
            byte[] iconData = new byte[entry.length];
            
            try
            {
                dataSource.read(entry.offset + metadataBoxOffset, iconData, iconData.length);
            }
            catch (IOException e)
            {
                return;
            }
            
            iconCache.put(langs[ref.langIndex], iconData);
        }
    }
    
    /**
     * Each track is an MnvTrackSource tied to this extractor, so it sees marlinProtected and
     * dataSource.
     */
    @Override
    public Track createTrack()
    {
        return new MnvTrackSource(this);
    }
}
