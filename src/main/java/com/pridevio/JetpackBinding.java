/*
 * Gives typed access to the views of the jetpack layout, which holds a view container and a bottom
 * bar of four buttons, each with an icon. `inflate` builds the layout, optionally attaches it to a
 * parent, and passes the root to `bind`. `bind` looks up each required view by id under the root's
 * children and builds the binding only when all eleven are found. Otherwise it throws.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class JetpackBinding {
/**
 * `bind` casts the bound view to `LinearLayout`, so the layout's root must be one. `getRoot`
 * returns this view.
 */
public final @NonNull LinearLayout rootView;
    
        public final @NonNull LinearLayout containerView;
    
        public final @NonNull LinearLayout nav;
    
        public final @NonNull LinearLayout bottomBar;
    
        public final @NonNull LinearLayout homeBotton;
    
        public final @NonNull ImageView home;
    
        public final @NonNull LinearLayout matchBotton;
    
        public final @NonNull ImageView match;
    
        public final @NonNull LinearLayout chanlBotton;
    
        public final @NonNull ImageView chanl;
    
        public final @NonNull LinearLayout settingsBotton;
    
        public final @NonNull ImageView settings;
    
  private JetpackBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout containerView,
      @NonNull LinearLayout nav, @NonNull LinearLayout bottomBar, @NonNull LinearLayout homeBotton,
      @NonNull ImageView home, @NonNull LinearLayout matchBotton, @NonNull ImageView match,
      @NonNull LinearLayout chanlBotton, @NonNull ImageView chanl,
      @NonNull LinearLayout settingsBotton, @NonNull ImageView settings) {
    this.rootView = rootView;
    this.containerView = containerView;
    this.nav = nav;
    this.bottomBar = bottomBar;
    this.homeBotton = homeBotton;
    this.home = home;
    this.matchBotton = matchBotton;
    this.match = match;
    this.chanlBotton = chanlBotton;
    this.chanl = chanl;
    this.settingsBotton = settingsBotton;
    this.settings = settings;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JetpackBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root gets no parent-generated layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JetpackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false during inflation. Attaching happens by hand below, and only when
    // asked, which then requires `parent` to be non-null.
    View root = inflater.inflate(R.layout.jetpack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding follows attachment, so a missing view throws after the root has already been added
    // to the parent.
    return bind(root);
  }

  @NonNull
  public static JetpackBinding bind(@NonNull View rootView) {
    // `id` records the lookup in progress. Any `break missingId` jumps past the return to the
    // throw.
    int id;
    // Lookups go in field order, and the first missing view stops the rest. For example, a missing
    // `nav` means `bottom_bar` is never searched.
    missingId: {
      id = R.id.container_view;
      LinearLayout containerView = findChildViewById(rootView, id);
      if (containerView == null) {
        break missingId;
      }

      id = R.id.nav;
      LinearLayout nav = findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      LinearLayout bottomBar = findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.homeBotton;
      LinearLayout homeBotton = findChildViewById(rootView, id);
      if (homeBotton == null) {
        break missingId;
      }

      id = R.id.home;
      ImageView home = findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.matchBotton;
      LinearLayout matchBotton = findChildViewById(rootView, id);
      if (matchBotton == null) {
        break missingId;
      }

      id = R.id.match;
      ImageView match = findChildViewById(rootView, id);
      if (match == null) {
        break missingId;
      }

      id = R.id.chanlBotton;
      LinearLayout chanlBotton = findChildViewById(rootView, id);
      if (chanlBotton == null) {
        break missingId;
      }

      id = R.id.chanl;
      ImageView chanl = findChildViewById(rootView, id);
      if (chanl == null) {
        break missingId;
      }

      id = R.id.settingsBotton;
      LinearLayout settingsBotton = findChildViewById(rootView, id);
      if (settingsBotton == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageView settings = findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The cast throws `ClassCastException` if the root is not a `LinearLayout`, even when every
      // child view was found.
      return new JetpackBinding((LinearLayout) rootView, containerView, nav, bottomBar, homeBotton,
          home, matchBotton, match, chanlBotton, chanl, settingsBotton, settings);
    }
    // This is reached only when some required view was not found.
    throw new IllegalStateException("Required views are missing");
  }

  // Searches only the direct children's subtrees, not the root view itself
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // A root with no children makes every lookup null, so `bind` fails on `container_view`.
    if (rootView instanceof ViewGroup) {
      ViewGroup rootViewGroup = (ViewGroup) rootView;
      // Each child's subtree is searched in index order, and the first match is returned. If two
      // children share an id, the lower index wins.
      for (int index = 0; index < rootViewGroup.getChildCount(); index++) {
        View view = rootViewGroup.getChildAt(index).findViewById(id);
        if (view != null) {
          // This is an unchecked cast. A view of the wrong type fails where the result is assigned
          // in `bind`.
          return (T) view;
        }
      }
      return null;
    }
    return null;
  }
}
