/*
 * Drives the launcher activity to a finished home screen by polling with Screens.waitFor, first
 * until all three home lists have adapter items and then for a fixed two seconds. The window's
 * decor view is then laid out, its non-empty texts are printed, and the same view is drawn into a
 * bitmap of its own size.
 */
package com.pridevio;

import static com.pridevio.Screens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pridevio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README), not part of the test run: starts the stand-ins, launches the
 * manifest's launcher activity with Robolectric as the host, lets the home screen and its images load, prints
 * its visible texts and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher intent, so changing the launcher
        // there changes what this starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        waitFor(() -> count(activity, R.id.recycler_view_channel) > 0 && count(activity, R.id.recycler_view_this_news) > 0
                && count(activity, R.id.recycler_view_live_matches) > 0);
        // A fixed deadline two seconds after the lists fill, since nothing here observes the image
        // loads; waitFor serves only as the delay.
        long imagesLoaded = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > imagesLoaded);
        View screen = activity.getWindow().getDecorView();
        Screens.layout(screen);
        System.out.println("=== home screen ===");
        Screens.texts(screen).stream().filter(text -> !text.isEmpty()).forEach(System.out::println);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist. PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/home-screen.png ===");
    }

    private static int count(Activity activity, int id) {
        RecyclerView recycler = activity.findViewById(id);
        // Returns zero while the list or its adapter is missing, so the wait keeps polling instead
        // of failing on null.
        return recycler == null || recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }
}
