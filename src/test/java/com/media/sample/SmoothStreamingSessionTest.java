/*
 * Tests a Smooth Streaming session against a local server that serves the prepared media/ism
 * files, and tests the fragment extractor against one audio fragment. The start helper creates a
 * fresh server and session and asks for the manifest, and stop releases both after each test.
 * Samples are pulled per track through StreamEvents, which calls getNextChunk until a sample or
 * the end marker is ready. The encryption test needs no session: it rebuilds the clear audio
 * fragment as an encrypted one in memory and checks that the extractor reports crypto info which
 * decrypts back to the clear bytes.
 */
package com.media.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.d.a.a.player.media.DataReader;
import com.d.a.a.player.media.LocalMediaServer;
import com.d.a.a.player.media.StreamEvents;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.AudioDescriptor;
import com.media.sdk.core.Format;
import com.media.sdk.core.TrackType;
import com.media.sdk.core.VideoDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SmoothStreamingSession over media/ism, made by "ffmpeg -f lavfi -i testsrc=size=64x48:rate=10
 * :duration=2 -itsoffset 0.128 -f lavfi -i sine=sample_rate=8000:duration=2 -pix_fmt yuv420p
 * -c:v libx264 -profile:v baseline -g 5 -keyint_min 5 -sc_threshold 0 -b:v 20k -c:a aac -b:a 8k
 * -ac 1 -avoid_negative_ts disabled -f smoothstreaming -min_frag_duration 500000 -window_size 0"
 * (FragmentInfo files removed): 64x48 H.264 at 10 fps and 8 kHz mono AAC, each in four PIFF
 * fragments (video: 0.5 s each).
 */
@RunWith(RobolectricTestRunner.class)
public class SmoothStreamingSessionTest {
    /**
     * Shared by the session's handler and by the waits on its events; quit in stop ends it.
     */
    private final StreamEvents events = new StreamEvents();
    private LocalMediaServer server;
    private SmoothStreamingSession session;

    /**
     * Each test that streams calls this once, so the fields below belong to that test only.
     */
    private SmoothStreamingSession start(String manifest) throws Exception {
        server = new LocalMediaServer("ism", (path, start) -> false);
        session = new SmoothStreamingSession(events.handler(), null, null, 0);
        session.loadManifest(server.url(manifest), null);
        return session;
    }

    @After
    public void stop() {
        // The encryption test never calls start, so session and server may still be null here.
        if (session != null) {
            session.release();
        }
        events.quit();
        if (server != null) {
            server.close();
        }
    }

    /** The next sample or end marker of the track. */
    private SampleHolder next(TrackType type) throws InterruptedException {
        return StreamEvents.next(() -> session.getNextChunk(type));
    }

    private List<SampleHolder> readToEnd(TrackType type) throws InterruptedException {
        return StreamEvents.toEnd(() -> session.getNextChunk(type));
    }

