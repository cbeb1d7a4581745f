/*
 * Checks that the application and launcher declared in the manifest bring up the home screen, and
 * that each view binding inflates its layout and binds a view. The launch goes through the package
 * manager's launch intent, so the test follows whatever the manifest marks as launcher.
 */
package com.pridevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherFromManifestShowsHomeFragment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SecureApplication);
        assertNotNull(((SecureApplication) app).getGlobalOkHttpClient());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work still queued on the main looper after setup before any views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(JetpackActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.bottom_bar));
        assertNotNull(activity.findViewById(R.id.recycler_view_channel));
        assertNotNull(activity.findViewById(R.id.recycler_view_this_news));
    }

    @Test
    public void everyBindingBindsItsLayout() {
        // The inflater takes an activity context so the layouts inflate with its theme; in this
        // test the Favorite screen is used only for that.
        LayoutInflater inflater = LayoutInflater.from(
                Robolectric.buildActivity(Favorite.class).setup().get());
        assertNotNull(JetpackBinding.inflate(inflater).bottomBar);
        assertNotNull(HomeFragmentBinding.inflate(inflater).noNewsText);
        assertNotNull(MatchFragmentBinding.inflate(inflater).matchList);
        assertNotNull(ChanlFragmentBinding.inflate(inflater).chanlList);
        assertNotNull(NewsBinding.inflate(inflater).newsList);
        assertNotNull(ViewNewsBinding.inflate(inflater).newsContent);
        assertNotNull(PlayerBinding.inflate(inflater).pipPlayerView);
    }
}
