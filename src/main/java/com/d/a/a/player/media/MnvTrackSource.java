/*
 * Reads the samples of one track for MnvExtractor from its sample table, through the extractor's
 * dataSource. getFormat tags the format when the extractor's marlinProtected flag is set.
 * readNextSample returns one sample per call, switches format when the sample description changes,
 * converts unprotected AVC samples and attaches decryption info to protected samples that are not
 * subtitles.
 */
package com.d.a.a.player.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

import com.media.sdk.core.TrackType;

public class MnvTrackSource extends Track
{
    /**
     * Typed reference used to reach marlinProtected, dataSource and prepareNalSample.
     */
    final MnvExtractor mnvExtractor;
    
    public MnvTrackSource(MnvExtractor owner)
    {
        super(owner);
        this.mnvExtractor = owner;
    }
    
    /**
     * While the file is protected, sets is-marlin-protected to 1 on the format object on every
     * call; a null format is returned as is.
     */
    @Override
    public MediaFormat getFormat()
    {
        if (format != null && mnvExtractor.marlinProtected)
            format.setInteger("is-marlin-protected", 1);
        
        return format;
    }
    
    /**
     * Past the end of the sample table, fragmented tracks draw from readQueuedSample and others
     * return NOTHING_READ. sampleCursor and lastTimeUs advance only on success, so after an error
     * the same sample is read again.
     */
    @Override
    public SampleHolder readNextSample(boolean isFragmented)
    {
        SampleHolder holder;
        
        if (isFragmented && sampleCursor >= sampleTable.getSampleCount())
            holder = readQueuedSample();
        else
        {
            holder = new SampleHolder();
            
            if (sampleCursor >= sampleTable.getSampleCount())
                holder.status = SampleHolder.NOTHING_READ.status;
            else
            {
                int index = sampleTable.getSampleDescriptionIndex(sampleCursor);
                
                // Description indices are 1-based into formats. The first sample only records its
                // index, and later changes swap the format.
                if (formatIndex == -1)
                    formatIndex = index;
                else if (index != formatIndex)
                {
                    formatIndex = index;
                    format = (MediaFormat) formats.get(formatIndex - 1);
                }
                
                holder.status = 0;
                holder.trackIndex = trackIndex;
                // The start offset is converted from timescale ticks to microseconds first, so 900
                // ticks at 90000 subtract 10000.
                holder.timeUs = sampleTable.getTimestamp(sampleCursor) - startTimeTicks * 1000000 / timeScale;
                holder.durationUs = sampleTable.getDuration(sampleCursor);
                long offset = sampleTable.getOffset(sampleCursor);
                int size = sampleTable.getSampleSize(sampleCursor);
                
                if (holder.data == null || holder.data.length < size)
                {
                    holder.data = null;
                    holder.data = new byte[size];
                }
                
                holder.size = size;
                
                try
                {
                    if (mnvExtractor.dataSource.read(offset, holder.data, size) != size)
                    {
                        holder.status = SampleHolder.ERROR.status;
                        return holder;
                    }
                }
                catch (IOException e)
                {
                    holder.status = SampleHolder.ERROR.status;
                    return holder;
                }
                
                // replace each 4-byte NAL length prefix with a start code
                if (this.format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_AVC) && !mnvExtractor.marlinProtected
                        && !mnvExtractor.prepareNalSample(holder, true, false))
                {
                    holder.status = SampleHolder.ERROR.status;
                    return holder;
                }
                
                holder.keyFrame = sampleTable.isSyncSample(sampleCursor);
                MediaCodec.CryptoInfo cryptoInfo = null;
                
                if (mnvExtractor.marlinProtected)
                {
                    if (trackType == TrackType.SUBTITLE)
                        holder.format = format;
                    else
                    {
                        cryptoInfo = new MediaCodec.CryptoInfo();
                        // One subsample with no clear bytes and the whole sample encrypted in
                        // AES-CTR mode; the key and IV are left null.
                        cryptoInfo.set(1, new int[] { 0 }, new int[] { holder.size }, null, null, MediaCodec.CRYPTO_MODE_AES_CTR);
                    }
                }
                
                holder.cryptoInfo = cryptoInfo;
                lastTimeUs = holder.timeUs;
                ++sampleCursor;
            }
        }
        
        return holder;
    }
}
