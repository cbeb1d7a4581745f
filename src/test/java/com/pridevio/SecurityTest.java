/*
 * Robolectric tests of the app's network blocking and of a few small public helpers. cleanUp runs
 * around every test to clear the proxy property and both guards. activeNetwork rewrites the
 * capabilities of the emulated active network. Tests that reach the backend call StubServer.start
 * first, so its data starts from the seed files.
 */
package com.pridevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridevio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before and after each test because System properties last for the whole JVM. The
     * property is cleared before resetBlockStatus because a reset taken while it is set leaves the
     * manager blocked, as proxyBlockIsStickyUntilReset shows.
     */
    @Before
    @After
    public void cleanUp() {
        System.clearProperty("http.proxyHost");
        NetworkSecurityManager.getInstance(app).resetBlockStatus();
        UnifiedNetworkGuard.getInstance(app).destroy();
    }

    /**
     * Gives the emulated active network the given transport, for example TRANSPORT_VPN, by
     * building capabilities through Robolectric's shadow and assigning them to the network
     * getActiveNetwork returns.
     */
    private void activeNetwork(int transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // The capabilities a network request asks for by default; a VPN lacks NOT_VPN.
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(caps).addCapability(capability);
        }
        if (transport == NetworkCapabilities.TRANSPORT_VPN) {
            shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void proxyBlockIsStickyUntilReset() {
        NetworkSecurityManager manager = NetworkSecurityManager.getInstance(app);
        manager.resetBlockStatus();
        assertTrue(manager.canMakeNetworkRequest());
        System.setProperty("http.proxyHost", "10.0.0.1");
        // The proxy property is read when resetBlockStatus runs. The assertions after it expect
        // that clearing the property alone does not lift the block until the next reset.
        manager.resetBlockStatus();
        assertFalse(manager.canMakeNetworkRequest());
        System.clearProperty("http.proxyHost");
        assertFalse(manager.canMakeNetworkRequest());
        assertTrue(manager.isNetworkCurrentlyBlocked());
        manager.resetBlockStatus();
        assertTrue(manager.canMakeNetworkRequest());
    }

    @Test
    public void vpnBlocksScreensAndDataCallsUntilItIsGone() throws Exception {
        StubServer.start();
        UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(app);
        List<String> events = new ArrayList<>();
        guard.addVpnStatusListener(new UnifiedNetworkGuard.VpnStatusListener() {
            public void onVpnDetected() { events.add("detected"); }
            public void onVpnDisconnected() { events.add("disconnected"); }
            public void onNetworkBlocked() { events.add("blocked"); }
            public void onNetworkRestored() { events.add("restored"); }
        });

        // A VPN that connects while monitoring runs is caught by the network callback.
        guard.checkAndBlock();
        activeNetwork(NetworkCapabilities.TRANSPORT_VPN);
        // Changing capabilities only queues the network callback. Idling the main looper delivers
        // it, and the guard must then be blocked without another checkAndBlock call.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guard.isConnectionBlocked());
        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertTrue(news.isFinishing());
        assertTrue(guard.isConnectionBlocked());
        assertTrue(guard.getSavedBlockState());
        // Listeners are expected to hear of the block before the VPN detection.
        assertEquals(List.of("blocked", "detected"), events);
        try {
            new ChannelService().getAllChannels();
            fail("a data call went out over a VPN");
        } catch (IOException expected) {
            // NetworkInterceptor refused it
        }

        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        // No looper idle follows the switch to Wi-Fi, so the block is expected to lift through
        // this direct check. That check adds restored and then disconnected after the first two
        // events.
        guard.checkAndBlock();
        assertFalse(guard.isConnectionBlocked());
        assertFalse(guard.getSavedBlockState());
        assertEquals(List.of("blocked", "detected", "restored", "disconnected"), events);
        // The same call now reaches the server, whose data StubServer.start reloaded, so the
        // expected count does not depend on earlier tests.
        assertEquals(11, new ChannelService().getAllChannels().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smallPublicCalls() throws Exception {
        StubServer.start();
        String id = UserID.getUserId(app);
        assertTrue(id.startsWith("AID_") || id.startsWith("UUID_"));
        // A second call must give the same ID, so the ID is kept once made rather than built anew.
        assertEquals(id, UserID.getUserId(app));

        // An empty path and a missing file both fall back to a GradientDrawable background instead
        // of throwing, and the view still takes the requested 40 pixel width.
        ImageView empty = ImageLoader.loadImage(app, "", 40, 40);
        assertTrue(empty.getBackground() instanceof GradientDrawable);
        ImageView unreadable = ImageLoader.loadImage(app, "/no/such/image.png", 40, 40);
        assertTrue(unreadable.getBackground() instanceof GradientDrawable);
        assertEquals(40, unreadable.getLayoutParams().width);
        ImageView remote = ImageLoader.loadImage(app, "https://img.example/logos/1.png", 40, 40);
        Screens.waitFor(() -> remote.getDrawable() instanceof BitmapDrawable);

        Activity favorite = Robolectric.buildActivity(Favorite.class).setup().get();
        assertFalse(favorite.isFinishing());
        CustomToast.showSuccessToast(favorite, "تم الحفظ");
        // The success toast carries a custom view, and its message is read from the view with id
        // error.
        assertEquals("تم الحفظ", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.error)).getText().toString());
        CustomToast.showLoadingToast(favorite, "جاري التحميل", true);
        assertNotNull(ShadowToast.getLatestToast());
    }
}