    @Test
    public void loadsManifestWithTracksAndFormats() throws Exception {
        start("Manifest");
        // Waits for the session's first event before reading metadata, duration and tracks, which
        // the loaded manifest fills.
        events.await(0);
        assertEquals("application/vnd.ms-sstr+xml", session.getMetadata().getString("mime"));
        assertEquals(1, session.getMetadata().getInt("seek_available"));
        // Two seconds of media plus the 0.128 s offset given to the audio input gives 2,128,000
        // µs.
        assertEquals(2128000, session.getDuration());
        Format[] tracks = session.getTracks();
        assertEquals(2, tracks.length);
        assertEquals(TrackType.VIDEO, tracks[0].getType());
        assertEquals("video/avc", tracks[0].getMimeType());
        VideoDescriptor video = (VideoDescriptor) tracks[0].descriptors[0];
        assertEquals(20000, video.bitrate);
        assertEquals(64, video.width);
        assertEquals(48, video.height);
        assertEquals(TrackType.AUDIO, tracks[1].getType());
        assertEquals("audio/mp4a-latm", tracks[1].getMimeType());
        AudioDescriptor audio = (AudioDescriptor) tracks[1].descriptors[0];
        assertEquals(8000, audio.sampleRate);
        assertEquals(1, audio.channelCount);
        // The formats come with each track's first fragment, which loads after the manifest event.
        next(TrackType.VIDEO);
        next(TrackType.AUDIO);
        MediaFormat videoFormat = session.getMediaFormat(TrackType.VIDEO);
        assertEquals(64, videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(0x67, videoFormat.getByteBuffer("csd-0").get(4));
        assertEquals(0x68, videoFormat.getByteBuffer("csd-1").get(4));
        assertEquals(0x1588, session.getMediaFormat(TrackType.AUDIO).getByteBuffer("csd-0").getShort(0));
    }

    @Test
    public void readsFragmentsInOrderWithSampleTimes() throws Exception {
        start("Manifest");
        List<SampleHolder> video = readToEnd(TrackType.VIDEO);
        // Two seconds at 10 fps makes 20 video samples.
        assertEquals(20, video.size());
        for (int i = 0; i < video.size(); ++i) {
            // At 10 fps each frame is 100,000 µs after the one before, so frame 7 is at 700,000
            // µs.
            assertEquals(i * 100000L, video.get(i).timeUs);
            // The encoder's group size of 5 makes frames 0, 5, 10 and 15 the key frames.
            assertEquals(i % 5 == 0, video.get(i).keyFrame);
        }
        List<SampleHolder> audio = readToEnd(TrackType.AUDIO);
        for (int i = 0; i < audio.size(); ++i) {
            // An AAC frame holds 1024 samples, which at 8 kHz lasts 128,000 µs, so sample 3 is at
            // 384,000 µs.
            assertEquals(i * 128000L, audio.get(i).timeUs);
        }
        assertEquals(17, audio.size());
    }

    @Test
    public void seekLandsWhereAsked() throws Exception {
        start("Manifest");
        // Reading both tracks to the end first checks that seeking works after the end markers
        // were returned.
        readToEnd(TrackType.VIDEO);
        readToEnd(TrackType.AUDIO);
        session.seekTo(1000000);
        List<SampleHolder> video = readToEnd(TrackType.VIDEO);
        // 1 s is the start of the third 0.5 s video fragment, so the last 10 of the 20 frames
        // follow, the first being key frame 10.
        assertEquals(10, video.size());
        assertEquals(1000000, video.get(0).timeUs);
        assertTrue(video.get(0).keyFrame);
        // Audio starts with its fragment that holds 1 s, at 0.512 s.
        assertEquals(512000, readToEnd(TrackType.AUDIO).get(0).timeUs);
    }

    @Test
    public void brokenManifestReportsError() throws Exception {
        // A fragment served where the manifest is expected cannot be parsed as one.
        start("QualityLevels(8000)/Fragments(audio=0)");
        assertEquals(-1007, events.await(1).arg1);
    }

    @Test
    public void encryptedFragmentDecryptsToClearSamples() throws Exception {
        byte[] clear = Files.readAllBytes(Paths.get(getClass().getResource("/media/ism/QualityLevels(8000)/Fragments(audio=0)").toURI()));
        FragmentedTrackExtractor clearReader = new FragmentedTrackExtractor("audio/mp4a-latm", 10000000L, null);
        assertTrue(clearReader.start(DataReader.open(clear), 0));
        List<byte[]> samples = new ArrayList<>();
        SampleHolder sample;
        while ((sample = clearReader.readSample(TrackType.AUDIO)).status == 0) {
            samples.add(sample.data);
        }
        // The fragment again, its samples encrypted with AES-CTR under the test key, and a PIFF
        // sample encryption box (key id, 8-byte IV per sample) at the end of its traf.
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        byte[] keyId = "key id of test 1".getBytes("US-ASCII");
        // The moof is the first box, so the fragment's first four bytes give its size and where
        // the mdat starts.
        int moofSize = ByteBuffer.wrap(clear).getInt(0);
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        // Size of the box: 4 size bytes, 4 type bytes, 16 uuid bytes, 4 and 4 bytes of fields, 16
        // bytes of key id and a 4-byte count make 52, plus 8 bytes of IV per sample.
        out.writeInt(52 + 8 * samples.size());
        out.writeBytes("uuid");
        out.write(new byte[] {(byte) 0xA2, 0x39, 0x4F, 0x52, 0x5A, (byte) 0x9B, 0x4F, 0x14, (byte) 0xA2, 0x44, 0x6C, 0x42, 0x7C, 0x64, (byte) 0x8D, (byte) 0xF4});
        out.writeInt(1);
        out.write(new byte[] {0, 0, 1, 8});
        out.write(keyId);
        out.writeInt(samples.size());
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        // Copies the 8-byte mdat header unchanged; CTR output is as long as its input, so the mdat
        // size still holds.
        mdat.write(clear, moofSize, 8);
        for (int i = 0; i < samples.size(); ++i) {
            // Sample i gets an IV with i in its eighth byte; only those first 8 bytes are stored,
            // the last 8 are the zero counter.
            byte[] iv = {0, 0, 0, 0, 0, 0, 0, (byte) i, 0, 0, 0, 0, 0, 0, 0, 0};
            out.write(iv, 0, 8);
            mdat.write(aesCtr(key, iv, samples.get(i)));
        }
        ByteBuffer fragment = ByteBuffer.allocate(clear.length + box.size());
        // The new box goes right after the moof's end, which makes it the last box of the traf
        // only if the traf ends the moof.
        fragment.put(clear, 0, moofSize).put(box.toByteArray()).put(mdat.toByteArray());
        String text = new String(clear, "ISO-8859-1");
        // Each box's 4-byte size field sits just before its type name, so subtracting 4 gives the
        // box start.
        int traf = text.indexOf("traf") - 4;
        int trun = text.indexOf("trun") - 4;
        // The moof and the traf each grow by the inserted box, so their size fields must grow by
        // the same amount.
        fragment.putInt(0, moofSize + box.size());
        fragment.putInt(traf, fragment.getInt(traf) + box.size());
        // The int 16 bytes into the trun counts from the moof start to the sample data; the mdat
        // now lies box.size() bytes later, and without this the reader would take samples from the
        // wrong bytes.
        fragment.putInt(trun + 16, fragment.getInt(trun + 16) + box.size());

        FragmentedTrackExtractor reader = new FragmentedTrackExtractor("audio/mp4a-latm", 10000000L, null);
        assertTrue(reader.start(DataReader.open(fragment.array()), 0));
        for (byte[] expected : samples) {
            sample = reader.readSample(TrackType.AUDIO);
            MediaCodec.CryptoInfo info = sample.cryptoInfo;
            assertEquals(MediaCodec.CRYPTO_MODE_AES_CTR, info.mode);
            assertArrayEquals(keyId, info.key);
            assertEquals(expected.length, info.numBytesOfEncryptedData[0]);
            // The player's DRM holds the key of the key id.
            assertArrayEquals(expected, aesCtr(key, info.iv, sample.data));
        }
        assertEquals(SampleHolder.FORMAT_READ, reader.readSample(TrackType.AUDIO));
    }

    private static byte[] aesCtr(byte[] key, byte[] iv, byte[] data) throws Exception {
        // CTR needs no padding and decrypting is the same operation as encrypting, so this one
        // helper does both.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
