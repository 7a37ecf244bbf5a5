/*
 * Test helpers that put files of a chosen length on external storage and compute where a phone's
 * song copy lives, so the length sets a song's duration at 16000 bytes a second.
 */
package com.lannoro.vis;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

/** Music files on the emulated external storage; the host's decoder gives 1 s for every 16000 bytes. */
public final class Songs {

    private Songs() {
    }

    /** Where a phone's song is kept on the head unit. */
    public static String path(String ip, String title) {
        return "Eagvis/Temp/" + ip + "/" + title;
    }

    public static File file(String ip, String title) {
        return new File(Environment.getExternalStorageDirectory(), path(ip, title));
    }

    public static File put(String path, long bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing any data; 3_200_000 bytes gives a 200 s
            // track.
            out.setLength(bytes);
        }
        return file;
    }
}
