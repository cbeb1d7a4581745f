/*
 * Drives PlayerActivity under Robolectric against StubServer. The player helper builds the launch
 * intent with the extras a channel row supplies: URL, title, user agent, referer, origin, cookie
 * and an optional DRM key. The tests then read the stream requests the stub recorded, the player's
 * track parameters and media item, and the control icons. The after hook clears the proxy property
 * and the security block so one test's proxy cannot stop later players.
 */
package com.pridevio;

import static com.pridevio.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.pridevio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Served by StubServer, and its path /live/1/master.m3u8 is what the first recorded stream
     * request is checked against.
     */
    private static final String STREAM = "https://stream.example/live/1/master.m3u8";

    @Before
    public void startStandIns() throws Exception {
        StubServer.start();
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        NetworkSecurityManager.getInstance(RuntimeEnvironment.getApplication()).resetBlockStatus();
    }

    private PlayerActivity play(String drmKey) {
        return play(STREAM, drmKey);
    }

    private PlayerActivity play(String url, String drmKey) {
        return player(url, drmKey).get();
    }

    /**
     * setup runs create, start and resume, so the player is built and loading before the test sees
     * the activity. The controller is returned so a test can drive the lifecycle further.
     */
    private ActivityController<PlayerActivity> player(String url, String drmKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("VIDEO_URL", url).putExtra("VIDEO_TITLE", "Sport 10")
                .putExtra("USER_AGENT", "PrideVioPlayer/1.0").putExtra("REFERER", "https://ref.example/")
                .putExtra("ORIGIN", "https://origin.example").putExtra("COOKIE", "session=abc123");
        if (drmKey != null) {
            intent.putExtra("DRM_KEY", drmKey);
        }
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * Reads the resource id an ImageView's drawable was created from, through Robolectric's
     * shadow, so icon changes can be asserted by resource id.
     */
    private static int icon(PlayerActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static MediaItem mediaItem(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem();
    }

    @Test
    public void playsTheChannelWithItsHeadersAndControls() throws Exception {
        ActivityController<PlayerActivity> controller = player(STREAM, null);
        PlayerActivity activity = controller.get();
        waitFor(() -> !StubServer.streamRequests.isEmpty());
        // The stub records headers under lowercase names along with a :path pseudo-header. The
        // test checks that each header extra from the intent reached the server unchanged.
        Map<String, String> request = StubServer.streamRequests.get(0);
        assertEquals("/live/1/master.m3u8", request.get(":path"));
        assertEquals("PrideVioPlayer/1.0", request.get("user-agent"));
        assertEquals("https://ref.example/", request.get("referer"));
        assertEquals("https://origin.example", request.get("origin"));
        assertEquals("session=abc123", request.get("cookie"));

        Spinner quality = activity.findViewById(R.id.quality_spinner);
        // Four entries appear once the master playlist is read. The labels show the resolution
        // with its bitrate, printed as 2.8 Mbps for the 720p entry and 800.0 Kbps for the 360p
        // entry.
        waitFor(() -> quality.getAdapter().getCount() == 4);
        assertEquals("720p (2.8 Mbps)", quality.getAdapter().getItem(1));
        assertEquals("360p (800.0 Kbps)", quality.getAdapter().getItem(3));

        Spinner audio = activity.findViewById(R.id.audio_track_spinner);
        waitFor(() -> audio.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertEquals("عربي", audio.getAdapter().getItem(0));
        assertEquals("إنجليزي", audio.getAdapter().getItem(1));
        audio.setSelection(1);
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        // Choosing the second audio entry sets the player's preferred audio language to en. The
        // spinner labels are Arabic names for the tracks.
        waitFor(() -> player.getTrackSelectionParameters().preferredAudioLanguages.equals(List.of("en")));

        // A chosen quality above the setup's 1.5 Mbps cap is not capped away.
        quality.setSelection(1);
        waitFor(() -> player.getTrackSelectionParameters().minVideoHeight == 720);
        assertTrue(player.getTrackSelectionParameters().maxVideoBitrate > 2_800_000);

        // Back from the background, the player that onStop left idle is prepared again.
        controller.pause().stop();
        // Stopping the activity leaves the player idle rather than discarding it, since the same
        // player object is read again after the restart.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        controller.restart().resume();
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        // Each control swaps its own icon: play_pause shows stop, mute alternates between volume
        // off and volume on, and fullscreen also hides the linear7 panel.
        activity.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.stop, icon(activity, R.id.play_pause_icon));
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.ic_volume_off, icon(activity, R.id.mute_icon));
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(R.drawable.ic_volume_on, icon(activity, R.id.mute_icon));
        activity.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(R.drawable.fullscreen, icon(activity, R.id.fullscreen_icon));
        assertEquals(View.GONE, activity.findViewById(R.id.linear7).getVisibility());

        // The picture-in-picture button starts PlayerService. The test builds that service from
        // the captured intent and checks that it posts a foreground notification.
        activity.findViewById(R.id.pip_button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        PlayerService playerService = Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(playerService).getLastForegroundNotification());
    }

    @Test
    public void drmKeyFormsBuildTheirMediaItems() {
        // A DRM key that is a URL becomes a ClearKey licence server on the media item itself.
        MediaItem.DrmConfiguration licence = mediaItem(play("https://license.example/clearkey")).localConfiguration.drmConfiguration;
        assertEquals(C.CLEARKEY_UUID, licence.scheme);
        assertEquals("https://license.example/clearkey", licence.licenseUri.toString());

        // A JSON key set and a kid:key pair are licensed locally by a rebuilt player; the item itself stays plain.
        String json = "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"AAECAwQFBgcICQoLDA0ODw\",\"k\":\"EBESExQVFhcYGRobHB0eHw\"}]}";
        MediaItem keySet = mediaItem(play(json));
        assertEquals(STREAM, keySet.localConfiguration.uri.toString());
        assertNull(keySet.localConfiguration.drmConfiguration);

        MediaItem pair = mediaItem(play("000102030405060708090a0b0c0d0e0f:101112131415161718191a1b1c1d1e1f"));
        assertEquals(STREAM, pair.localConfiguration.uri.toString());
        assertNull(pair.localConfiguration.drmConfiguration);
    }

    @Test
    public void aProxyShowsTheSecurityWarningInsteadOfPlaying() {
        // With the proxy property set, the activity shows a warning dialog and never inflates the
        // player view, and no request for this stream's path is recorded.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Players of earlier tests may still load their own stream, so this one has its own path.
        PlayerActivity activity = play("https://stream.example/live/2/master.m3u8", null);
        assertNull(activity.findViewById(R.id.playerView));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The list is locked while it is streamed because stub threads may still be appending
        // requests from earlier players.
        synchronized (StubServer.streamRequests) {
            assertTrue(StubServer.streamRequests.stream().noneMatch(r -> r.get(":path").startsWith("/live/2/")));
        }
    }
}
