/*
 * Launches the launcher activity through Host twice in a row. Each time it waits until the grid
 * has at least one tile, prints the playlist status and each tile's text, then draws the window
 * into target/screen.png, so the picture left behind is that of the second start. The first
 * activity is finished and its queued work run before the second launch, so the second start sees
 * what the first one left behind.
 */
package com.talrotix.orabisamuliharda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, twice: prints what the screen shows and the playlist's status,
 * and saves a picture of the screen to target/screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        for (int start = 1; start <= 2; start++) {
            final Audioplayer_1589167275_7e719c36aa activity = host.launch();
            final RecyclerView grid = activity.grid;
            // The tiles only appear once the started services have done their work, so await keeps
            // running queued work until one exists; otherwise nothing would be listed.
            host.await(() -> grid.getChildCount() > 0);
            System.out.println("start " + start + ": playlist "
                    + Audioplayer_1589167275_7e719c36aa_PlaylistManager.readStatus(activity));
            // Each tile is cast to TextView; any other child view would throw here.
            for (int i = 0; i < grid.getChildCount(); i++)
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view; the class's NATIVE graphics
            // mode is what makes the drawing yield real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            activity.finish();
            // Drains whatever the finished activity left queued, so the next launch starts from
            // settled state.
            host.run();
        }
    }
}
