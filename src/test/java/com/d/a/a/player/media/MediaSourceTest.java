package com.d.a.a.player.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.d.a.a.a.mp4.SidxExtractor;
import com.media.sdk.core.Format;
import com.media.sdk.core.TrackType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Opening media through MediaSourceFactory. clip.mp4: 1 s of 64x64 H.264 at 10 fps with a key
 * frame every 5 frames, and 8 kHz mono AAC whose first frame is encoder priming (edit list start
 * 1024); moov follows mdat (moov at 4083). Made by "ffmpeg -f lavfi -i testsrc=size=64x64:rate=10
 * :duration=1 -f lavfi -i sine=sample_rate=8000:duration=1 -pix_fmt yuv420p -c:v libx264
 * -profile:v baseline -g 5 -b:v 20k -c:a aac -b:a 12k -ac 1". frag.mp4: the same by "-c copy
 * -movflags frag_keyframe+empty_moov", fragmoov.mp4 by "-c copy -movflags frag_keyframe" (the first
 * fragment's samples in moov, the rest in a moof). clip.mnv: clip.mp4 with brand MSNV and two uuid boxes:
 * PROF with a 2:1 pixel aspect (VPRF), USMT with an English title (MTDT).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensLocalMp4() throws Exception {
        File file = resource("clip.mp4");
        try (FileInputStream input = new FileInputStream(file)) {
            assertClip(MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length()), BaseExtractor.class);
        }
    }

    @Test
    public void opensMp4OverHttpWithRangeRequests() throws Exception {
        byte[] clip = Files.readAllBytes(resource("clip.mp4").toPath());
        List<Integer> starts = Collections.synchronizedList(new ArrayList<>());
        try (LocalMediaServer server = new LocalMediaServer("", (path, start) -> !starts.add(start.intValue()))) {
            URL url = new URL(server.url("clip.mp4"));
            assertClip(MediaSourceFactory.createFromConnection(connect(url), -1, null), BaseExtractor.class);
            // With a 1 KiB buffer, moov (4083) is past the buffer, and mdat (40) is behind what
            // the buffer kept then: each read starts a range request.
            DataReader reader = DataReader.open(connect(url), 1024, null, null);
            byte[] header = new byte[8];
            assertEquals(8, reader.read(4083, header, 8));
            assertArrayEquals(Arrays.copyOfRange(clip, 4083, 4091), header);
            assertEquals(8, reader.read(40, header, 8));
            assertArrayEquals(Arrays.copyOfRange(clip, 40, 48), header);
            assertEquals(Arrays.asList(0, 0, 4083, 40), starts);
            reader.close();
            // Past the end of the data, a read ends instead of waiting for bytes that never come.
            reader = DataReader.open(connect(url), 65536, null, null);
            assertEquals(-1, reader.read(clip.length + 8, header, 8));
            reader.close();
        }
    }

    @Test
    public void opensMp4WhoseRestArrivesWhileTheReaderWaits() throws Exception {
        // The first 2000 bytes come at once, the rest (with moov at 4083) 300 ms later, as from a
        // slow start of the loading; the data then ends while the reader waits for moov.
        byte[] clip = Files.readAllBytes(resource("clip.mp4").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, clip.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(clip, 0, 2000);
                body.flush();
                Thread.sleep(300);
                body.write(clip, 2000, clip.length - 2000);
            } catch (IOException | InterruptedException e) {
                // The reader hung up.
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
            assertClip(MediaSourceFactory.createFromConnection(connect(url), -1, null), BaseExtractor.class);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readsNothingOfATrackTypeNotSelected() throws Exception {
        // As for a video-only file: with the audio track unselected, audio reads end at once.
        File file = resource("clip.mp4");
        try (FileInputStream input = new FileInputStream(file)) {
            BaseMediaSource source = MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length());
            assertEquals(TrackType.AUDIO, source.selectTrack(false, 1));
            assertEquals(SampleHolder.NOTHING_READ.status, source.readSample(TrackType.AUDIO).status);
            assertEquals(0L, source.readSample(TrackType.VIDEO).timeUs);
        }
    }

    @Test
    public void readsFragmentedMp4() throws Exception {
        // frag.mp4: clip.mp4 remuxed into fragments at the key frames (moov without samples);
        // there the first frame lasts 228027 us.
        File file = resource("frag.mp4");
        try (FileInputStream input = new FileInputStream(file)) {
            BaseMediaSource source = MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length());
            assertEquals(BaseExtractor.class, source.getClass());
            for (int i = 0; i < 10; ++i) {
                SampleHolder sample = source.readSample(TrackType.VIDEO);
                assertEquals(i == 0 ? 0L : i * 100000L + 128027L, sample.timeUs);
                assertEquals(i % 5 == 0, sample.keyFrame);
            }
            assertEquals(SampleHolder.NOTHING_READ.status, source.readSample(TrackType.VIDEO).status);
        }
    }

    @Test
    public void seeksBackIntoTheSamplesOfMoovOfAFragmentedFile() throws Exception {
        File file = resource("fragmoov.mp4");
        try (FileInputStream input = new FileInputStream(file)) {
            BaseMediaSource source = MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length());
            for (int i = 0; i < 7; ++i) {
                source.readSample(TrackType.VIDEO);
            }
            source.seekTo(200000L);
            // Back to the key frame at 0, through moov's samples and on into the fragment (times
            // as in frag.mp4).
            for (int i = 0; i < 10; ++i) {
                SampleHolder sample = source.readSample(TrackType.VIDEO);
                assertEquals(i == 0 ? 0L : i * 100000L + 128027L, sample.timeUs);
                assertEquals(i % 5 == 0, sample.keyFrame);
            }
            assertEquals(SampleHolder.NOTHING_READ.status, source.readSample(TrackType.VIDEO).status);
        }
    }

    @Test
    public void parsesMnv() throws Exception {
        File file = resource("clip.mnv");
        try (FileInputStream input = new FileInputStream(file)) {
            BaseMediaSource source = MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length());
            assertEquals("video/vnd.sony.mnv", source.getString("mime"));
            assertEquals(128, source.getInt("widt"));
            assertArrayEquals(new String[]{"eng"}, source.getStringArray("hmmpTitleLangs"));
            assertClip(source, MnvExtractor.class);
        }
        // The title list (MTDT, 28 bytes at the end, in USMT, 52) with a 14-byte entry of
        // another type (2) before the title entry (18).
        byte[] mnv = Files.readAllBytes(file.toPath());
        ByteBuffer other = ByteBuffer.allocate(mnv.length + 14).put(mnv, 0, mnv.length - 20);
        other.putShort((short) 2).putShort((short) 14).putInt(1).putShort((short) 0x15c7).putShort((short) 2).putInt(0x41424344);
        other.put(mnv, mnv.length - 18, 18);
        other.putInt(mnv.length - 52, 52 + 14).putInt(mnv.length - 28, 28 + 14);
        File twoEntries = folder.newFile("entries.mnv");
        Files.write(twoEntries.toPath(), other.array());
        try (FileInputStream input = new FileInputStream(twoEntries)) {
            BaseMediaSource source = MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, twoEntries.length());
            assertArrayEquals(new String[]{"eng"}, source.getStringArray("hmmpTitleLangs"));
            source.close();
        }
    }

    @Test
    public void truncatedAndNonMediaFilesOpenNothing() throws Exception {
        byte[] mnv = Files.readAllBytes(resource("clip.mnv").toPath());
        File truncated = folder.newFile("truncated.mnv");
        Files.write(truncated.toPath(), Arrays.copyOf(mnv, 4500));
        assertNull(openNothing(truncated));
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "These are notes, not media.\n".getBytes("UTF-8"));
        assertNull(openNothing(text));
        // A DASH stream's head whose sidx (88 bytes at 830) ends inside its fourth reference.
        byte[] dash = Files.readAllBytes(resource("dash/dash-stream0.mp4").toPath());
        assertNotEquals(0, new SidxExtractor().open(DataReader.open(Arrays.copyOf(dash, 900))));
    }

    @Test
    public void cryptoFactoryWritesUpperCaseHex() throws Exception {
        assertEquals("4D0AFF", CryptoFactory.toHex(new byte[]{0x4D, 0x0A, (byte) 0xFF}));
        assertEquals("{\"data\":\"0001\"}", CryptoFactory.buildDrmJson(new byte[]{0, 1}));
    }

    @Test
    public void platformParserQueuesTheExtractorSamples() throws Exception {
        // Robolectric's extractor hands out the track bytes in pieces of the buffer size (8).
        // The first piece is an IDR slice behind a 3-byte start code, the second a P slice.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 64);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8);
        format.setLong(MediaFormat.KEY_DURATION, 200000L);
        byte[] data = {0, 0, 1, 0x65, 1, 2, 3, 4, 0, 0, 0, 1, 0x41, 5, 6, 7};
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.h264"), format, data);
        PlatformMediaParser parser = new PlatformMediaParser("/clip.h264", 52428800);
        assertTrue(parser.prepare());
        assertEquals(TrackType.VIDEO, parser.getTracks()[0].getType());
        assertEquals(0, parser.getSelectedTrackIndex(TrackType.VIDEO));
        SampleHolder first = next(parser, TrackType.VIDEO);
        assertTrue(first.keyFrame);
        assertArrayEquals(Arrays.copyOf(data, 8), first.data);
        assertEquals(false, next(parser, TrackType.VIDEO).keyFrame);
        assertEquals(SampleHolder.NOTHING_READ, next(parser, TrackType.VIDEO));
        parser.close();
    }

    @Test
    public void platformParserSwitchesToAnotherTrackOfAType() throws Exception {
        // Two audio tracks, the second with no duration in its format; prepare selects the first.
        MediaFormat first = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        first.setLong(MediaFormat.KEY_DURATION, 200000L);
        DataSource data = DataSource.toDataSource("/two.wav");
        ShadowMediaExtractor.addTrack(data, first, new byte[]{1, 1, 1, 1});
        ShadowMediaExtractor.addTrack(data, MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[]{2, 2, 2, 2});
        PlatformMediaParser parser = new PlatformMediaParser("/two.wav", 52428800);
        assertTrue(parser.prepare());
        assertArrayEquals(new byte[]{1, 1, 1, 1}, next(parser, TrackType.AUDIO).data);
        assertEquals(SampleHolder.NOTHING_READ, next(parser, TrackType.AUDIO));
        // The second track takes the first one's place, and is read from the start.
        assertEquals(TrackType.AUDIO, parser.selectTrack(true, 1));
        assertEquals(1, parser.getSelectedTrackIndex(TrackType.AUDIO));
        parser.seekTo(0L);
        assertArrayEquals(new byte[]{2, 2, 2, 2}, next(parser, TrackType.AUDIO).data);
        parser.close();
    }

    private static SampleHolder next(PlatformMediaParser parser, TrackType type) throws InterruptedException {
        SampleHolder sample;
        while ((sample = parser.readSample(type)) == SampleHolder.FORMAT_READ) {
            Thread.sleep(5L);
        }
        return sample;
    }

    private static File resource(String name) throws Exception {
        return new File(MediaSourceTest.class.getResource("/media/" + name).toURI());
    }

    private static BaseMediaSource openNothing(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return MediaSourceFactory.createFromDescriptor(input.getFD(), 0L, file.length());
        }
    }

    private static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Tracks, formats and duration of the clip, its samples in order, and a seek.
     */
    private static void assertClip(BaseMediaSource source, Class expectedClass) {
        assertEquals(expectedClass, source.getClass());
        Format[] tracks = source.getTracks();
        assertEquals(2, tracks.length);
        assertEquals(TrackType.VIDEO, tracks[0].getType());
        assertEquals("video/avc", tracks[0].getMimeType());
        assertEquals(TrackType.AUDIO, tracks[1].getType());
        assertEquals("audio/mp4a-latm", tracks[1].getMimeType());
        assertEquals(1000000L, source.getDurationUs());

        MediaFormat video = source.getFormat(TrackType.VIDEO);
        assertEquals(64, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(64, video.getInteger(MediaFormat.KEY_HEIGHT));
        // SPS and PPS behind start codes
        assertEquals(0x00000001, video.getByteBuffer("csd-0").getInt(0));
        assertEquals(7, video.getByteBuffer("csd-0").get(4) & 0x1F);
        assertEquals(8, video.getByteBuffer("csd-1").get(4) & 0x1F);
        MediaFormat audio = source.getFormat(TrackType.AUDIO);
        assertEquals(8000, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // AAC LC, 8 kHz, mono
        assertEquals(0x1588, audio.getByteBuffer("csd-0").getShort(0));

        for (int i = 0; i < 10; ++i) {
            SampleHolder sample = source.readSample(TrackType.VIDEO);
            assertEquals(0, sample.status);
            assertEquals(i * 100000L, sample.timeUs);
            assertEquals(i % 5 == 0, sample.keyFrame);
            assertEquals(0x00000001, ((sample.data[0] << 24) | (sample.data[1] << 16) | (sample.data[2] << 8) | sample.data[3]));
        }
        assertEquals(SampleHolder.NOTHING_READ.status, source.readSample(TrackType.VIDEO).status);
        for (int i = 0; i < 9; ++i) {
            assertEquals((i - 1) * 128000L, source.readSample(TrackType.AUDIO).timeUs);
        }

        source.seekTo(800000L);
        SampleHolder sample = source.readSample(TrackType.VIDEO);
        assertEquals(500000L, sample.timeUs);
        assertTrue(sample.keyFrame);
        assertTrue(source.readSample(TrackType.AUDIO).timeUs <= 500000L);
        source.close();
    }
}
