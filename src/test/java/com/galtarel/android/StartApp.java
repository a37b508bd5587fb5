/*
 * Starts the launcher on a device in Milano, waits for its first flyers to load, prints every
 * visible text of the window and saves a PNG of it to target/start.png. The grid wait and a
 * further fixed pause let background loads and image work settle before capture. The NATIVE
 * graphics mode draws real pixels, and the qualifiers fix the screen size at 360x640 dp at xhdpi.
 * The test asserts nothing: it succeeds unless a step throws.
 */
package com.galtarel.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import com.galtarel.android.activities.MainActivity;
import com.ginocapasso.galtarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README: `mvn -q test -Dtest=StartApp`): the stand-in server, the launcher on a device in Milano,
 * its first loads finished, the screen's texts printed and the window saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        TestSupport.deviceInMilano(RuntimeEnvironment.getApplication());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is ignored: after 20000 ms the window is printed and saved even if the grid
        // never filled.
        TestSupport.waitFor(() -> {
            AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 20000);
        // A condition that is never true turns waitFor into a 1.5 s pause for loads that start
        // after the grid fills.
        TestSupport.waitFor(() -> false, 1500);
        View window = activity.getWindow().getDecorView();
        System.out.println("=== Screen texts ===");
        for (String text : TestSupport.visibleTexts(window)) {
            System.out.println(text);
        }
        // At xhdpi (2 px per dp) the w360dp-h640dp qualifiers give a 720x1280 pixel decor view;
        // the bitmap takes the measured size as it is.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view into a bitmap-backed Canvas yields real pixels only because of
        // the NATIVE graphics mode.
        window.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory in which the tests run.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Window saved to " + png.getAbsolutePath() + " ===");
    }
}
