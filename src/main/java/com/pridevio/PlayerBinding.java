/*
 * Holds typed references to the root of the player layout and 54 views inside it, obtained by
 * inflating that layout or by binding an already inflated root. Both inflate overloads end in
 * bind. bind casts the root to LinearLayout, finds the 54 views by id through a search over the
 * root's children, and throws IllegalStateException as soon as one is absent. Every field is
 * public and final and set once by the private constructor, so callers can use the views but
 * cannot swap them for other instances.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

import com.airbnb.lottie.LottieAnimationView;

public final class PlayerBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout linear3;

  @NonNull
  public final RelativeLayout relativelayout4;

  /**
   * Separate from pipPlayerView below. bind requires both ids in the tree, so the layout must
   * always carry two PlayerView instances.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * Bound from R.id.buffer_progress. Snake-case ids map to camelCase field names, while ids such
   * as playerView or titleTextView already match their field, so renaming an id in the layout must
   * be mirrored in its lookup in bind.
   */
  @NonNull
  public final ProgressBar bufferProgress;

  @NonNull
  public final TextView bufferPercent;

  @NonNull
  public final ImageView imageview27;

  @NonNull
  public final LinearLayout linear7;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView pingText;

  /**
   * Declared as RelativeLayout, like relativelayout4 and relativelayout2. The field's type must
   * match the class the layout declares under this id, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final RelativeLayout controlsOverlay;

  @NonNull
  public final LinearLayout topControls;

  @NonNull
  public final LinearLayout backButton;

  @NonNull
  public final ImageView imageview4;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final LinearLayout linear14;

  @NonNull
  public final TextView qualityInfo;

  @NonNull
  public final TextView segmentInfo;

  @NonNull
  public final TextView titleTextView;

  /**
   * Both Spinner fields are only bound here. No adapter or selection is set, so code using the
   * binding has to supply them.
   */
  @NonNull
  public final Spinner audioTrackSpinner;

  @NonNull
  public final LinearLayout bottomControls;

  @NonNull
  public final LinearLayout linear8;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final LinearLayout linear9;

  @NonNull
  public final LinearLayout linear10;

  @NonNull
  public final LinearLayout linear11;

  @NonNull
  public final LinearLayout playPauseButton;

  @NonNull
  public final ImageView playPauseIcon;

  @NonNull
  public final LinearLayout rewindButton;

  @NonNull
  public final ImageView imageview5;

  @NonNull
  public final LinearLayout forwardButton;

  @NonNull
  public final ImageView imageview6;

  @NonNull
  public final LinearLayout muteButton;

  @NonNull
  public final ImageView muteIcon;

  @NonNull
  public final LinearLayout linear12;

  @NonNull
  public final LinearLayout orientationButton;

  @NonNull
  public final Spinner qualitySpinner;

  @NonNull
  public final LinearLayout pipButton;

  @NonNull
  public final ImageView pipIcon;

  @NonNull
  public final LinearLayout fullscreenButton;

  @NonNull
  public final ImageView fullscreenIcon;

  /**
   * LottieAnimationView comes from the Lottie library. It goes through the same lookup and
   * unchecked cast, so the layout must declare that class under this id.
   */
  @NonNull
  public final LottieAnimationView loadingLottie;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout bufferingIndicator;

  @NonNull
  public final LottieAnimationView bufferingLottie;

  @NonNull
  public final TextView bufferingText;

  @NonNull
  public final LinearLayout noInternetContainer;

  @NonNull
  public final LottieAnimationView noInternetLottie;

  @NonNull
  public final TextView textview14;

  @NonNull
  public final LinearLayout pipContainer;

  @NonNull
  public final RelativeLayout relativelayout2;

  @NonNull
  public final PlayerView pipPlayerView;

  @NonNull
  public final LottieAnimationView pipLoadingLottie;

  @NonNull
  public final TextView pipErrorMessage;

  /**
   * Parameters are positional, and many share a type. Swapping two LinearLayout or TextView
   * arguments in the call from bind would still compile and silently bind the wrong views, so that
   * call must follow this order exactly.
   */
  private PlayerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout linear3,
      @NonNull RelativeLayout relativelayout4, @NonNull PlayerView playerView,
      @NonNull ProgressBar bufferProgress, @NonNull TextView bufferPercent,
      @NonNull ImageView imageview27, @NonNull LinearLayout linear7,
      @NonNull TextView connectionStatus, @NonNull TextView pingText,
      @NonNull RelativeLayout controlsOverlay, @NonNull LinearLayout topControls,
      @NonNull LinearLayout backButton, @NonNull ImageView imageview4, @NonNull TextView channelName,
      @NonNull LinearLayout linear14, @NonNull TextView qualityInfo, @NonNull TextView segmentInfo,
      @NonNull TextView titleTextView, @NonNull Spinner audioTrackSpinner,
      @NonNull LinearLayout bottomControls, @NonNull LinearLayout linear8,
      @NonNull SeekBar seekBar, @NonNull TextView timeText, @NonNull LinearLayout linear9,
      @NonNull LinearLayout linear10, @NonNull LinearLayout linear11,
      @NonNull LinearLayout playPauseButton, @NonNull ImageView playPauseIcon,
      @NonNull LinearLayout rewindButton, @NonNull ImageView imageview5,
      @NonNull LinearLayout forwardButton, @NonNull ImageView imageview6,
      @NonNull LinearLayout muteButton, @NonNull ImageView muteIcon,
      @NonNull LinearLayout linear12, @NonNull LinearLayout orientationButton,
      @NonNull Spinner qualitySpinner, @NonNull LinearLayout pipButton,
      @NonNull ImageView pipIcon, @NonNull LinearLayout fullscreenButton,
      @NonNull ImageView fullscreenIcon, @NonNull LottieAnimationView loadingLottie,
      @NonNull TextView errorMessage, @NonNull LinearLayout bufferingIndicator,
      @NonNull LottieAnimationView bufferingLottie, @NonNull TextView bufferingText,
      @NonNull LinearLayout noInternetContainer, @NonNull LottieAnimationView noInternetLottie,
      @NonNull TextView textview14, @NonNull LinearLayout pipContainer,
      @NonNull RelativeLayout relativelayout2, @NonNull PlayerView pipPlayerView,
      @NonNull LottieAnimationView pipLoadingLottie, @NonNull TextView pipErrorMessage) {
    // Plain reference copies: the binding does not inflate, reparent or configure any view, so all
    // view state stays in the views themselves.
    this.rootView = rootView;
    this.linear3 = linear3;
    this.relativelayout4 = relativelayout4;
    this.playerView = playerView;
    this.bufferProgress = bufferProgress;
    this.bufferPercent = bufferPercent;
    this.imageview27 = imageview27;
    this.linear7 = linear7;
    this.connectionStatus = connectionStatus;
    this.pingText = pingText;
    this.controlsOverlay = controlsOverlay;
    this.topControls = topControls;
    this.backButton = backButton;
    this.imageview4 = imageview4;
    this.channelName = channelName;
    this.linear14 = linear14;
    this.qualityInfo = qualityInfo;
    this.segmentInfo = segmentInfo;
    this.titleTextView = titleTextView;
    this.audioTrackSpinner = audioTrackSpinner;
    this.bottomControls = bottomControls;
    this.linear8 = linear8;
    this.seekBar = seekBar;
    this.timeText = timeText;
    this.linear9 = linear9;
    this.linear10 = linear10;
    this.linear11 = linear11;
    this.playPauseButton = playPauseButton;
    this.playPauseIcon = playPauseIcon;
    this.rewindButton = rewindButton;
    this.imageview5 = imageview5;
    this.forwardButton = forwardButton;
    this.imageview6 = imageview6;
    this.muteButton = muteButton;
    this.muteIcon = muteIcon;
    this.linear12 = linear12;
    this.orientationButton = orientationButton;
    this.qualitySpinner = qualitySpinner;
    this.pipButton = pipButton;
    this.pipIcon = pipIcon;
    this.fullscreenButton = fullscreenButton;
    this.fullscreenIcon = fullscreenIcon;
    this.loadingLottie = loadingLottie;
    this.errorMessage = errorMessage;
    this.bufferingIndicator = bufferingIndicator;
    this.bufferingLottie = bufferingLottie;
    this.bufferingText = bufferingText;
    this.noInternetContainer = noInternetContainer;
    this.noInternetLottie = noInternetLottie;
    this.textview14 = textview14;
    this.pipContainer = pipContainer;
    this.relativelayout2 = relativelayout2;
    this.pipPlayerView = pipPlayerView;
    this.pipLoadingLottie = pipLoadingLottie;
    this.pipErrorMessage = pipErrorMessage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when parent is given, so the inflater only uses parent to build
    // layout params; attaching, if asked, happens next.
    View root = inflater.inflate(R.layout.player, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true. The single-argument
      // overload passes null and false, so it never reaches this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // A root of any other class throws ClassCastException here, before any id is looked up.
    LinearLayout root = (LinearLayout) rootView;
    // Every null check below breaks out of this labelled block, skipping all later lookups and the
    // constructor, so control falls straight to the throw after the block.
    missingView: {
      // Each call starts a fresh search over the root's children, so one bind performs 54 separate
      // subtree scans. Binding a tree once and reusing the object avoids repeating that work.
      LinearLayout linear3 = findChildViewById(rootView, R.id.linear3);
      if (linear3 == null) {
        break missingView;
      }

      RelativeLayout relativelayout4 = findChildViewById(rootView, R.id.relativelayout4);
      if (relativelayout4 == null) {
        break missingView;
      }

      // The declared type on the left fixes the cast. If the view under this id is some other
      // class, ClassCastException is raised at this assignment rather than a null result leading
      // to the throw.
      PlayerView playerView = findChildViewById(rootView, R.id.playerView);
      if (playerView == null) {
        break missingView;
      }

      ProgressBar bufferProgress = findChildViewById(rootView, R.id.buffer_progress);
      if (bufferProgress == null) {
        break missingView;
      }

      TextView bufferPercent = findChildViewById(rootView, R.id.buffer_percent);
      if (bufferPercent == null) {
        break missingView;
      }

      ImageView imageview27 = findChildViewById(rootView, R.id.imageview27);
      if (imageview27 == null) {
        break missingView;
      }

      LinearLayout linear7 = findChildViewById(rootView, R.id.linear7);
      if (linear7 == null) {
        break missingView;
      }

      TextView connectionStatus = findChildViewById(rootView, R.id.connection_status);
      if (connectionStatus == null) {
        break missingView;
      }

      TextView pingText = findChildViewById(rootView, R.id.ping_text);
      if (pingText == null) {
        break missingView;
      }

      RelativeLayout controlsOverlay = findChildViewById(rootView, R.id.controls_overlay);
      if (controlsOverlay == null) {
        break missingView;
      }

      LinearLayout topControls = findChildViewById(rootView, R.id.top_controls);
      if (topControls == null) {
        break missingView;
      }

      LinearLayout backButton = findChildViewById(rootView, R.id.back_button);
      if (backButton == null) {
        break missingView;
      }

      ImageView imageview4 = findChildViewById(rootView, R.id.imageview4);
      if (imageview4 == null) {
        break missingView;
      }

      TextView channelName = findChildViewById(rootView, R.id.channel_name);
      if (channelName == null) {
        break missingView;
      }

      LinearLayout linear14 = findChildViewById(rootView, R.id.linear14);
      if (linear14 == null) {
        break missingView;
      }

      TextView qualityInfo = findChildViewById(rootView, R.id.quality_info);
      if (qualityInfo == null) {
        break missingView;
      }

      TextView segmentInfo = findChildViewById(rootView, R.id.segment_info);
      if (segmentInfo == null) {
        break missingView;
      }

      // Found by id rather than by position, so moving this view elsewhere in the layout keeps the
      // binding working as long as it stays inside one of the root's children.
      TextView titleTextView = findChildViewById(rootView, R.id.titleTextView);
      if (titleTextView == null) {
        break missingView;
      }

      Spinner audioTrackSpinner = findChildViewById(rootView, R.id.audio_track_spinner);
      if (audioTrackSpinner == null) {
        break missingView;
      }

      LinearLayout bottomControls = findChildViewById(rootView, R.id.bottom_controls);
      if (bottomControls == null) {
        break missingView;
      }

      LinearLayout linear8 = findChildViewById(rootView, R.id.linear8);
      if (linear8 == null) {
        break missingView;
      }

      // Found like any other view. bind sets no range, progress or listener, so the SeekBar starts
      // in whatever state the layout declares.
      SeekBar seekBar = findChildViewById(rootView, R.id.seek_bar);
      if (seekBar == null) {
        break missingView;
      }

      TextView timeText = findChildViewById(rootView, R.id.time_text);
      if (timeText == null) {
        break missingView;
      }

      LinearLayout linear9 = findChildViewById(rootView, R.id.linear9);
      if (linear9 == null) {
        break missingView;
      }

      LinearLayout linear10 = findChildViewById(rootView, R.id.linear10);
      if (linear10 == null) {
        break missingView;
      }

      LinearLayout linear11 = findChildViewById(rootView, R.id.linear11);
      if (linear11 == null) {
        break missingView;
      }

      LinearLayout playPauseButton = findChildViewById(rootView, R.id.play_pause_button);
      if (playPauseButton == null) {
        break missingView;
      }

      ImageView playPauseIcon = findChildViewById(rootView, R.id.play_pause_icon);
      if (playPauseIcon == null) {
        break missingView;
      }

      LinearLayout rewindButton = findChildViewById(rootView, R.id.rewind_button);
      if (rewindButton == null) {
        break missingView;
      }

      ImageView imageview5 = findChildViewById(rootView, R.id.imageview5);
      if (imageview5 == null) {
        break missingView;
      }

      LinearLayout forwardButton = findChildViewById(rootView, R.id.forward_button);
      if (forwardButton == null) {
        break missingView;
      }

      ImageView imageview6 = findChildViewById(rootView, R.id.imageview6);
      if (imageview6 == null) {
        break missingView;
      }

      LinearLayout muteButton = findChildViewById(rootView, R.id.mute_button);
      if (muteButton == null) {
        break missingView;
      }

      ImageView muteIcon = findChildViewById(rootView, R.id.mute_icon);
      if (muteIcon == null) {
        break missingView;
      }

      LinearLayout linear12 = findChildViewById(rootView, R.id.linear12);
      if (linear12 == null) {
        break missingView;
      }

      LinearLayout orientationButton = findChildViewById(rootView, R.id.orientation_button);
      if (orientationButton == null) {
        break missingView;
      }

      Spinner qualitySpinner = findChildViewById(rootView, R.id.quality_spinner);
      if (qualitySpinner == null) {
        break missingView;
      }

      LinearLayout pipButton = findChildViewById(rootView, R.id.pip_button);
      if (pipButton == null) {
        break missingView;
      }

      ImageView pipIcon = findChildViewById(rootView, R.id.pip_icon);
      if (pipIcon == null) {
        break missingView;
      }

      LinearLayout fullscreenButton = findChildViewById(rootView, R.id.fullscreen_button);
      if (fullscreenButton == null) {
        break missingView;
      }

      ImageView fullscreenIcon = findChildViewById(rootView, R.id.fullscreen_icon);
      if (fullscreenIcon == null) {
        break missingView;
      }

      LottieAnimationView loadingLottie = findChildViewById(rootView, R.id.loading_lottie);
      if (loadingLottie == null) {
        break missingView;
      }

      TextView errorMessage = findChildViewById(rootView, R.id.error_message);
      if (errorMessage == null) {
        break missingView;
      }

      // Presence in the tree is all bind checks, not visibility, so views hidden at run time are
      // still required.
      LinearLayout bufferingIndicator = findChildViewById(rootView, R.id.buffering_indicator);
      if (bufferingIndicator == null) {
        break missingView;
      }

      LottieAnimationView bufferingLottie = findChildViewById(rootView, R.id.buffering_lottie);
      if (bufferingLottie == null) {
        break missingView;
      }

      TextView bufferingText = findChildViewById(rootView, R.id.buffering_text);
      if (bufferingText == null) {
        break missingView;
      }

      LinearLayout noInternetContainer = findChildViewById(rootView, R.id.no_internet_container);
      if (noInternetContainer == null) {
        break missingView;
      }

      LottieAnimationView noInternetLottie = findChildViewById(rootView, R.id.no_internet_lottie);
      if (noInternetLottie == null) {
        break missingView;
      }

      TextView textview14 = findChildViewById(rootView, R.id.textview14);
      if (textview14 == null) {
        break missingView;
      }

      // Lookups continue in field order. A layout variant without the pip_ ids fails the whole
      // bind even if every earlier view was found.
      LinearLayout pipContainer = findChildViewById(rootView, R.id.pip_container);
      if (pipContainer == null) {
        break missingView;
      }

      RelativeLayout relativelayout2 = findChildViewById(rootView, R.id.relativelayout2);
      if (relativelayout2 == null) {
        break missingView;
      }

      PlayerView pipPlayerView = findChildViewById(rootView, R.id.pip_player_view);
      if (pipPlayerView == null) {
        break missingView;
      }

      LottieAnimationView pipLoadingLottie = findChildViewById(rootView, R.id.pip_loading_lottie);
      if (pipLoadingLottie == null) {
        break missingView;
      }

      TextView pipErrorMessage = findChildViewById(rootView, R.id.pip_error_message);
      if (pipErrorMessage == null) {
        break missingView;
      }

      // Reached only when all 54 lookups returned non-null views; the arguments match the
      // constructor's parameter list one for one.
      return new PlayerBinding(root, linear3, relativelayout4, playerView,
          bufferProgress, bufferPercent, imageview27, linear7, connectionStatus, pingText,
          controlsOverlay, topControls, backButton, imageview4, channelName, linear14, qualityInfo,
          segmentInfo, titleTextView, audioTrackSpinner, bottomControls, linear8, seekBar, timeText,
          linear9, linear10, linear11, playPauseButton, playPauseIcon, rewindButton, imageview5,
          forwardButton, imageview6, muteButton, muteIcon, linear12, orientationButton,
          qualitySpinner, pipButton, pipIcon, fullscreenButton, fullscreenIcon, loadingLottie,
          errorMessage, bufferingIndicator, bufferingLottie, bufferingText, noInternetContainer,
          noInternetLottie, textview14, pipContainer, relativelayout2, pipPlayerView,
          pipLoadingLottie, pipErrorMessage);
    }
    // The message names no id, so finding the missing view means checking the layout against the
    // ids looked up above.
    throw new IllegalStateException("Required views are missing");
  }

  // Searches the root's children only, not the root view itself.
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // For a root that is not a ViewGroup every id resolves to null. bind casts to LinearLayout
    // first, so from bind this test always passes.
    if (rootView instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) rootView;
      for (int index = 0; index < group.getChildCount(); index++) {
        // Children are tried in index order, and findViewById searches each child's own subtree.
        // If an id repeats, the match under the lowest-index child wins, and an id on the root
        // itself is never matched.
        View found = group.getChildAt(index).findViewById(id);
        if (found != null) {
          // The cast is unchecked because T is erased at run time; the real type check happens
          // where bind assigns the result.
          return (T) found;
        }
      }
      // Null means no child subtree holds the id, including when the root has no children at all.
      return null;
    }
    return null;
  }
}
