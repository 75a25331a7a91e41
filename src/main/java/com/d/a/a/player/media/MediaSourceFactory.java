/*
 * Opens a media source from a file descriptor, a URI or an HTTP connection. Each path wraps the
 * input in a DataReader and lets probeSource try MnvExtractor, then BaseExtractor. If neither
 * prepares, it falls back to a PlatformMediaParser on the same input, closing that parser when it
 * fails too. A null result means nothing could open the input. A URI open requested on the main
 * looper thread is handed to OpenTask and awaited.
 */
package com.d.a.a.player.media;

import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MediaSourceFactory {
	/**
	 * Probe order matters, because the first class that prepares successfully wins: an MNV file
	 * is an MP4 file too.
	 */
	private static final Class[] SOURCE_CLASSES = new Class[]{MnvExtractor.class, BaseExtractor.class};

	public static BaseMediaSource createFromDescriptor(FileDescriptor fd, Long offset, Long length) {
		BaseMediaSource result = null;

		DataReader data;
		try {
			// An IllegalArgumentException from opening the reader yields null; offset and length
			// must be non-null, as they are unboxed here.
			data = DataReader.open(fd, offset.longValue(), length.longValue());
		} catch (IllegalArgumentException e) {
			return result;
		}

		result = probeSource(data);
		if(result == null) {
			PlatformMediaParser parser = new PlatformMediaParser(fd, offset.longValue(), length.longValue());
			if(parser.prepare()) {
				result = parser;
			} else {
				parser.close();
			}
		}

		return result;
	}

	public static BaseMediaSource createFromUri(String uri, Long offset, Long length, int bufferSize, Handler handler) throws IOException {
		Looper current = Looper.myLooper();
		Looper main = Looper.getMainLooper();
		BaseMediaSource result = null;
		if(current != null && main != null && current.equals(main)) {
			// On the main thread the source is opened in a background task, waiting up to 30 seconds.
			OpenRequest request = new OpenRequest();
			request.uri = uri;
			request.offset = offset.longValue();
			request.length = length.longValue();
			request.handler = handler;
			request.bufferSize = bufferSize;
			OpenTask task = new OpenTask();
			task.execute(new OpenRequest[]{request});
			try {
				// On timeout, interruption or failure this returns null. The task is cancelled,
				// and closes a source that it opens later.
				result = task.get(30000L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				task.cancel(true);
			}
		} else {
			// Off the main thread, or on a thread with no looper, the source is opened on the
			// calling thread.
			result = createSync(uri, offset, length, bufferSize, handler);
		}

		return result;
	}

	public static BaseMediaSource createFromConnection(HttpURLConnection conn, int bufferSize, Handler handler) throws IOException {
		// A bufferSize of -1 selects the default of 52,428,800 bytes (50 MiB).
		if(bufferSize == -1) {
			bufferSize = 52428800;
		}
		BaseMediaSource result = null;

		DataReader data;
		try {
			data = DataReader.open(conn, bufferSize, handler, null);
		} catch (IllegalArgumentException e) {
			return result;
		}

		result = probeSource(data);
		if(result == null) {
			// The fallback parser gets the connection's URL string, not the connection itself.
			PlatformMediaParser source = new PlatformMediaParser(conn.getURL().toString(), bufferSize);
			if(source.prepare()) {
				result = source;
			} else {
				source.close();
			}
		}

		return result;
	}

	static BaseMediaSource createSync(String uri, Long offset, Long length, int bufferSize, Handler handler) throws IOException {
		// Same -1 default buffer size as for connections.
		if(bufferSize == -1) {
			bufferSize = 52428800;
		}

		BaseMediaSource result = null;

		DataReader data;
		try {
			data = DataReader.open(uri, offset.longValue(), length.longValue(), bufferSize, handler, null, false);
		} catch (IllegalArgumentException e) {
			return result;
		}

		result = probeSource(data);
		if(result == null) {
			PlatformMediaParser parser = new PlatformMediaParser(uri, bufferSize);
			if(parser.prepare()) {
				result = parser;
			} else {
				parser.close();
			}
		}

		return result;
	}

	/**
	 * Each candidate class is built by reflection through its public DataReader constructor. It
	 * wins only if isReady and then prepare both return true. Reflection failures are ignored and
	 * the next class is tried; a class with no such constructor is skipped without a reset. With
	 * no match the reader is closed, so callers must not reuse it.
	 */
	private static BaseMediaSource probeSource(DataReader ds) {
		Class[] signature = new Class[]{DataReader.class};
		BaseMediaSource result = null;
		Class[] classes = SOURCE_CLASSES;
		int count = classes.length;

		for(int i = 0; i < count; ++i) {
			Class sourceClass = classes[i];

			try {
				Constructor constructor = sourceClass.getConstructor(signature);
				BaseMediaSource source = (BaseMediaSource)constructor.newInstance(new Object[]{ds});
				if(source.isReady()) {
					if(source.prepare()) {
						result = source;
						break;
					}
				}
			} catch (NoSuchMethodException e) {
				continue;
			} catch (InstantiationException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}

			// Rewind the reader before the next source type probes it.
			ds.reset();
		}

		if(result == null) {
			try {
				ds.close();
			} catch (IOException e) {
				;
			}
		}

		return result;
	}
}
