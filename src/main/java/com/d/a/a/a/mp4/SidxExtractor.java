/*
 * Reads fragmented MP4 on top of BaseExtractor, finds the sidx index box and turns its references
 * into Segment entries with byte offsets and microsecond times. open walks boxes from the start
 * until it meets a sidx or the data ends, noting where mdat ends; skipToSidx runs the same search
 * from the reader's current position. seekTo stops at the next fragment chunk and sets its tick
 * count from the requested time. Subtitle samples come back prefixed with a rebuilt tkhd box and
 * any tx3g box captured during header parsing.
 */
package com.d.a.a.a.mp4;

import com.media.sdk.core.TrackType;
import com.d.a.a.player.media.BaseExtractor;
import com.d.a.a.player.media.Chunk;
import com.d.a.a.player.media.DataReader;
import com.d.a.a.player.media.SampleHolder;
import com.d.a.a.player.media.Track;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class SidxExtractor extends BaseExtractor {
  
  private static final int sidxBoxType = fourCc('s', 'i', 'd', 'x');
  // 3GPP timed text sample entry, handed on in front of subtitle samples.
  private static final int tx3gBoxType = fourCc('t', 'x', '3', 'g');
  /**
   * A tkhd box rebuilt from the header bytes the base class passes to readHeaderBytes.
   */
  private byte[] tkhdHeader;
  /**
   * The whole tx3g box as last parsed; seekTo clears it.
   */
  private byte[] boxHeader;
  private ArrayList segments;
  /**
   * End offset of the mdat box, -1 until one is seen; open returns -3 if it is still -1 when the
   * data ends.
   */
  private long dataEnd = -1;
  /**
   * Offset just past the last index read, moved forward when a nested index is the last reference.
   */
  private long sidxEnd = -1;
  
  public SidxExtractor() {
    super(null);
    reset();
  }
  
  @Override
  public synchronized SampleHolder readSample(TrackType track) {
    SampleHolder sample;
    if (track == TrackType.SUBTITLE) {
      // Subtitle samples are prefixed with the track header and the stored box header.
      sample = super.readSample(track);
      // Only samples with status 0 are prefixed; other samples pass through unchanged.
      if (sample.status == 0) {
        byte[] temp = sample.data;
        // The layout is the tkhd box, then the tx3g box if present, then the sample. Example: a
        // 92-byte tkhd, no tx3g and a 20-byte sample give 112 bytes, and size grows by 92.
        sample.data = new byte[tkhdHeader.length + temp.length + (boxHeader != null ? boxHeader.length : 0)];
        System.arraycopy(tkhdHeader, 0, sample.data, 0, tkhdHeader.length);
        int position = tkhdHeader.length;
        if (boxHeader != null) {
          System.arraycopy(boxHeader, 0, sample.data, tkhdHeader.length, boxHeader.length);
          position += boxHeader.length;
        }
        System.arraycopy(temp, 0, sample.data, position, temp.length);
        sample.size += position;
      }
    } else {
      sample = super.readSample(track);
    }
    return sample;
  }
  
  /**
   * Returns parseSidx's result as soon as a sidx is found, any non-zero handleBox result as is, 0
   * if an mdat was seen, -3 if none was, and -2 on an I/O error.
   */
  public int open(DataReader reader) {
    this.dataSource = reader;
    parseOffset = 0;
    seekTimeUs = -1;
    try {
      Chunk atom;
      int result;
      long length = dataSource.getLength();
      while (parseOffset < length && (atom = readChunk()) != null) {
        if (atom.type == sidxBoxType) {
          // sidxEnd is taken from parseOffset before it moves past the box.
          sidxEnd = parseOffset + atom.length;
          dataSource.seek(atom.position, atom.headerSize + atom.length);
          segments = new ArrayList();
          return parseSidx(atom);
        }
        result = handleBox(atom);
        if (result != 0) {
          return result;
        }
      }
      return dataEnd != -1 ? 0 : -3;
    } catch (IOException e) {
      return -2;
    }
  }
  
  @Override
  protected boolean readHeaderBytes(byte[] header) {
    // Wraps the header as a box with a 4-byte big-endian size that includes the 8-byte prefix,
    // followed by the type tkhd. Example: 84 header bytes give a size of 92 (0x0000005C).
    tkhdHeader = new byte[header.length + 8];
    int size = header.length + 8;
    tkhdHeader[0] = (byte)((size & 0xFF000000) >> 24);
    tkhdHeader[1] = (byte)((size & 0x00FF0000) >> 16);
    tkhdHeader[2] = (byte)((size & 0x0000FF00) >> 8);
    tkhdHeader[3] = (byte)(size & 0x000000FF);
    tkhdHeader[4] = 't';
    tkhdHeader[5] = 'k';
    tkhdHeader[6] = 'h';
    tkhdHeader[7] = 'd';
    System.arraycopy(header, 0, tkhdHeader, 8, header.length);
    return super.readHeaderBytes(header);
  }
  
  /**
   * Unlike open, each skipped box advances parseOffset here; the search returns 0 once the offset
   * passes start plus the reader's length or the chunks run out, and -2 on an I/O error.
   */
  public int skipToSidx(DataReader reader) {
    this.dataSource = reader;
    parseOffset = dataSource.getPosition();
    Chunk atom;
    long start = parseOffset;
    int result;
    try {
      while ((atom = readChunk()) != null) {
        if (atom.type == sidxBoxType) {
          sidxEnd = parseOffset + atom.length;
          dataSource.seek(atom.position, atom.headerSize + atom.length);
          segments = new ArrayList();
          return parseSidx(atom);
        }
        parseOffset += atom.length;
        if (parseOffset > start + dataSource.getLength()) {
          //We hit end of file and no sidx is found.
          return 0;
        }
      }
    } catch (IOException e) {
      return -2;
    }
    return 0;
  }
  
  public boolean seekTo(DataReader reader, long timeUs) {
    Chunk atom = null;
    this.dataSource = reader;
    parseOffset = dataSource.getPosition();
    // boxHeader is cleared so that a tx3g box from before the seek is not prefixed to later
    // subtitle samples.
    seekTimeUs = 0;
    boxHeader = null;
    while (true) {
      if (atom != null) {
        parseOffset += atom.length;
      }
      atom = readChunk();
      if (atom == null) {
        return false;
      }
      if (atom.type == CHUNK_TYPE_FRAGMENT) {
        // The fragment's samples go to the representation's one track.
        currentTrackId = ((Track) trackList.get(0)).getTrackId();
        super.parseChunk(atom);
        // Convert the requested time into the track's timescale.
        fragmentTrack.elapsedTicks = fragmentTrack.getTimeScale() * timeUs / 1000000L;
        return true;
      }
      
    }
  }
  
  /**
   * For mdat, dataEnd is recorded first; -3 is returned when the reader's length ends before the
   * box does. Any chunk the base parser rejects yields -1.
   */
  private int handleBox(Chunk atom) {
    if (atom.type == mdatType) {
      try {
        dataEnd = parseOffset + atom.length;
        long length = dataSource.getLength();
        if (length < parseOffset + atom.length) {
          return -3;
        }
      } catch (IOException e) {
        return -2;
      }
      if (!super.parseChunk(atom)) {
        return -1;
      }
    } else {
      if (!super.parseChunk(atom)) {
        return -1;
      }
    }
    return 0;
  }
  
  @Override
  protected boolean parseChunk(Chunk atom) {
    if (atom != null) {
      if (atom.type == tx3gBoxType) {
        long total = atom.headerSize + atom.length;
        try {
          // The copy goes ahead only if the length is non-negative, headerSize is at least 8, the
          // total fits an int array, and the length does not exceed the reader's length.
          if (atom.length < 0 || atom.length > total - 8 || total > Integer.MAX_VALUE
              || atom.length > dataSource.getLength()) {
            return false;
          }
        } catch (IOException e) {
          return false;
        }
        // Keep a copy of the whole box, header included.
        boxHeader = new byte[(int)(atom.headerSize + atom.length)];
        int size = (int)(atom.headerSize + atom.length);
        // Size and type are written big-endian into the first 8 bytes, and the payload follows
        // from offset 8.
        boxHeader[0] = (byte)((size & 0xFF000000) >> 24);
        boxHeader[1] = (byte)((size & 0x00FF0000) >> 16);
        boxHeader[2] = (byte)((size & 0x0000FF00) >> 8);
        boxHeader[3] = (byte)(size & 0x000000FF);
        size = atom.type;
        boxHeader[4] = (byte)((size & 0xFF000000) >> 24);
        boxHeader[5] = (byte)((size & 0x00FF0000) >> 16);
        boxHeader[6] = (byte)((size & 0x0000FF00) >> 8);
        boxHeader[7] = (byte)(size & 0x000000FF);
        try {
          byte[] buf = new byte[(int) atom.length];
          dataSource.readFully(buf);
          System.arraycopy(buf, 0, boxHeader, 8, buf.length);
        } catch (IOException e) {
          return false;
        }
        parseOffset += atom.length;
        return true;
      } else {
        return super.parseChunk(atom);
      }
    } else {
      return false;
    }
  }
  
  @Override
  protected boolean onBoxEnd(Chunk atom) {
    boolean r = super.onBoxEnd(atom);
    // After the base class handles the box end, currentSample is moved to nextSample.
    currentSample = nextSample;
    return r;
  }
  
  /**
   * Turns each media reference into a Segment and parses references to further sidx boxes
   * recursively. Returns 0 on success, -1 for a chunk that is not a sidx or a backward reference,
   * -3 on truncated data, and -2 on other I/O errors.
   */
  private int parseSidx(Chunk atom) {
    if (atom == null || atom.type != sidxBoxType) {
      return -1;
    }
    try {
      // The version is the top byte of the first word; the next 4 bytes are skipped before the
      // timescale.
      int version = dataSource.readInt() >> 24;
      dataSource.skip(4);
      int timescale = dataSource.readInt();
      long earliest_presentation_time;
      // Reference offsets count from the first byte after this box.
      long anchorPoint = atom.position + atom.headerSize + atom.length;
      long first_offset;
      long referenced_size;
      long subsegment_duration;
      
      // Version 0 stores the time and offset as 32-bit values, masked to stay unsigned; other
      // versions store them as 64-bit.
      if (version == 0) {
        earliest_presentation_time = dataSource.readInt() & 0xFFFFFFFFL;
        first_offset = dataSource.readInt() & 0xFFFFFFFFL;
      } else {
        earliest_presentation_time = dataSource.readLong();
        first_offset = dataSource.readLong();
      }
      long subsegmentStart = anchorPoint + first_offset;
      dataSource.skip(2);
      int reference_count = dataSource.readShort();
      ArrayList sidxList = null;
      for (int i = 0; i < reference_count; i++) {
        int temp = dataSource.readInt();
        // The top bit is the reference type and the low 31 bits are the referenced size.
        referenced_size = temp & 0X7FFFFFFF;
        int reference_type = temp >>> 31;
        if (reference_type == 1) { //Presumably we are referencing a sidx header, need to parse that later.
          if (sidxList == null) {
            sidxList = new ArrayList(reference_count);
          }
          sidxList.add(subsegmentStart);
          dataSource.skip(8);
          if (i == reference_count - 1) //Last one, set sidxEnd.
          {
            dataSource.seek(atom.position, (subsegmentStart - atom.position) + referenced_size);
            sidxEnd = subsegmentStart + referenced_size;
          }
        } else {
          subsegment_duration = dataSource.readInt();
          Segment segment = new Segment();
          segment.offset = subsegmentStart;
          segment.size = (int) referenced_size;
          // Example: a timescale of 1000, an earliest time of 4000 and a duration of 2000 give a
          // startTime of 4,000,000 µs and a duration of 2,000,000 µs; the running time then moves
          // to 6000.
          segment.startTime = ((earliest_presentation_time * 1000000) / timescale);
          segment.duration = (subsegment_duration * 1000000) / timescale;
          earliest_presentation_time += subsegment_duration;
          segments.add(segment);
          dataSource.skip(4);  //SAP fields.
        }
        // Every reference advances the running offset, so each one starts where the previous one
        // ended.
        subsegmentStart += referenced_size;
      }
      if (sidxList != null) {
        for (Object temp : sidxList) {
          long newOffset = (Long) temp;
          // Nested indexes are parsed after this list, in order; an offset before this box's end
          // returns -1, which keeps the recursion moving forward.
          if (newOffset < anchorPoint) {
            return -1;
          }
          parseOffset = newOffset;
          Chunk newChunk = readChunk();
          int r = parseSidx(newChunk);
          if (r != 0) {
            return r;
          }
        }
      }
    } catch (EOFException e) {
      // The index ends before its references: the data is incomplete.
      return -3;
    } catch (IOException e) {
      return -2;
    }
    parseOffset += atom.length;
    return 0;
  }
  
  /**
   * @return The segments.
   */
  public ArrayList getSegments() {
    // Null until an index has been found.
    return segments;
  }
  
  /**
   * @return The dataEnd.
   */
  public long getDataEnd() {
    // -1 until open meets an mdat box.
    return dataEnd;
  }
  
  /**
   * @return The sidxEnd.
   */
  public long getSidxEnd() {
    return sidxEnd;
  }
}
