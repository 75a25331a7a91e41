/*
 * Copies the stream into memory in 4 KB chunks and decodes all bytes at once, so a multi-byte
 * character split across chunks stays whole.
 */
package com.dalrolia.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource as UTF-8 text. A missing resource is reported as an IOException.
 */
public class ResourceReader {

    public static String readRaw(Context context, int resId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Resources.NotFoundException e) {
            throw new IOException("No raw resource " + resId, e);
        }
    }
}
