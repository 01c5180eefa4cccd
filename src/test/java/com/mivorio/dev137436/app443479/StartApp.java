package com.mivorio.dev137436.app443479;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does and shows what its first screen shows: run with
 * mvn test -Dtest=StartApp. Prints the toolbar title and the station rows, and writes the screen
 * to target/radio-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Radio87210 radio = host.launch();
        System.out.println("Title: " + radio.toolbar.getTitle());

        for (int i = 0; i < radio.recyclerView.getAdapter().getItemCount(); i++) {
            System.out.println("Row " + i + ": " + AppHost.rowText(radio, i, R.id.title)
                    + " - " + AppHost.rowText(radio, i, R.id.description));
        }

        View screen = radio.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/radio-screen.png");

        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
