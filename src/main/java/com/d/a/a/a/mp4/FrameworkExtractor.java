/*
 * Decides from a URL's extension or a response's Content-Type whether media goes to the platform's
 * own parser, and opens a PlatformMediaParser for it. A connection given to the constructor is
 * used only for its URL: open() disconnects it, and the parser opens the location itself.
 */
package com.d.a.a.a.mp4;

import android.os.Handler;

import com.d.a.a.player.media.BaseMediaSource;
import com.d.a.a.player.media.DataSourceExtractor;
import com.d.a.a.player.media.PlatformMediaParser;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The player's source for media that only the platform's extractor reads (no MP4): read
 * through PlatformMediaParser.
 */
public class FrameworkExtractor extends DataSourceExtractor {
    private static final List<String> EXTENSIONS = Arrays.asList("webm", "mkv", "ts", "mp3", "ogg", "wav", "flac", "aac");
    private static final List<String> CONTENT_TYPES = Arrays.asList("video/webm", "video/x-matroska", "video/mp2t", "audio/mpeg", "audio/ogg", "audio/wav", "audio/flac", "audio/aac");

    public FrameworkExtractor(String uri, Handler player, int bufferSize) {
        super(uri, 0, -1, player, bufferSize);
    }

    public FrameworkExtractor(HttpURLConnection connection, Handler player, int bufferSize) {
        super(connection, player, bufferSize);
    }

    /**
     * Whether the path or URL names a file of a type that only the platform reads.
     */
    public static boolean isSupported(String uri) {
        // Strips the query and fragment before taking the extension, so "a/b.MKV?x=1" becomes
        // "a/b.MKV" and then "mkv". A path without a dot is compared whole.
        String path = uri.replaceAll("[?#].*", "");
        return EXTENSIONS.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    public static boolean canHandle(String contentType, String url) {
        // && binds tighter than ||, so a null or unlisted type falls back to the URL check.
        // Parameters are dropped first: "audio/mpeg; charset=x" becomes "audio/mpeg".
        return contentType != null && CONTENT_TYPES.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)) || isSupported(url);
    }

    @Override
    protected BaseMediaSource open() {
        String location = this.uri;
        if (this.connection != null) {
            location = this.connection.getURL().toString();
            this.connection.disconnect();
        }
        // A buffer size of -1 is replaced by a fixed default.
        PlatformMediaParser parser = new PlatformMediaParser(location, this.bufferSize == -1 ? 52428800 : this.bufferSize);
        if (parser.prepare()) {
            return parser;
        }
        // A parser that fails to prepare is closed here, and null is returned.
        parser.close();
        return null;
    }
}
