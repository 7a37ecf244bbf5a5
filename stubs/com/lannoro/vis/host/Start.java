/*
 * Copies the music files before launching the activity, so they are in storage when it starts,
 * then calls AppHost.advance(1000) before reading the screen's texts and drawing its decor view
 * into a same-sized ARGB_8888 bitmap.
 */
package com.lannoro.vis.host;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.lannoro.vis.eagvisentertainment.music.MusicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start: runs the app under Robolectric as Android would, with the music files of the folder named by
 * -Dmusic.dir copied onto the emulated external storage (none: an empty list). Prints what the screen shows and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {

    @Test
    public void run() throws Exception {
        AppHost.start();
        String dir = System.getProperty("music.dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(storage, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MusicActivity activity = AppHost.launch(null).get();
        AppHost.advance(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
