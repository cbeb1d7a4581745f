/*
 * Plays a single stream, named by intent extras, in a full-screen landscape Media3 ExoPlayer with
 * its own control overlay, quality and audio-track spinners, and a picture-in-picture mode that
 * moves the player onto a second PlayerView. onCreate reads the extras and binds the views.
 * initializeLogic then builds the player, wires the controls and starts three main-thread loops:
 * progress updates, the controls hide timer, and a device check repeated every 1.5 seconds. Nearly
 * every user action and playback step first calls isNetworkAllowed and performSecurityCheck; a
 * positive result pauses or stops playback and shows an error text or a dialog that finishes the
 * activity. A non-blank DRM key selects either a license-server MediaItem or a locally answered
 * ClearKey session that rebuilds the player, and a static field lets a newer instance finish or
 * stop the one in PIP.
 */
package com.pridevio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerActivity extends BaseActivity {

    /**
     * Delay in milliseconds between repeated device checks in startSecurityMonitoring. The loop
     * stops rescheduling after the first check that finds a threat, so the check runs about every
     * 1.5 seconds only while the device stays clean.
     */
    private static final long SECURITY_CHECK_INTERVAL = 1500;

    private LinearLayout linear3;
    private RelativeLayout relativelayout4;
    private PlayerView playerView;
    private ProgressBar buffer_progress;
    private TextView buffer_percent;
    private ImageView imageview27;
    private LinearLayout linear7;
    private RelativeLayout controls_overlay;
    private LottieAnimationView loading_lottie;
    private TextView error_message;
    private LinearLayout buffering_indicator;

    private LinearLayout top_controls;
    private LinearLayout bottom_controls;
    private LinearLayout back_button;
    private TextView channel_name;
    private LinearLayout linear14;
    private TextView quality_info;
    private TextView segment_info;
    private Spinner audio_track_spinner;
    private ImageView imageview4;
    private LinearLayout linear8;
    private LinearLayout linear9;
    private SeekBar seek_bar;
    private TextView time_text;
    private LinearLayout linear10;
    private LinearLayout linear12;
    private LinearLayout linear11;
    private LinearLayout play_pause_button;
    private LinearLayout rewind_button;
    private LinearLayout forward_button;
    private LinearLayout mute_button;
    private ImageView play_pause_icon;
    private ImageView imageview5;
    private ImageView imageview6;
    private ImageView mute_icon;
    private Spinner quality_spinner;
    private LinearLayout fullscreen_button;
    private ImageView fullscreen_icon;

    private LottieAnimationView buffering_lottie;
    private TextView buffering_text;
    private LinearLayout no_internet_container;
    private LottieAnimationView no_internet_lottie;
    private TextView textview14;
    private TextView connection_status;
    private TextView ping_text;

    private LinearLayout pip_button;
    private ImageView pip_icon;

    // عناصر PIP المنفصلة (من الخلفية)
    private LinearLayout pip_container;
    /**
     * Second video surface, used only in PIP mode. Exactly one of playerView and this view holds
     * exoPlayer at a time: enterPictureInPictureMode moves the player here, and
     * onPictureInPictureModeChanged moves it back when PIP ends.
     */
    private PlayerView pip_player_view;
    private LottieAnimationView pip_loading_lottie;
    private TextView pip_error_message;

    /**
     * The player can be released and replaced during setup by recreateExoPlayerWithDrm, so every
     * method reaches it through this field and none keeps a local reference. cleanupExoPlayer sets
     * it to null, and most methods check for null before use.
     */
    private ExoPlayer exoPlayer;
    /**
     * The same selector instance is passed to the player rebuilt by recreateExoPlayerWithDrm, so
     * quality and audio choices made through the spinners keep applying after a DRM rebuild.
     */
    private DefaultTrackSelector trackSelector;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private Handler hideControlsHandler;
    /**
     * Runs the repeating device check. It is created in startSecurityMonitoring and removed and
     * cleared in cleanupHandlers.
     */
    private Handler securityHandler;
    private Player.Listener playerListener;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    // إضافات لدعم PIP
    private PictureInPictureParams.Builder pipBuilder;
    /**
     * Chooses whether player callbacks update the pip_* views or the main ones. It is set when PIP
     * is entered, mirrored by onPictureInPictureModeChanged, and cleared again in onResume.
     * onPause and onStop read it to keep playback running while the small window is visible.
     */
    private boolean isInPipMode = false;

    /**
     * Rebuilt from the player's current tracks in updateAvailableTracks, then sorted by height,
     * tallest first, in updateQualitySpinner. Quality spinner position p maps to entry p - 1,
     * because position 0 is the automatic entry.
     */
    private ArrayList<VideoQuality> availableQualities = new ArrayList<>();
    private ArrayList<AudioTrack> availableAudioTracks = new ArrayList<>();
    /**
     * -1 means automatic quality. Otherwise it is an index into availableQualities, and
     * updateQualitySpinner restores it as spinner position index + 1 after the list is rebuilt.
     */
    private int currentQualityIndex = -1;

    /**
     * receiveIntentData overwrites these defaults with the intent extras. A missing extra becomes
     * null, so later code checks each one for null before use.
     */
    private String videoURL = "";
    private String videoTitle = "ARENA TV";
    private String userAgent = "";
    private String drmKey = "";
    private String cookie = "";
    private String referer = "";
    private String origin = "";
    /**
     * Derived from URL substrings in receiveIntentData. It decides whether the end of playback
     * rewinds, how often the progress loop runs, and which time label is drawn.
     */
    private boolean isLiveStream = false;

    /**
     * Cleared and refilled by each performSecurityCheck call. The message builders read it, so any
     * shown list reflects only the most recent check.
     */
    private Set<String> detectedThreats = new HashSet<>();
    private SecurityMonitor securityMonitor;
    /**
     * Latch that makes handleSecurityBreach stop playback and show the message only once per
     * activity.
     */
    private boolean securityBreachDetected = false;

    private boolean isMuted = false;
    private boolean isExpanded = false;
    /**
     * Volume to return to when unmuting and on regaining audio focus. Ducking plays at 20 percent
     * of it, for example 0.2 when it is 1.0.
     */
    private float originalVolume = 1.0f;
    /**
     * The starting value 204 is replaced by the player view's layout height in
     * saveOriginalDimensions. collapseVideoWithAnimation restores that height after full-screen
     * expansion.
     */
    private int originalVideoHeight = 204;
    /**
     * Tracks whether the top and bottom control bars are shown. The show and hide methods check
     * it, so calling either one twice in a row has no effect.
     */
    private boolean controlsVisible = true;

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioManager audioManager;

    // كائن ثابت للتحكم في وضع PIP
    private static PlayerActivity currentPipInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Audio focus is requested before any check, so focus is taken even when a failed check
        // ends the activity below; onDestroy abandons it.
        super.onCreate(savedInstanceState);

        // تهيئة معالج فقدان التركيز الصوتي
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setupAudioFocusListener();
        requestAudioFocus();

        // التحقق من وضع PIP السابق وإغلاقه إذا كان موجوداً
        if (currentPipInstance != null && currentPipInstance != this) {
            currentPipInstance.finish();
            currentPipInstance = null;
        }

        // On Android P and above the layout extends into the display cutout on the short edges, so
        // video can use the notch area in landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // This runs before setContentView. The warning dialog inflates its own layout, so it can
        // be shown without the player layout, and its close button finishes the activity.
        if (!isNetworkAllowed()) {
            Log.w("PlayerActivity", "Network not allowed by BaseActivity - finishing activity");
            showSecurityWarningDialog();
            return;
        }

        // The monitor must exist before performSecurityCheck runs, because the check calls its
        // detectSuspiciousActivity when the field is non-null.
        securityMonitor = new SecurityMonitor();

        if (performSecurityCheck()) {
            showSecurityWarningDialog();
            return;
        }

        // Keeps the screen on while this window is visible; cleanupResources clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The PIP params builder exists only on Android O and above. enterPictureInPictureMode
        // does its work only on those versions, so the null builder is not reached on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipBuilder = new PictureInPictureParams.Builder();
        }

        // إخفاء أشرطة النظام وملء الشاشة
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Extras are read before setContentView and initialize, because initialize writes
        // videoTitle into the channel name view.
        receiveIntentData();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.player);
        // Binds views and sets up both spinners. Playback is not started here; initializeLogic
        // does that after the second network check.
        initialize(savedInstanceState);

        // The check is repeated after the layout exists. A failure still leaves the inflated
        // layout behind the dialog, but no player is built.
        if (!isNetworkAllowed()) {
            showSecurityWarningDialog();
            return;
        }

        initializeLogic();
    }

    /**
     * Maps focus changes onto the player. Permanent and transient loss both pause. A duck request
     * lowers the volume to a fifth of originalVolume. A gain resumes any player that is not
     * playing and restores originalVolume. Every branch checks exoPlayer for null because focus
     * can change before the player is built or after it is released.
     */
    private void setupAudioFocusListener() {
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (exoPlayer != null && !exoPlayer.isPlaying()) {
                            exoPlayer.play();
                        }
                        if (exoPlayer != null) {
                            exoPlayer.setVolume(originalVolume);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (exoPlayer != null && exoPlayer.isPlaying()) {
                            exoPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (exoPlayer != null && exoPlayer.isPlaying()) {
                            exoPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (exoPlayer != null) {
                            exoPlayer.setVolume(originalVolume * 0.2f);
                        }
                        break;
                }
            }
        };
    }

    private boolean requestAudioFocus() {
        // Returns false without a manager. togglePlayPause and onResume treat false as "do not
        // start playback".
        if (audioManager == null) return false;

        // Uses the stream-type request form with a permanent gain. The listener built in
        // setupAudioFocusListener must already exist, so onCreate calls setupAudioFocusListener
        // first.
        int result = audioManager.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Called from onDestroy. Both null checks allow it to run even when onCreate returned early.
     */
    private void abandonAudioFocus() {
        if (audioManager != null && audioFocusChangeListener != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    // وظيفة دخول وضع PIP المبسطة والسريعة
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void enterPictureInPictureMode() {
        // Overrides the framework's no-argument PIP entry. A failed check shows the dialog and
        // never enters PIP. The view swap is posted through runOnUiThread, which runs at once when
        // called from the button's click on the main thread, so the swap happens before the window
        // shrinks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!checkSecurityBeforePlayback()) {
                    showSecurityWarningDialog();
                    return;
                }

                // إغلاق أي نسخة سابقة من وضع PIP
                if (currentPipInstance != null && currentPipInstance != this) {
                    // The other instance is finished but the static field is reassigned to this
                    // instance only after PIP entry succeeds below.
                    currentPipInstance.finish();
                }

                // دخول فوري لوضع PIP
                runOnUiThread(new Runnable() {
                    // Hides the main content and shows the PIP container. The player is attached
                    // to the PIP view before it is detached from playerView, so video output moves
                    // from one surface to the other.
                    @Override
                    public void run() {
                        // إخفاء المحتوى الرئيسي
                        linear3.setVisibility(View.GONE);

                        // إظهار الحاوية المنفصلة لـ PIP (من الخلفية)
                        pip_container.setVisibility(View.VISIBLE);

                        // نقل محرك الفيديو فوراً
                        pip_player_view.setPlayer(exoPlayer);
                        playerView.setPlayer(null);

                        // إخفاء عناصر التحكم
                        controlsVisible = false;
                        // All pending hide-timer posts are dropped so the timer does not try to
                        // animate controls inside the small window.
                        if (hideControlsHandler != null) {
                            hideControlsHandler.removeCallbacksAndMessages(null);
                        }

                        // إخفاء شريط الحالة
                        getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );
                    }
                });

                // دخول وضع PIP مباشرة
                try {
                    // The PIP window is requested at 16:9 whatever the stream's real aspect ratio;
                    // pip_player_view letterboxes with RESIZE_MODE_FIT.
                    pipBuilder.setAspectRatio(new Rational(16, 9));

                    // If the platform rejects the request, the catch only logs and shows a toast.
                    // The view swap above has already happened, and nothing here reverses it.
                    enterPictureInPictureMode(pipBuilder.build());
                    startService(new Intent(this, PlayerService.class));
                    // These are set only after a successful entry. onPictureInPictureModeChanged
                    // sets isInPipMode again when the system confirms the change.
                    isInPipMode = true;
                    currentPipInstance = this;

                    Log.d("PIP", "Entered PIP mode instantly and smoothly");

                } catch (Exception e) {
                    Log.e("PIP", "Error entering PIP: " + e.getMessage());
                    Toast.makeText(PlayerActivity.this, "تعذر تفعيل وضع النافذة الصغيرة", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(PlayerActivity.this, "تعذر تفعيل وضع النافذة الصغيرة", Toast.LENGTH_SHORT).show();
                Log.e("PIP", "Error entering PIP mode: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps isInPipMode in step with the system. On leaving PIP it reverses the swap from
     * enterPictureInPictureMode: it hides the PIP container, shows the main layout, moves the
     * player back to playerView and restores immersive full screen.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        this.isInPipMode = isInPictureInPictureMode;

        if (isInPictureInPictureMode) {
            Log.d("PIP", "Fully entered PIP mode");
        } else {
            // استعادة كاملة
            runOnUiThread(() -> {
                // إخفاء التمثيل المصغر
                pip_container.setVisibility(View.GONE);

                // إظهار المشغل الرئيسي
                linear3.setVisibility(View.VISIBLE);

                // نقل محرك الفيديو
                playerView.setPlayer(exoPlayer);
                // Attaching to playerView before detaching from the PIP view moves the surface
                // without a gap in output.
                pip_player_view.setPlayer(null);

                // إعادة ملء الشاشة
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );

                // The controls are marked visible and the 3-second timer is restarted, so they
                // hide again once playback continues.
                controlsVisible = true;
                resetHideControlsTimer();

                Log.d("PIP", "Exited PIP mode - restored");
            });
        }
    }

    /**
     * Builds the track selector, renderers, data source and load control, then the player. It
     * chooses the MediaItem by the DRM key, adds the listener and prepares. Any failed check or
     * exception ends in the warning dialog rather than a partly built player. initializeLogic runs
     * it once.
     */
    private void setupExoPlayer() {
        try {
            if (!checkSecurityBeforePlayback()) return;

            trackSelector = new DefaultTrackSelector(this);

            // The starting limits are 854x480 and 1,500,000 bps. Choosing a quality lifts the
            // bitrate cap; automatic quality and handleNetworkError leave or lower it.
            DefaultTrackSelector.Parameters params = trackSelector.buildUponParameters()
                    .setMaxVideoSize(854, 480)
                    .setPreferredAudioLanguage("ar")
                    .setForceHighestSupportedBitrate(false)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowMultipleAdaptiveSelections(true)
                    .setMaxVideoBitrate(1500000)
                    .build();

            trackSelector.setParameters(params);

            // Decoder fallback lets a failing hardware decoder be replaced by the next codec on
            // the list. Extension renderers are off here, while recreateExoPlayerWithDrm builds
            // its renderers with extensions preferred.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                    .setMediaCodecSelector(MediaCodecSelector.DEFAULT);

            // A null factory means a check failed inside createOptimizedDataSourceFactory, so no
            // player is built.
            DefaultDataSource.Factory dataSourceFactory = createOptimizedDataSourceFactory();
            if (dataSourceFactory == null) {
                showSecurityWarningDialog();
                return;
            }

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

            // Buffers are kept short: at least 2000 ms, at most 5000 ms, playback starts with 500
            // ms buffered and restarts after a stall with 1000 ms. Time thresholds take priority
            // over the byte target. 1000 ms of back buffer is kept and not retained from a
            // keyframe. The allocator hands out 32 KiB segments and is trimmed when the player
            // resets.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2000, 5000, 500, 1000)
                    .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setBackBuffer(1000, false)
                    .setAllocator(new DefaultAllocator(true, 32768))
                    .build();

            // The player seeks 10 s per increment, pauses at the end of each item instead of
            // moving on, and pauses when audio becomes noisy, for example when headphones are
            // unplugged.
            exoPlayer = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setSeekForwardIncrementMs(10000)
                    .setSeekBackIncrementMs(10000)
                    .setPauseAtEndOfMediaItems(true)
                    .setUsePlatformDiagnostics(false)
                    .setHandleAudioBecomingNoisy(true)
                    .build();

            playerView.setPlayer(exoPlayer);

            // A null videoURL, from a missing extra, fails inside Uri.parse. The catch below turns
            // that into the warning dialog.
            Uri videoUri = Uri.parse(videoURL);
            MediaItem mediaItem;

            // Any non-blank key takes the DRM path. For a key-id:key pair or a JSON key set,
            // createMediaItemWithDRM releases this player and builds a new one, so the lines below
            // reach it through the field.
            if (drmKey != null && !drmKey.trim().isEmpty()) {
                mediaItem = createMediaItemWithDRM(videoUri);
            } else {
                mediaItem = MediaItem.fromUri(videoUri);
            }

            // Listeners are added after any DRM rebuild, so they attach to the current player.
            setupPlayerListeners();
            exoPlayer.setMediaItem(mediaItem);

            // The checks run again between prepare and play, so a threat found after prepare
            // leaves the player prepared but not playing. A failed check also pauses playback and
            // shows the dialog through handleSecurityViolationSilently.
            if (checkSecurityBeforePlayback()) {
                exoPlayer.prepare();
                if (checkSecurityBeforePlayback()) {
                    exoPlayer.setPlayWhenReady(true);
                }
            }

        } catch (Exception e) {
            Log.e("PlayerActivity", "Error setting up ExoPlayer: " + e.getMessage());
            showSecurityWarningDialog();
        }
    }

    /**
     * Returns null whenever a check fails or construction throws, and every caller treats null as
     * "do not play". The returned factory wraps the HTTP factory, so local file, asset and content
     * URIs are also read, while HTTP(S) requests carry the headers built here.
     */
    private DefaultDataSource.Factory createOptimizedDataSourceFactory() {
        try {
            if (!isNetworkAllowed()) return null;
            if (performSecurityCheck()) return null;

            // A blank or missing user agent falls back to a fixed mobile browser string. The
            // connect timeout is 8 s, the read timeout 15 s, and redirects between HTTP and HTTPS
            // are followed.
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent != null && !userAgent.trim().isEmpty() ?
                            userAgent : "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .setDefaultRequestProperties(createHeaders())
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(true);

            return new DefaultDataSource.Factory(this, httpDataSourceFactory);
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error creating data source: " + e.getMessage());
            return null;
        }
    }

    private void setupPlayerListeners() {
        // Replaces a listener set earlier on this player, so callbacks run once.
        if (playerListener != null && exoPlayer != null) exoPlayer.removeListener(playerListener);
        // Each callback posts its view work through runOnUiThread. Callbacks arrive on the
        // player's application thread, which here is the main thread, so the posts run right away.
        // In PIP mode the pip_* views get the loading and error state, and the main controls are
        // left alone.
        playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (playbackState) {
                            // Idle means the player is not yet prepared or was stopped, so the
                            // loading animation is shown in whichever surface is active and stale
                            // error text is cleared.
                            case Player.STATE_IDLE:
                                // عرض تحميل في الحالتين
                                if (isInPipMode) {
                                    pip_loading_lottie.setVisibility(View.VISIBLE);
                                    pip_loading_lottie.playAnimation();
                                } else {
                                    loading_lottie.setVisibility(View.VISIBLE);
                                    loading_lottie.playAnimation();
                                }
                                buffering_indicator.setVisibility(View.GONE);
                                error_message.setVisibility(View.GONE);
                                if (isInPipMode) {
                                    pip_error_message.setVisibility(View.GONE);
                                }
                                break;
                            // The main controls are brought back while buffering so the user can
                            // see the state. In PIP the overlay stays hidden.
                            case Player.STATE_BUFFERING:
                                // إخفاء تحميل في الحالتين وإظهار مؤشر التخزين المؤقت
                                if (isInPipMode) {
                                    pip_loading_lottie.setVisibility(View.GONE);
                                    pip_loading_lottie.pauseAnimation();
                                } else {
                                    loading_lottie.setVisibility(View.GONE);
                                    loading_lottie.pauseAnimation();
                                }
                                buffering_indicator.setVisibility(View.VISIBLE);
                                error_message.setVisibility(View.GONE);
                                if (isInPipMode) {
                                    pip_error_message.setVisibility(View.GONE);
                                }
                                if (!isInPipMode) {
                                    showControlsWithAnimation();
                                }
                                break;
                            // Ready is the first point where tracks are known, so the spinners are
                            // refreshed here as well as in onTracksChanged. The play icon changes
                            // only if playback has already begun. A paused-ready player keeps its
                            // icon until onIsPlayingChanged.
                            case Player.STATE_READY:
                                // إخفاء تحميل في الحالتين
                                if (isInPipMode) {
                                    pip_loading_lottie.setVisibility(View.GONE);
                                    pip_loading_lottie.pauseAnimation();
                                } else {
                                    loading_lottie.setVisibility(View.GONE);
                                    loading_lottie.pauseAnimation();
                                }
                                buffering_indicator.setVisibility(View.GONE);
                                error_message.setVisibility(View.GONE);
                                if (isInPipMode) {
                                    pip_error_message.setVisibility(View.GONE);
                                }
                                if (exoPlayer.isPlaying()) {
                                    play_pause_icon.setImageResource(R.drawable.stop);
                                }
                                updateAvailableTracks();
                                if (!isInPipMode) {
                                    resetHideControlsTimer();
                                }
                                break;
                            // For on-demand media the end rewinds to the start and pauses, so the
                            // play button starts it again. A stream flagged live is left in the
                            // ended state.
                            case Player.STATE_ENDED:
                                // إيقاف تحميل في الحالتين
                                if (isInPipMode) {
                                    pip_loading_lottie.setVisibility(View.GONE);
                                    pip_loading_lottie.pauseAnimation();
                                } else {
                                    loading_lottie.setVisibility(View.GONE);
                                    loading_lottie.pauseAnimation();
                                }
                                buffering_indicator.setVisibility(View.GONE);
                                if (!isLiveStream) {
                                    exoPlayer.seekTo(0);
                                    exoPlayer.pause();
                                    play_pause_icon.setImageResource(R.drawable.play);
                                }
                                break;
                        }
                    }
                });
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // إظهار خطأ في الحالتين
                        if (isInPipMode) {
                            pip_loading_lottie.setVisibility(View.GONE);
                            pip_loading_lottie.pauseAnimation();
                            pip_error_message.setVisibility(View.VISIBLE);
                            pip_error_message.setText("خطأ في الاتصال");
                        } else {
                            loading_lottie.setVisibility(View.GONE);
                            loading_lottie.pauseAnimation();
                        }
                        buffering_indicator.setVisibility(View.GONE);

                        if (!isNetworkAllowed() || performSecurityCheck()) {
                            showSecurityWarningDialog();
                            return;
                        }

                        Log.e("PlayerError", "Error code: " + error.errorCode + ", message: " + error.getMessage());
                        handleNetworkError(error);
                    }
                });
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaying) {
                            play_pause_icon.setImageResource(R.drawable.stop);
                            if (!isInPipMode) {
                                resetHideControlsTimer();
                            }
                        } else {
                            play_pause_icon.setImageResource(R.drawable.play);
                            if (!isInPipMode) {
                                showControlsWithAnimation();
                            }
                        }
                    }
                });
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // عرض/إخفاء شريط التقدم
                        if (isLoading) {
                            buffer_progress.setVisibility(View.VISIBLE);
                            buffer_progress.setIndeterminate(true);
                        } else {
                            buffer_progress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onTracksChanged(@NonNull Tracks trackGroups) {
                updateAvailableTracks();
            }
        };

        // Adds to whatever player the field holds at this moment. After a DRM rebuild that is the
        // new player.
        exoPlayer.addListener(playerListener);
    }

    /**
     * Only a failed or timed-out connection is retried: 2000 ms later the video cap is lowered to
     * 640x360 and 800 kbps and the player is prepared again. Any other error code shows a generic
     * error text. For example, a timeout at t=0 leads to a new prepare at t=2 s at the lower cap.
     * Each new network error schedules another retry, and no counter limits them.
     */
    private void handleNetworkError(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The player may have been released during the 2-second delay, so the field is
                    // checked again when the post runs.
                    if (exoPlayer != null && checkSecurityBeforePlayback()) {
                        try {
                            if (trackSelector != null) {
                                DefaultTrackSelector.Parameters params = trackSelector.getParameters()
                                        .buildUpon()
                                        .setMaxVideoSize(640, 360)
                                        .setMaxVideoBitrate(800000)
                                        .build();
                                trackSelector.setParameters(params);
                            }

                            exoPlayer.prepare();
                            exoPlayer.setPlayWhenReady(true);

                            error_message.setVisibility(View.GONE);
                            if (isInPipMode) {
                                pip_error_message.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            showStreamError("تعذر الاتصال بالخادم");
                        }
                    }
                }
            }, 2000);
        } else {
            showStreamError("حدث خطأ غير متوقع");
        }
    }

    /**
     * Writes the message to the PIP error view in PIP mode, otherwise to the main error view in
     * yellow with the controls shown. It is posted to the UI thread so the Handler retry path can
     * call it too.
     */
    private void showStreamError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isInPipMode) {
                    pip_error_message.setVisibility(View.VISIBLE);
                    pip_error_message.setText(message);
                } else {
                    error_message.setVisibility(View.VISIBLE);
                    error_message.setText(message);
                    error_message.setTextColor(Color.YELLOW);
                    if (!isInPipMode) {
                        showControlsWithAnimation();
                    }
                }
            }
        });
    }

    /**
     * Every getStringExtra returns null for a missing key, so any field here may end up null. Live
     * detection uses substrings of the trimmed URL. For example, a path containing "/live/" or any
     * ".m3u8" playlist counts as live, even an on-demand HLS file.
     */
    private void receiveIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            videoURL = intent.getStringExtra("VIDEO_URL");
            videoTitle = intent.getStringExtra("VIDEO_TITLE");
            userAgent = intent.getStringExtra("USER_AGENT");
            drmKey = intent.getStringExtra("DRM_KEY");
            cookie = intent.getStringExtra("COOKIE");
            referer = intent.getStringExtra("REFERER");
            origin = intent.getStringExtra("ORIGIN");

            if (videoURL != null) {
                videoURL = videoURL.trim();
                isLiveStream = videoURL.contains(".m3u8") ||
                        videoURL.contains("/live/") ||
                        videoURL.contains("/stream/") ||
                        videoURL.contains("mpegts") ||
                        videoURL.contains("rtmp") ||
                        videoURL.contains("rtsp");
            }

            // A missing or blank title falls back to the default channel name shown in the top
            // bar.
            if (videoTitle == null || videoTitle.trim().isEmpty()) {
                videoTitle = "ARENA TV";
            }
        }
    }

    /**
     * Binds every view by id, so a missing id leaves that field null. Views set or read right
     * here, such as channel_name and pip_container, would then throw.
     */
    private void initialize(Bundle savedInstanceState) {
        linear3 = findViewById(R.id.linear3);
        relativelayout4 = findViewById(R.id.relativelayout4);
        playerView = findViewById(R.id.playerView);
        buffer_progress = findViewById(R.id.buffer_progress);
        buffer_percent = findViewById(R.id.buffer_percent);
        imageview27 = findViewById(R.id.imageview27);
        linear7 = findViewById(R.id.linear7);
        controls_overlay = findViewById(R.id.controls_overlay);
        loading_lottie = findViewById(R.id.loading_lottie);
        error_message = findViewById(R.id.error_message);
        buffering_indicator = findViewById(R.id.buffering_indicator);
        no_internet_container = findViewById(R.id.no_internet_container);
        connection_status = findViewById(R.id.connection_status);
        ping_text = findViewById(R.id.ping_text);
        top_controls = findViewById(R.id.top_controls);
        bottom_controls = findViewById(R.id.bottom_controls);
        back_button = findViewById(R.id.back_button);
        channel_name = findViewById(R.id.channel_name);
        linear14 = findViewById(R.id.linear14);
        quality_info = findViewById(R.id.quality_info);
        segment_info = findViewById(R.id.segment_info);
        audio_track_spinner = findViewById(R.id.audio_track_spinner);
        imageview4 = findViewById(R.id.imageview4);
        linear8 = findViewById(R.id.linear8);
        linear9 = findViewById(R.id.linear9);
        seek_bar = findViewById(R.id.seek_bar);
        time_text = findViewById(R.id.time_text);
        linear10 = findViewById(R.id.linear10);
        linear12 = findViewById(R.id.linear12);
        linear11 = findViewById(R.id.linear11);
        play_pause_button = findViewById(R.id.play_pause_button);
        rewind_button = findViewById(R.id.rewind_button);
        forward_button = findViewById(R.id.forward_button);
        mute_button = findViewById(R.id.mute_button);
        play_pause_icon = findViewById(R.id.play_pause_icon);
        imageview5 = findViewById(R.id.imageview5);
        imageview6 = findViewById(R.id.imageview6);
        mute_icon = findViewById(R.id.mute_icon);
        quality_spinner = findViewById(R.id.quality_spinner);
        fullscreen_button = findViewById(R.id.fullscreen_button);
        fullscreen_icon = findViewById(R.id.fullscreen_icon);
        buffering_lottie = findViewById(R.id.buffering_lottie);
        buffering_text = findViewById(R.id.buffering_text);
        no_internet_lottie = findViewById(R.id.no_internet_lottie);
        textview14 = findViewById(R.id.textview14);
        pip_button = findViewById(R.id.pip_button);
        pip_icon = findViewById(R.id.pip_icon);

        // عناصر PIP المنفصلة (من الخلفية)
        pip_container = findViewById(R.id.pip_container);
        pip_player_view = findViewById(R.id.pip_player_view);
        pip_loading_lottie = findViewById(R.id.pip_loading_lottie);
        pip_error_message = findViewById(R.id.pip_error_message);

        // videoTitle was set by receiveIntentData, which onCreate runs before this method.
        channel_name.setText(videoTitle);
        // PIP views stay hidden until enterPictureInPictureMode shows them.
        pip_container.setVisibility(View.GONE);

        // Adapters are installed now with empty or automatic-only lists. updateQualitySpinner and
        // updateAudioTrackSpinner later fill them through getAdapter, and they return early if no
        // adapter is set.
        setupQualitySpinner();
        setupAudioTrackSpinner();
    }

    /**
     * Order matters here. The player views are configured before setupExoPlayer attaches the
     * player. setupHideControlsTimer creates the handler that resetHideControlsTimer posts to. The
     * security loop starts last, after playback has been requested.
     */
    private void initializeLogic() {
        if (!isNetworkAllowed() || performSecurityCheck()) return;

        Log.d("PlayerActivity", "PlayerActivity started");

        // إعداد عناصر التحكم في المشغل الرئيسي
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);

        // إعداد عناصر التحكم في مشغل PIP
        pip_player_view.setUseController(false);
        pip_player_view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        pip_player_view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);

        // Must run before any expansion, because expandVideoWithAnimation replaces the height with
        // MATCH_PARENT. The saved value is whatever the layout declared, such as a pixel height or
        // a negative MATCH_PARENT/WRAP_CONTENT constant.
        saveOriginalDimensions();
        setupExoPlayer();
        setupCustomControls();
        startProgressUpdate();
        setupHideControlsTimer();
        startSecurityMonitoring();
    }

    private void saveOriginalDimensions() {
        originalVideoHeight = playerView.getLayoutParams().height;
    }

    /**
     * The adapter overrides only text styling: white 12 sp text with smaller padding in the closed
     * view and larger padding in the drop-down rows.
     */
    private void setupQualitySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(12);
                    textView.setPadding(16, 12, 16, 12);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(12);
                    textView.setPadding(24, 16, 24, 16);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quality_spinner.setAdapter(adapter);

        // Position 0 is the automatic entry and stays first: updateQualitySpinner re-adds it
        // before the track names after clearing.
        adapter.add("الجودة: تلقائي");
        quality_spinner.setSelection(0);

        quality_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener can fire for the initial selection before the player exists. A null
                // player returns early, and so does a failed check.
                if (exoPlayer == null || !isNetworkAllowed() || performSecurityCheck()) return;

                // With availableQualities sorted as [1080p, 720p, 480p], picking position 2
                // applies entry 1 (720p) and stores 1 as currentQualityIndex. A position past the
                // list end, such as during a rebuild, is ignored.
                if (position > 0 && position - 1 < availableQualities.size()) {
                    VideoQuality quality = availableQualities.get(position - 1);
                    applyVideoQuality(quality);
                    currentQualityIndex = position - 1;
                    // Example label: a 720-line track at 2,500,000 bps shows as "720p @ 2.5 Mbps".
                    quality_info.setText(String.format("%dp @ %s", quality.height, formatBitrate(quality.bitrate)));
                } else if (position == 0) {
                    applyAutoQuality();
                    currentQualityIndex = -1;
                    quality_info.setText("تلقائي");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Unlike the quality spinner, this one has no automatic entry, so position p maps straight to
     * availableAudioTracks entry p.
     */
    private void setupAudioTrackSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(12);
                    textView.setPadding(12, 8, 12, 8);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(12);
                    textView.setPadding(20, 12, 20, 12);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audio_track_spinner.setAdapter(adapter);

        audio_track_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The size check guards against positions left from an older list while the list
                // is being rebuilt.
                if (exoPlayer == null || position >= availableAudioTracks.size() ||
                        !isNetworkAllowed() || performSecurityCheck()) return;

                AudioTrack track = availableAudioTracks.get(position);
                applyAudioTrack(track);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Pins both the maximum and the minimum size to the chosen track's width and height, so only
     * tracks with exactly that size stay eligible. Among several such tracks, forcing the highest
     * supported bitrate picks the strongest one. The setup's bitrate cap is lifted, so a chosen
     * track above it still plays.
     */
    private void applyVideoQuality(VideoQuality quality) {
        if (exoPlayer == null || trackSelector == null ||
                !isNetworkAllowed() || performSecurityCheck()) return;

        try {
            DefaultTrackSelector.Parameters.Builder paramsBuilder =
                    trackSelector.getParameters().buildUpon();

            // Clearing first removes both the minimum and maximum size, so a minimum pinned by an
            // earlier choice does not block the new one.
            paramsBuilder.clearVideoSizeConstraints();
            paramsBuilder.setMaxVideoSize(quality.width, quality.height);
            paramsBuilder.setMinVideoSize(quality.width, quality.height);
            paramsBuilder.setMaxVideoBitrate(Integer.MAX_VALUE);
            paramsBuilder.setForceHighestSupportedBitrate(true);

            trackSelector.setParameters(paramsBuilder.build());
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error applying video quality: " + e.getMessage());
        }
    }

    /**
     * Clears both size bounds, including the minimum pinned by applyVideoQuality, so tracks of any
     * size are eligible again, and lets adaptive selection choose freely below the current bitrate
     * cap.
     */
    private void applyAutoQuality() {
        if (trackSelector == null || !isNetworkAllowed() || performSecurityCheck()) return;

        try {
            DefaultTrackSelector.Parameters.Builder paramsBuilder =
                    trackSelector.getParameters().buildUpon();

            paramsBuilder.clearVideoSizeConstraints();
            paramsBuilder.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
            paramsBuilder.setForceHighestSupportedBitrate(false);

            trackSelector.setParameters(paramsBuilder.build());
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error applying auto quality: " + e.getMessage());
        }
    }

    /**
     * Selection is by language only. Audio tracks that share a language resolve to whichever one
     * the selector prefers, and a track with a null language clears the preference.
     */
    private void applyAudioTrack(AudioTrack track) {
        if (exoPlayer == null || trackSelector == null ||
                !isNetworkAllowed() || performSecurityCheck()) return;

        try {
            DefaultTrackSelector.Parameters.Builder paramsBuilder =
                    trackSelector.getParameters().buildUpon();
            paramsBuilder.setPreferredAudioLanguage(track.language);
            trackSelector.setParameters(paramsBuilder.build());
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error applying audio track: " + e.getMessage());
        }
    }

    private void setupCustomControls() {
        play_pause_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every control except back re-runs the checks before acting, so a device that
                // changes state mid-playback stops responding to controls.
                if (!isNetworkAllowed() || performSecurityCheck()) return;
                togglePlayPause();
            }
        });

        rewind_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewinds 10 s and clamps at 0. For example, at 4 s it seeks to 0 rather than -6
                // s.
                if (exoPlayer == null || !isNetworkAllowed() || performSecurityCheck()) return;
                long currentPosition = exoPlayer.getCurrentPosition();
                exoPlayer.seekTo(Math.max(0, currentPosition - 10000));
            }
        });

        forward_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards 10 s but not past the duration. For example, at 95 s of 100 s it seeks
                // to 100 s.
                if (exoPlayer == null || !isNetworkAllowed() || performSecurityCheck()) return;
                long currentPosition = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();
                exoPlayer.seekTo(Math.min(duration, currentPosition + 10000));
            }
        });

        mute_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAllowed() || performSecurityCheck()) return;
                toggleMute();
            }
        });

        fullscreen_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAllowed() || performSecurityCheck()) return;
                toggleVideoExpand();
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without any check, so the user can always leave.
                finish();
            }
        });

        // زر PIP
        if (pip_button != null) {
            pip_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PIP needs Android O. On older versions the button is hidden below, and a
                    // click shows a not-supported toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        enterPictureInPictureMode();
                    } else {
                        Toast.makeText(PlayerActivity.this,
                                "ميزة النافذة الصغيرة غير مدعومة على جهازك",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                pip_button.setVisibility(View.GONE);
            }
        }

        // The bar runs from 0 to 100 as a percentage of the duration, and only user drags seek.
        // For example, progress 25 on a 600000 ms item seeks to 150000 ms. Items that are not
        // seekable, or that have no positive duration, ignore the drag.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && exoPlayer != null && isNetworkAllowed() && !performSecurityCheck()) {
                    if (exoPlayer.isCurrentMediaItemSeekable()) {
                        long duration = exoPlayer.getDuration();
                        if (duration > 0) {
                            long newPosition = (duration * progress) / 100;
                            exoPlayer.seekTo(newPosition);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The hide timer is suspended while the thumb is held, and restarted on release so
                // the controls hide 3 s after the drag.
                if (hideControlsHandler != null) {
                    hideControlsHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resetHideControlsTimer();
            }
        };
        seek_bar.setOnSeekBarChangeListener(seekBarListener);

        controls_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video toggles the control bars. An explicit show also restarts the
                // 3-second hide timer.
                if (!isNetworkAllowed() || performSecurityCheck() || isInPipMode) return;

                if (controlsVisible) {
                    hideControlsWithAnimation();
                } else {
                    showControlsWithAnimation();
                    resetHideControlsTimer();
                }
            }
        });
    }

    /**
     * Pausing needs nothing else, but playing needs a passing playback check and granted audio
     * focus. If focus is refused, the player stays paused and the icon is unchanged. The hide
     * timer is restarted in every case that passes the first guard.
     */
    private void togglePlayPause() {
        if (exoPlayer == null || !isNetworkAllowed() || performSecurityCheck()) return;

        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            play_pause_icon.setImageResource(R.drawable.play);
        } else {
            if (!checkSecurityBeforePlayback()) return;
            if (requestAudioFocus()) {
                exoPlayer.play();
                play_pause_icon.setImageResource(R.drawable.stop);
            }
        }
        resetHideControlsTimer();
    }

    private void toggleMute() {
        if (exoPlayer == null || !isNetworkAllowed() || performSecurityCheck()) return;

        // Muting saves the current volume before setting it to 0, so unmuting returns to the level
        // in use at the time, not a fixed one.
        if (isMuted) {
            exoPlayer.setVolume(originalVolume);
            mute_icon.setImageResource(R.drawable.ic_volume_on);
        } else {
            originalVolume = exoPlayer.getVolume();
            exoPlayer.setVolume(0f);
            mute_icon.setImageResource(R.drawable.ic_volume_off);
        }
        isMuted = !isMuted;
        resetHideControlsTimer();
    }

    /**
     * The flag flips after the animation method runs, so each method sees the state before the
     * toggle.
     */
    private void toggleVideoExpand() {
        if (!isNetworkAllowed() || performSecurityCheck()) return;

        if (isExpanded) {
            collapseVideoWithAnimation();
        } else {
            expandVideoWithAnimation();
        }
        isExpanded = !isExpanded;
        resetHideControlsTimer();
    }

    /**
     * Hides linear7 with a fade, then stretches the player to fill its parent with
     * RESIZE_MODE_FILL, which scales the video to the view and may distort its aspect ratio.
     */
    private void expandVideoWithAnimation() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        linear7.startAnimation(fadeOut);
        linear7.setVisibility(View.GONE);

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(params);

        fullscreen_icon.setImageResource(R.drawable.fullscreen);

        resetHideControlsTimer();
    }

    /**
     * Shows linear7 again, returns to RESIZE_MODE_FIT and restores the height saved by
     * saveOriginalDimensions.
     */
    private void collapseVideoWithAnimation() {
        linear7.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        linear7.startAnimation(fadeIn);

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        params.height = originalVideoHeight;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(params);

        fullscreen_icon.setImageResource(R.drawable.fullscreen_exit);

        showControlsWithAnimation();
    }

    /**
     * Does nothing when the controls are already visible, when a check fails, or in PIP. Otherwise
     * it slides both bars in and restarts the hide timer.
     */
    private void showControlsWithAnimation() {
        if (controlsVisible || !isNetworkAllowed() || performSecurityCheck() || isInPipMode) return;

        controlsVisible = true;

        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        top_controls.startAnimation(slideIn);
        top_controls.setVisibility(View.VISIBLE);

        Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        bottom_controls.startAnimation(slideInBottom);
        bottom_controls.setVisibility(View.VISIBLE);

        resetHideControlsTimer();
    }

    /**
     * Visibility changes to GONE only when each slide-out animation ends, so the bars stay drawn
     * while they move. controlsVisible is cleared at once, so a second call during the animation
     * returns early.
     */
    private void hideControlsWithAnimation() {
        if (!controlsVisible || isInPipMode) return;

        controlsVisible = false;

        Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        slideOutTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                top_controls.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        top_controls.startAnimation(slideOutTop);

        Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                bottom_controls.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        bottom_controls.startAnimation(slideOutBottom);
    }

    private void setupHideControlsTimer() {
        // A Handler built without a looper binds to the calling thread's looper. This is called
        // from onCreate on the main thread, so hide posts run on the main thread.
        hideControlsHandler = new Handler();
        resetHideControlsTimer();
    }

    /**
     * Drops every pending post on this handler and schedules one hide 3000 ms later. For example,
     * a tap at 0 s hides at 3 s, but another tap at 2 s moves the hide to 5 s. When the post runs,
     * the controls hide only if they are still shown, the player is playing, the checks pass and
     * PIP is off.
     */
    private void resetHideControlsTimer() {
        if (hideControlsHandler != null) {
            hideControlsHandler.removeCallbacksAndMessages(null);
        }

        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlsVisible && exoPlayer != null && exoPlayer.isPlaying() &&
                        isNetworkAllowed() && !performSecurityCheck() && !isInPipMode) {
                    hideControlsWithAnimation();
                }
            }
        }, 3000);
    }

    /**
     * Rebuilds both track lists from the player's current tracks on the UI thread and then
     * refreshes both spinners. Video formats with no known height are skipped, while every audio
     * format is listed. Any exception leaves whatever lists were built so far and only logs.
     */
    private void updateAvailableTracks() {
        if (exoPlayer == null || trackSelector == null || !isNetworkAllowed() || performSecurityCheck()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    availableQualities.clear();
                    availableAudioTracks.clear();

                    Tracks tracks = exoPlayer.getCurrentTracks();
                    if (tracks == null) return;

                    // Running counters across all groups. They number tracks in discovery order,
                    // which is kept in each entry's index field even after the quality list is
                    // sorted.
                    int videoTrackCount = 0;
                    int audioTrackCount = 0;

                    for (int groupIndex = 0; groupIndex < tracks.getGroups().size(); groupIndex++) {
                        Tracks.Group trackGroup = tracks.getGroups().get(groupIndex);

                        if (trackGroup.getType() == C.TRACK_TYPE_VIDEO) {
                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                Format format = trackGroup.getTrackFormat(trackIndex);
                                if (format.height > 0) {
                                    VideoQuality quality = new VideoQuality();
                                    quality.index = videoTrackCount;
                                    quality.groupIndex = groupIndex;
                                    quality.trackIndexInGroup = trackIndex;
                                    quality.width = format.width;
                                    quality.height = format.height;
                                    quality.bitrate = format.bitrate;
                                    quality.codecs = format.codecs;
                                    quality.frameRate = format.frameRate;
                                    availableQualities.add(quality);
                                    videoTrackCount++;
                                }
                            }
                        }

                        if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                Format format = trackGroup.getTrackFormat(trackIndex);
                                AudioTrack track = new AudioTrack();
                                track.index = audioTrackCount;
                                track.groupIndex = groupIndex;
                                track.trackIndexInGroup = trackIndex;
                                track.language = format.language;
                                track.codecs = format.codecs;
                                track.bitrate = format.bitrate;
                                track.name = getAudioTrackName(format);
                                availableAudioTracks.add(track);
                                audioTrackCount++;
                            }
                        }
                    }

                    updateQualitySpinner();
                    updateAudioTrackSpinner();

                    // The label shows the counts only when at least one video quality is known.
                    // Otherwise it shows a still-analysing text, for example for audio-only or
                    // not-yet-parsed streams.
                    if (availableQualities.size() > 0) {
                        segment_info.setText("جودات: " + availableQualities.size() +
                                " | صوت: " + availableAudioTracks.size());
                    } else {
                        segment_info.setText("جاري تحليل الجودات...");
                    }

                } catch (Exception e) {
                    Log.e("PlayerActivity", "Error updating available tracks: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Refills the adapter in place. Sorting availableQualities here also changes the list the
     * spinner listener indexes into, so positions and the list stay aligned only because both use
     * this sorted order.
     */
    private void updateQualitySpinner() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) quality_spinner.getAdapter();
        if (adapter == null) return;

        adapter.clear();
        adapter.add("الجودة: تلقائي");

        Collections.sort(availableQualities, (q1, q2) -> Integer.compare(q2.height, q1.height));

        for (VideoQuality quality : availableQualities) {
            adapter.add(getQualityName(quality));
        }

        // More than one quality shows the spinner and reselects the stored choice. Exactly one
        // hides the spinner and shows its height, such as "720p". None hides both.
        if (availableQualities.size() > 1) {
            quality_spinner.setVisibility(View.VISIBLE);
            quality_info.setVisibility(View.VISIBLE);

            if (currentQualityIndex >= 0 && currentQualityIndex < availableQualities.size()) {
                quality_spinner.setSelection(currentQualityIndex + 1);
            }
        } else if (availableQualities.size() == 1) {
            quality_spinner.setVisibility(View.GONE);
            quality_info.setText(availableQualities.get(0).height + "p");
            quality_info.setVisibility(View.VISIBLE);
        } else {
            quality_spinner.setVisibility(View.GONE);
            quality_info.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A single audio track, or none, leaves nothing to choose, so the spinner is hidden and its
     * adapter stays empty.
     */
    private void updateAudioTrackSpinner() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) audio_track_spinner.getAdapter();
        if (adapter == null) return;

        adapter.clear();

        if (availableAudioTracks.size() > 1) {
            audio_track_spinner.setVisibility(View.VISIBLE);

            for (AudioTrack track : availableAudioTracks) {
                adapter.add(track.name);
            }
        } else {
            audio_track_spinner.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Buckets by height, taking the highest threshold reached. For example, 1088 lines shows as
     * 1080p and 240 lines as "240p". With a known bitrate, 1080 lines at 4500000 bps and 29.97 fps
     * gives "1080p (4.5 Mbps - 30fps)". The frame rate appears only inside the bitrate
     * parentheses.
     */
    private String getQualityName(VideoQuality quality) {
        String baseName;
        if (quality.height >= 2160) baseName = "4K";
        else if (quality.height >= 1440) baseName = "1440p";
        else if (quality.height >= 1080) baseName = "1080p";
        else if (quality.height >= 720) baseName = "720p";
        else if (quality.height >= 480) baseName = "480p";
        else if (quality.height >= 360) baseName = "360p";
        else baseName = quality.height + "p";

        if (quality.bitrate > 0) {
            String bitrateStr = formatBitrate(quality.bitrate);
            baseName += " (" + bitrateStr;

            if (quality.frameRate > 0) {
                baseName += " - " + Math.round(quality.frameRate) + "fps";
            }

            baseName += ")";
        }

        return baseName;
    }

    /**
     * Arabic and English codes map to fixed names, and any other code is shown uppercased, such as
     * "fr" as "FR". A null language keeps the generic name. Format.NO_VALUE is -1, so an unknown
     * bitrate adds no suffix.
     */
    private String getAudioTrackName(Format format) {
        String name = "صوت";

        if (format.language != null) {
            if ("ar".equals(format.language)) {
                name = "عربي";
            } else if ("en".equals(format.language)) {
                name = "إنجليزي";
            } else {
                name = format.language.toUpperCase();
            }
        }

        if (format.bitrate > 0) {
            name += " (" + formatBitrate(format.bitrate) + ")";
        }

        return name;
    }

    /**
     * Uses decimal units. For example, 500 gives "500 bps", 128000 gives "128.0 Kbps" and 1500000
     * gives "1.5 Mbps". String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    private String formatBitrate(int bitrate) {
        if (bitrate <= 0) return "N/A";

        if (bitrate < 1000) {
            return bitrate + " bps";
        } else if (bitrate < 1000000) {
            return String.format("%.1f Kbps", bitrate / 1000.0);
        } else {
            return String.format("%.1f Mbps", bitrate / 1000000.0);
        }
    }

    /**
     * Self-rescheduling loop on the main thread, every 500 ms for live streams and 1000 ms
     * otherwise. It keeps rescheduling even while checks fail, and stops only when cleanupHandlers
     * nulls the handler or handleSecurityBreach removes its callbacks.
     */
    private void startProgressUpdate() {
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null && isNetworkAllowed() && !performSecurityCheck()) {
                    updateProgressBar();
                    updateBufferInfo();
                }

                // isLiveStream is read on every tick, so the interval follows the flag without
                // restarting the loop.
                long updateInterval = isLiveStream ? 500 : 1000;
                if (progressHandler != null) {
                    progressHandler.postDelayed(this, updateInterval);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    private void updateProgressBar() {
        if (exoPlayer == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long currentPosition = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();

                // إظهار وتفعيل شريط التقدم دائماً
                seek_bar.setVisibility(View.VISIBLE);
                // The bar is re-enabled on every tick, and only the live branch with an unknown
                // duration may disable it again.
                seek_bar.setEnabled(true);
                seek_bar.setAlpha(1.0f);

                // A live stream with a known duration, such as a seekable window, shows the time
                // remaining. For example, position 45000 ms of 60000 ms gives progress 75 and
                // "-00:15 / 01:00". With no duration it shows the elapsed time and pins the bar at
                // 100, enabled only if the item is seekable.
                if (isLiveStream) {
                    if (duration > 0 && duration != C.TIME_UNSET) {
                        int progress = (int) ((currentPosition * 100) / duration);
                        seek_bar.setProgress(progress);

                        String remaining = "-" + formatTime(duration - currentPosition);
                        String total = formatTime(duration);
                        time_text.setText(remaining + " / " + total);
                    } else {
                        time_text.setText("مباشر: " + formatTime(currentPosition));
                        seek_bar.setProgress(100);
                        seek_bar.setEnabled(exoPlayer.isCurrentMediaItemSeekable());
                    }
                } else {
                    // On-demand media with an unknown or zero duration leaves the bar and time
                    // label as they were.
                    if (duration > 0) {
                        int progress = (int) ((currentPosition * 100) / duration);
                        seek_bar.setProgress(progress);

                        String current = formatTime(currentPosition);
                        String total = formatTime(duration);
                        time_text.setText(current + " / " + total);
                    }
                }
            }
        });
    }

    private void updateBufferInfo() {
        if (exoPlayer == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage from the player is written to buffer_progress on every tick. The
                // text shows only while playing with less than 100 percent buffered, so a fully
                // buffered or paused item shows no number.
                int bufferPercentage = exoPlayer.getBufferedPercentage();
                buffer_progress.setProgress(bufferPercentage);

                if (bufferPercentage < 100 && exoPlayer.isPlaying()) {
                    buffer_percent.setText(bufferPercentage + "%");
                    buffer_percent.setVisibility(View.VISIBLE);
                } else {
                    buffer_percent.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Integer division drops milliseconds. For example, 3725000 ms is 3725 s, shown as "01:02:05",
     * while 65000 ms is shown as "01:05" because the hours field is omitted when zero.
     */
    private String formatTime(long millis) {
        int seconds = (int) (millis / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        } else {
            return String.format("%02d:%02d", minutes, secs);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlayerActivity", "onResume called");

        // Returning from PIP clears the flag here and restarts a paused player when focus is
        // granted. onPictureInPictureModeChanged may also have cleared the flag and swapped the
        // views back.
        if (isInPipMode) {
            isInPipMode = false;

            // استئناف التشغيل عند العودة
            if (exoPlayer != null && !exoPlayer.isPlaying() && checkSecurityBeforePlayback()) {
                if (requestAudioFocus()) {
                    exoPlayer.play();
                }
            }
        } else {
            // التأكد من عدم وجود نسخة أخرى في وضع PIP
            if (currentPipInstance != null && currentPipInstance != this) {
                // Stops the player of another instance still recorded as in PIP, so two screens do
                // not play at once, and forgets it.
                if (currentPipInstance.exoPlayer != null) {
                    currentPipInstance.exoPlayer.stop();
                }
                currentPipInstance = null;
            }

            // Besides the combined check, VPN and proxy are tested directly here. Any hit shows
            // the dialog and skips the restart below.
            if (!isNetworkAllowed() || performSecurityCheck() || isVPNConnected() || isProxyActive()) {
                showSecurityWarningDialog();
                return;
            }

            requestAudioFocus();

            // استئناف رسوم التحميل والتشغيل
            if (loading_lottie.getVisibility() == View.VISIBLE) {
                loading_lottie.playAnimation();
            }

            // onStop left the player idle, so it is prepared again; prepare does nothing otherwise.
            if (exoPlayer != null && checkSecurityBeforePlayback()) {
                exoPlayer.prepare();
                exoPlayer.play();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PlayerActivity", "onPause called");

        // In PIP the activity is paused but its window is still visible, so playback and the
        // loading animation continue.
        if (!isInPipMode) {
            // إيقاف التشغيل فقط إذا لم نكن في وضع PIP
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                exoPlayer.pause();
            }

            // إيقاف رسوم التحميل
            if (loading_lottie != null) {
                loading_lottie.pauseAnimation();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("PlayerActivity", "onStop called");

        // stop returns the player to idle and frees media resources, and onResume prepares it
        // again. In PIP it keeps playing.
        if (!isInPipMode) {
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("PlayerActivity", "onBackPressed called");

        // In PIP, back finishes the activity, which also ends the small window.
        if (isInPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // إغلاق النشاط عند الرجوع في وضع PIP
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: release audio focus, clear the static PIP reference if it is this
        // instance, release handlers, player, listeners and animations, then stop the service
        // started when PIP was entered.
        super.onDestroy();
        Log.d("PlayerActivity", "onDestroy called - Cleaning up resources");

        // تحرير التركيز الصوتي
        abandonAudioFocus();

        // تنظيف النسخة الحالية
        if (currentPipInstance == this) {
            currentPipInstance = null;
        }

        cleanupResources();
        stopService(new Intent(this, PlayerService.class));
    }

    private void cleanupResources() {
        Log.d("PlayerActivity", "Starting resource cleanup");
        // Handlers go first, so no queued progress, hide or check post runs against the released
        // player.
        cleanupHandlers();
        cleanupExoPlayer();
        cleanupListeners();
        cleanupAnimations();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // System.gc only asks the runtime to collect; it does not guarantee a collection.
        System.gc();
        Log.i("PlayerSecurity", "تم تنظيف جميع موارد المشغل");
    }

    /**
     * Each handler's queue is emptied before the field is nulled. The progress loop also checks
     * for a null handler before rescheduling, so a tick already running stops there.
     */
    private void cleanupHandlers() {
        try {
            if (securityHandler != null) {
                securityHandler.removeCallbacksAndMessages(null);
                securityHandler = null;
            }
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null);
                progressRunnable = null;
                progressHandler = null;
            }
            if (hideControlsHandler != null) {
                hideControlsHandler.removeCallbacksAndMessages(null);
                hideControlsHandler = null;
            }
            Log.d("PlayerActivity", "Handlers cleaned up");
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error cleaning up handlers: " + e.getMessage());
        }
    }

    private void cleanupExoPlayer() {
        try {
            if (exoPlayer != null) {
                // The listener is removed before stop, so the state change to idle does not
                // trigger UI updates on a screen being destroyed.
                if (playerListener != null) {
                    exoPlayer.removeListener(playerListener);
                }
                if (exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                }
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;

                // Both surfaces are detached after release, because either one may hold the player
                // depending on the PIP state.
                if (playerView != null) {
                    playerView.setPlayer(null);
                }

                // تنظيف مشغل PIP أيضاً
                if (pip_player_view != null) {
                    pip_player_view.setPlayer(null);
                }

                Log.d("PlayerActivity", "ExoPlayer cleaned up");
            }
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error cleaning up ExoPlayer: " + e.getMessage());
        }
    }

    /**
     * Drops the seek bar, button and overlay listeners, so their anonymous classes no longer hold
     * the activity through the views.
     */
    private void cleanupListeners() {
        try {
            if (seek_bar != null && seekBarListener != null) {
                seek_bar.setOnSeekBarChangeListener(null);
                seekBarListener = null;
            }
            playerListener = null;
            if (play_pause_button != null) {
                play_pause_button.setOnClickListener(null);
            }
            if (rewind_button != null) {
                rewind_button.setOnClickListener(null);
            }
            if (forward_button != null) {
                forward_button.setOnClickListener(null);
            }
            if (mute_button != null) {
                mute_button.setOnClickListener(null);
            }
            if (fullscreen_button != null) {
                fullscreen_button.setOnClickListener(null);
            }
            if (back_button != null) {
                back_button.setOnClickListener(null);
            }
            if (pip_button != null) {
                pip_button.setOnClickListener(null);
            }
            if (controls_overlay != null) {
                controls_overlay.setOnClickListener(null);
            }
            Log.d("PlayerActivity", "Listeners cleaned up");
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error cleaning up listeners: " + e.getMessage());
        }
    }

    /**
     * Cancels every lottie animation, including the PIP one, so none keeps running after the
     * activity is gone.
     */
    private void cleanupAnimations() {
        try {
            if (loading_lottie != null) {
                loading_lottie.cancelAnimation();
            }
            if (buffering_lottie != null) {
                buffering_lottie.cancelAnimation();
            }
            if (no_internet_lottie != null) {
                no_internet_lottie.cancelAnimation();
            }
            if (pip_loading_lottie != null) {
                pip_loading_lottie.cancelAnimation();
            }
            Log.d("PlayerActivity", "Animations cleaned up");
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error cleaning up animations: " + e.getMessage());
        }
    }

    // Security Methods

    private boolean performSecurityCheck() {
        // Clears the shared list first, so it holds only this call's findings. It returns true
        // when any threat is found. Each call queries system services, probes several files, may
        // start a process in isDeviceRooted and times a loop in the monitor, and it runs on almost
        // every control action and loop tick.
        detectedThreats.clear();

        if (isVPNConnected()) detectedThreats.add("VPN متصل - الرجاء إيقاف VPN للمتابعة");
        if (isProxyActive()) detectedThreats.add("بروكسي نشط - الرجاء إيقاف البروكسي");
        if (hasDangerousRunningProcesses()) detectedThreats.add("تم اكتشاف أدوات اختراق - الرجاء إغلاقها");
        if (isUSBDebuggingEnabled()) detectedThreats.add("تصحيح USB مفعل");
        if (isDebuggerConnected()) detectedThreats.add("أدوات تصحيح متصلة");
        if (isRunningOnEmulator()) detectedThreats.add("تشغيل على محاكي");
        if (isDeviceRooted()) detectedThreats.add("جهاز مخترق (روت)");

        if (securityMonitor != null && securityMonitor.detectSuspiciousActivity()) {
            detectedThreats.add("تم اكتشاف نشاط مشبوه");
        }

        return !detectedThreats.isEmpty();
    }

    /**
     * Only processes at foreground importance or above are inspected, since importance values grow
     * as importance falls. A lowercased process name matching any listed substring counts. A null
     * service or list, or any exception, gives false.
     */
    private boolean hasDangerousRunningProcesses() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;

            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;

            String[] dangerousProcesses = {
                    "frida", "xposed", "burp", "wireshark", "charles", "mitm", "proxyman", "packet",
                    "tcpdump", "sslstrip", "zap", "drozer", "metasploit", "cain", "ettercap", "nmap"
            };

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String processName = process.processName.toLowerCase();

                    for (String dangerous : dangerousProcesses) {
                        if (processName.contains(dangerous)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Android M and above read the active network's transports. Older versions query the VPN
     * network type. Any exception, or no active network, gives false.
     */
    private boolean isVPNConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
                        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                } else {
                    NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                    return vpnInfo != null && vpnInfo.isConnectedOrConnecting();
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean isProxyActive() {
        // Reads only the JVM-wide proxy system properties. A null or empty host means no proxy for
        // that scheme.
        String proxyHost = System.getProperty("http.proxyHost");
        String httpsProxyHost = System.getProperty("https.proxyHost");

        return (proxyHost != null && !proxyHost.isEmpty()) ||
                (httpsProxyHost != null && !httpsProxyHost.isEmpty());
    }

    private boolean isUSBDebuggingEnabled() {
        try {
            // The global ADB setting equal to 1 counts as enabled. A missing setting defaults to
            // 0.
            return Settings.Global.getInt(getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }

    private boolean isRunningOnEmulator() {
        // The first pass compares lowercased build fields by substring.
        String model = Build.MODEL.toLowerCase();
        String product = Build.PRODUCT.toLowerCase();
        String device = Build.DEVICE.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String hardware = Build.HARDWARE.toLowerCase();

        boolean isEmulator = model.contains("sdk") ||
                model.contains("emulator") ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                device.contains("generic") ||
                manufacturer.contains("genymotion") ||
                brand.contains("generic") ||
                hardware.contains("goldfish") ||
                hardware.contains("ranchu") ||
                hardware.contains("vbox86");

        // The second pass runs only when the first found nothing, and compares raw, case-sensitive
        // build values for exact equality.
        if (!isEmulator) {
            try {
                isEmulator = Build.BOARD.equals("unknown") ||
                        Build.BRAND.equals("generic") ||
                        Build.DEVICE.equals("generic") ||
                        Build.HARDWARE.equals("goldfish") ||
                        Build.MANUFACTURER.equals("unknown") ||
                        Build.MODEL.equals("sdk") ||
                        Build.PRODUCT.equals("sdk");
            } catch (Exception e) {
                isEmulator = false;
            }
        }

        return isEmulator;
    }

    private boolean isDeviceRooted() {
        // Any listed path existing counts as rooted.
        String[] rootPaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };

        for (String path : rootPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        // As a last test it tries to start su. If the start succeeds, the binary was found, and
        // the process is destroyed at once. Any exception, such as the binary not being found,
        // gives false.
        try {
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first check runs as soon as the main looper handles the post, then every
     * SECURITY_CHECK_INTERVAL while clean. After a positive check the runnable is not reposted, so
     * handleSecurityBreach is reached once per loop.
     */
    private void startSecurityMonitoring() {
        securityHandler = new Handler(Looper.getMainLooper());
        securityHandler.post(new Runnable() {
            @Override
            public void run() {
                if (performSecurityCheck()) {
                    handleSecurityBreach();
                } else {
                    securityHandler.postDelayed(this, SECURITY_CHECK_INTERVAL);
                }
            }
        });
    }

    /**
     * Stops the player, cancels the progress loop and lists the threats. The latch set inside the
     * posted runnable makes later calls return at once.
     */
    private void handleSecurityBreach() {
        if (securityBreachDetected) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                securityBreachDetected = true;

                if (exoPlayer != null) {
                    exoPlayer.stop();
                    play_pause_icon.setImageResource(R.drawable.play);
                }

                if (progressHandler != null) {
                    progressHandler.removeCallbacksAndMessages(null);
                }

                showSecurityBreachMessage();
                Log.e("PlayerSecurity", "Security breach detected: " + detectedThreats);
            }
        });
    }

    /**
     * Builds the message from detectedThreats, which holds the findings of the check that
     * triggered the breach, since nothing else runs on the main thread before this post.
     */
    private void showSecurityBreachMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                error_message.setVisibility(View.VISIBLE);
                StringBuilder message = new StringBuilder("عذرآ\n\n");
                message.append("تم اكتشاف مشاكل أمنية:\n\n");
                for (String threat : detectedThreats) {
                    message.append("• ").append(threat).append("\n");
                }
                message.append("\nالرجاء إصلاح المشاكل ثم إعادة التشغيل");

                error_message.setText(message.toString());
                error_message.setTextColor(Color.RED);

                loading_lottie.setVisibility(View.GONE);
                loading_lottie.pauseAnimation();
                buffering_indicator.setVisibility(View.GONE);
                showControlsWithAnimation();
            }
        });
    }

    /**
     * Lists the detected threats in the player's error view, so it needs the layout in place.
     */
    private void showSecurityDialog() {
        runOnUiThread(() -> {
            error_message.setVisibility(View.VISIBLE);
            StringBuilder message = new StringBuilder("تنبيه أمني\n\nتم اكتشاف تهديدات أمنية:\n\n");
            for (String threat : detectedThreats) {
                message.append("• ").append(threat).append("\n");
            }
            message.append("\nالرجاء:\n1. إيقاف أي VPN نشط\n2. إيقاف أي بروكسي\n3. إغلاق أدوات الاختراق\n4. إعادة التشغيل\n");

            error_message.setText(message.toString());
            error_message.setTextColor(Color.RED);

            loading_lottie.setVisibility(View.GONE);
            loading_lottie.pauseAnimation();
            buffering_indicator.setVisibility(View.GONE);
        });
    }

    /**
     * Has side effects as well as a result: on failure it pauses playback and shows the warning
     * dialog through handleSecurityViolationSilently, so callers only need to return.
     */
    private boolean checkSecurityBeforePlayback() {
        if (!isNetworkAllowed()) {
            Log.w("PlayerActivity", "Security check failed - network not allowed");
            handleSecurityViolationSilently();
            return false;
        }
        if (performSecurityCheck()) {
            Log.w("PlayerActivity", "Security check failed - threats detected");
            handleSecurityViolationSilently();
            return false;
        }
        return true;
    }

    @Override
    protected void handleSecurityViolationSilently() {
        // Each call posts a new dialog, so several failing checks in a row show several stacked
        // dialogs.
        if (exoPlayer != null && exoPlayer.isPlaying()) exoPlayer.pause();
        runOnUiThread(() -> showSecurityWarningDialog());
    }

    private Map<String, String> createHeaders() {
        // Cookie, Referer and Origin are added only when the extra was present. The fixed headers
        // follow. The map is used as default request properties for every media request, and
        // createLicenseServerItem reuses it for license requests.
        Map<String, String> headers = new HashMap<>();

        if (cookie != null) headers.put("Cookie", cookie);
        if (referer != null) headers.put("Referer", referer);
        if (origin != null) headers.put("Origin", origin);

        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "en-US,en;q=0.9,ar;q=0.8");
        headers.put("Connection", "keep-alive");
        headers.put("Cache-Control", "no-cache");

        return headers;
    }

    /**
     * The dialog cannot be cancelled, and its only button closes it and finishes the activity. It
     * inflates its own layout, so it works before setContentView. The layout's second button and
     * view24 are hidden.
     */
    private void showSecurityWarningDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);

            TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
            TextView dialogMessage = dialogView.findViewById(R.id.dialogMessage);
            TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
            TextView btnDelete = dialogView.findViewById(R.id.btnDelete);

            dialogTitle.setText("هناك خطأ");
            dialogMessage.setText("عذرا حدث خطأ ما الرجاء إعادة تشغيل المشغل او إعادة تشغيل التطبيق");
            btnCancel.setText("إغلاق");
            btnDelete.setVisibility(View.GONE);

            builder.setView(dialogView);
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            btnCancel.setOnClickListener(v -> {
                alertDialog.dismiss();
                finish();
            });

            View view24 = dialogView.findViewById(R.id.view24);
            view24.setVisibility(View.GONE);

            alertDialog.show();
        });
    }

    private MediaItem createMediaItemWithDRM(Uri videoUri) {
        try {
            if (drmKey.startsWith("http://") || drmKey.startsWith("https://")) {
                return createLicenseServerItem(videoUri);
            } else if (drmKey.contains(":") && !drmKey.startsWith("{") && !drmKey.contains("http")) {
                String[] parts = drmKey.split(":");
                if (parts.length == 2) {
                    return handleClearKeyWithDrmSessionManager(videoUri, parts[0].trim(), parts[1].trim());
                }
            } else if (drmKey.startsWith("{")) {
                return createClearKeyFromJson(videoUri);
            }
            return MediaItem.fromUri(videoUri);
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error creating media item with DRM: " + e.getMessage());
            return MediaItem.fromUri(videoUri);
        }
    }

    private MediaItem handleClearKeyWithDrmSessionManager(Uri videoUri, String keyId, String key) {
        try {
            // Whitespace and every non-hex character are stripped, so separators such as dashes in
            // a key id are tolerated.
            String cleanKeyId = keyId.replaceAll("\\s", "").replaceAll("[^0-9a-fA-F]", "");
            String cleanKey = key.replaceAll("\\s", "").replaceAll("[^0-9a-fA-F]", "");

            // Both values must be 32 hex digits, meaning 16 bytes. Any other length skips DRM and
            // plays the URI as is.
            if (cleanKeyId.length() != 32 || cleanKey.length() != 32) {
                return MediaItem.fromUri(videoUri);
            }

            byte[] keyIdBytes = hexStringToByteArray(cleanKeyId);
            byte[] keyBytes = hexStringToByteArray(cleanKey);

            // Builds a ClearKey license in JWK form. Each 16-byte value becomes 22 base64url
            // characters with no padding or line breaks, as that format expects.
            String jsonLicense = String.format("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"%s\",\"k\":\"%s\"}],\"type\":\"temporary\"}",
                    Base64.encodeToString(keyIdBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            // The callback answers every license request with these fixed bytes, so no network
            // request is made for keys.
            LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(
                    jsonLicense.getBytes(StandardCharsets.UTF_8));

            // Clear samples play before keys are loaded, and one session serves the item. The
            // provider below hands this manager to every item the factory builds.
            DrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setPlayClearSamplesWithoutKeys(true)
                    .setMultiSession(false)
                    .build(drmCallback);

            DefaultDataSource.Factory dataSourceFactory = createOptimizedDataSourceFactory();
            if (dataSourceFactory == null) return MediaItem.fromUri(videoUri);

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            mediaSourceFactory.setDrmSessionManagerProvider(new DrmSessionManagerProvider() {
                @Override
                public DrmSessionManager get(MediaItem mediaItem) {
                    return drmSessionManager;
                }
            });

            // Replaces the current player with one using this media source factory. The returned
            // item needs no DRM configuration, because the factory supplies the session manager.
            recreateExoPlayerWithDrm(mediaSourceFactory);

            return MediaItem.fromUri(videoUri);

        } catch (Exception e) {
            Log.e("PlayerActivity", "Error handling clear key DRM: " + e.getMessage());
            return MediaItem.fromUri(videoUri);
        }
    }

    /**
     * Reads the string two hex digits at a time. For example, "0aff" gives the bytes 0x0a and
     * 0xff, the latter stored as -1. An odd length fails on the last substring, and the exception
     * is rethrown to the caller.
     */
    private byte[] hexStringToByteArray(String hexString) {
        try {
            int len = hexString.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
            }
            return data;
        } catch (Exception e) {
            Log.e("PlayerActivity", "Error converting hex string to byte array: " + e.getMessage());
            throw e;
        }
    }

    private MediaItem createLicenseServerItem(Uri videoUri) {
        // The scheme defaults to Widevine, and a license URL containing "clearkey" or "playready",
        // in any case, switches to that scheme.
        UUID drmSchemeUuid = C.WIDEVINE_UUID;

        if (drmKey.toLowerCase().contains("clearkey")) {
            drmSchemeUuid = C.CLEARKEY_UUID;
        } else if (drmKey.toLowerCase().contains("playready")) {
            drmSchemeUuid = C.PLAYREADY_UUID;
        }

        // License requests carry the same cookie, referer and origin headers as media requests,
        // plus a binary content type.
        Map<String, String> licenseHeaders = createHeaders();
        licenseHeaders.put("Content-Type", "application/octet-stream");

        // The key string itself is the license URL. Multi-session is on, and clear content plays
        // before the license arrives.
        MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                .setLicenseUri(drmKey)
                .setLicenseRequestHeaders(licenseHeaders)
                .setMultiSession(true)
                .setPlayClearContentWithoutKey(true)
                .build();

        return new MediaItem.Builder()
                .setUri(videoUri)
                .setDrmConfiguration(drmConfiguration)
                .build();
    }

    /**
     * The JSON key set is the ClearKey license itself. As for a "key-id:key" pair, it is answered
     * locally through a rebuilt player, so the returned item carries no DrmConfiguration. Clear
     * content is not played until keys are available.
     */
    private MediaItem createClearKeyFromJson(Uri videoUri) {
        // The key string's UTF-8 bytes are returned verbatim as the license response, so its JSON
        // must already be in the form the platform ClearKey module accepts.
        LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(drmKey.getBytes(StandardCharsets.UTF_8));

        DrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(true)
                .build(drmCallback);

        DefaultDataSource.Factory dataSourceFactory = createOptimizedDataSourceFactory();
        if (dataSourceFactory == null) return MediaItem.fromUri(videoUri);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // The lambda hands the same session manager to every item the factory builds.
        mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
        recreateExoPlayerWithDrm(mediaSourceFactory);

        return MediaItem.fromUri(videoUri);
    }

    /**
     * Releases the current player and builds a new one around the given media source factory and
     * the shared track selector, then reattaches playerView and the listener. This builder sets no
     * load control, seek increments, end-of-item pause or noisy-audio handling, so those use
     * ExoPlayer defaults.
     */
    private void recreateExoPlayerWithDrm(DefaultMediaSourceFactory mediaSourceFactory) {
        try {
            boolean wasPlaying = exoPlayer != null && exoPlayer.isPlaying();
            long currentPosition = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;

            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            exoPlayer = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build();

            playerView.setPlayer(exoPlayer);
            setupPlayerListeners();

            // During setup the old player has not been prepared yet, so it was not playing and the
            // new player does not start here; setupExoPlayer prepares and starts it.
            if (wasPlaying) {
                exoPlayer.play();
            }

        } catch (Exception e) {
            Log.e("PlayerActivity", "Error recreating ExoPlayer with DRM: " + e.getMessage());
        }
    }

    /**
     * One selectable video format. width and height drive selection in applyVideoQuality, while
     * index keeps the discovery order from before sorting, and groupIndex and trackIndexInGroup
     * record where the format sits in Tracks.
     */
    private static class VideoQuality {
        int index;
        int groupIndex;
        int trackIndexInGroup;
        int width;
        int height;
        int bitrate;
        String codecs;
        float frameRate;
    }

    /**
     * One audio format. language drives selection in applyAudioTrack, and name is the spinner
     * label built by getAudioTrackName.
     */
    private static class AudioTrack {
        int index;
        int groupIndex;
        int trackIndexInGroup;
        String language;
        String codecs;
        int bitrate;
        String name;
    }

    private class SecurityMonitor {
        private Set<String> monitoredProcesses = new HashSet<>();

        public SecurityMonitor() {
            monitoredProcesses.add("frida");
            monitoredProcesses.add("xposed");
            monitoredProcesses.add("burp");
            monitoredProcesses.add("wireshark");
            monitoredProcesses.add("charles");
            monitoredProcesses.add("mitm");
            monitoredProcesses.add("proxyman");
            monitoredProcesses.add("packet");
            monitoredProcesses.add("tcpdump");
            monitoredProcesses.add("sslstrip");
            monitoredProcesses.add("zap");
            monitoredProcesses.add("drozer");
            monitoredProcesses.add("metasploit");
            monitoredProcesses.add("cain");
            monitoredProcesses.add("ettercap");
            monitoredProcesses.add("nmap");
        }

        /**
         * All three checks run on every call with no early exit, and any one of them makes the
         * result true.
         */
        public boolean detectSuspiciousActivity() {
            boolean suspicious = false;
            if (isDebuggerConnected()) suspicious = true;
            if (isSystemModified()) suspicious = true;
            if (isMemoryInjectionAttempted()) suspicious = true;
            return suspicious;
        }

        private boolean isSystemModified() {
            try {
                // A build signed with test keys, or any listed su file, counts as modified. Any
                // exception gives false.
                if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                    return true;
                }

                String[] suspiciousFiles = {
                        "/system/app/Superuser.apk",
                        "/system/xbin/su",
                        "/sbin/su",
                        "/system/bin/su"
                };

                for (String file : suspiciousFiles) {
                    if (new File(file).exists()) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        private boolean isMemoryInjectionAttempted() {
            try {
                // Times 1000 square-root calls with the wall clock and reports true when they take
                // more than 100 ms. Any exception gives false.
                long startTime = System.currentTimeMillis();
                for (int i = 0; i < 1000; i++) {
                    Math.sqrt(i);
                }
                return (System.currentTimeMillis() - startTime) > 100;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
