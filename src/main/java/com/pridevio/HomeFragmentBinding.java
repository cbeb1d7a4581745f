/*
 * Gives typed access to the views of the home_fragment layout. `inflate` builds the layout,
 * optionally adds it to a parent, and hands the root to `bind`. `bind` finds every required view
 * by id beneath the root's children and builds the binding only if all of them are found. If even
 * one view is absent, `bind` throws, so a binding never holds a partial set of views.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Instances come only from `bind`, after every lookup has succeeded, so each final field is set
 * once and is non-null for the binding's lifetime.
 */
public final class HomeFragmentBinding {
/**
 * This is the layout's top-level view, returned by `getRoot`. `bind` casts the view it receives to
 * `LinearLayout`, so the layout's root must be one.
 */
public final @NonNull LinearLayout rootView;
    
        public final @NonNull NestedScrollView container;
    
        public final @NonNull LinearLayout linear45;
    
        public final @NonNull ImageView imageview2;
    
        public final @NonNull LinearLayout containerLive;
    
        public final @NonNull LinearLayout barLive;
    
        public final @NonNull TextView liveMatchesTitle;
    
        public final @NonNull Space space47;
    
        public final @NonNull LinearLayout liveMatchesTab;
    
        public final @NonNull TextView l;
    
        public final @NonNull RecyclerView recyclerViewLiveMatches;
    
        public final @NonNull LinearLayout containerChannel;
    
        public final @NonNull LinearLayout a;
    
        public final @NonNull TextView featuredChannelsTitle;
    
        public final @NonNull Space space48;
    
        public final @NonNull LinearLayout channelMatchesTab;
    
        public final @NonNull TextView viewAllText;
    
        public final @NonNull RecyclerView recyclerViewChannel;
    
        public final @NonNull LinearLayout containerThisWeek;
    
        public final @NonNull LinearLayout barThisWeek;
    
        public final @NonNull TextView newsTitle;
    
        public final @NonNull Space space49;
    
        public final @NonNull LinearLayout linear36;
    
        public final @NonNull TextView viewAllNews;
    
        public final @NonNull RecyclerView recyclerViewThisNews;
    
        public final @NonNull TextView noNewsText;
    
  /**
   * The constructor is private so that `bind` is the only path that creates a binding, and it runs
   * only once all 26 views exist.
   */
  private HomeFragmentBinding(@NonNull LinearLayout rootView, @NonNull NestedScrollView container,
      @NonNull LinearLayout linear45, @NonNull ImageView imageview2,
      @NonNull LinearLayout containerLive, @NonNull LinearLayout barLive,
      @NonNull TextView liveMatchesTitle, @NonNull Space space47,
      @NonNull LinearLayout liveMatchesTab, @NonNull TextView l,
      @NonNull RecyclerView recyclerViewLiveMatches, @NonNull LinearLayout containerChannel,
      @NonNull LinearLayout a, @NonNull TextView featuredChannelsTitle, @NonNull Space space48,
      @NonNull LinearLayout channelMatchesTab, @NonNull TextView viewAllText,
      @NonNull RecyclerView recyclerViewChannel, @NonNull LinearLayout containerThisWeek,
      @NonNull LinearLayout barThisWeek, @NonNull TextView newsTitle, @NonNull Space space49,
      @NonNull LinearLayout linear36, @NonNull TextView viewAllNews,
      @NonNull RecyclerView recyclerViewThisNews, @NonNull TextView noNewsText) {
    this.rootView = rootView;
    this.container = container;
    this.linear45 = linear45;
    this.imageview2 = imageview2;
    this.containerLive = containerLive;
    this.barLive = barLive;
    this.liveMatchesTitle = liveMatchesTitle;
    this.space47 = space47;
    this.liveMatchesTab = liveMatchesTab;
    this.l = l;
    this.recyclerViewLiveMatches = recyclerViewLiveMatches;
    this.containerChannel = containerChannel;
    this.a = a;
    this.featuredChannelsTitle = featuredChannelsTitle;
    this.space48 = space48;
    this.channelMatchesTab = channelMatchesTab;
    this.viewAllText = viewAllText;
    this.recyclerViewChannel = recyclerViewChannel;
    this.containerThisWeek = containerThisWeek;
    this.barThisWeek = barThisWeek;
    this.newsTitle = newsTitle;
    this.space49 = space49;
    this.linear36 = linear36;
    this.viewAllNews = viewAllNews;
    this.recyclerViewThisNews = recyclerViewThisNews;
    this.noNewsText = noNewsText;
  }

  /**
   * This returns the view that was passed to `bind`, which is what a caller adds to the screen or
   * returns as the fragment's view.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the inflated root is attached to nothing and gets no layout params
   * generated from a parent.
   */
  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. When `attachToParent` is true, the root is added separately
    // on the next lines, so the parent is still used to generate layout params. Passing true
    // requires a non-null parent, because `addView` is called on it.
    View root = inflater.inflate(R.layout.home_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // `bind` runs after any attachment, so a missing view throws even though the root is already
    // in the parent.
    return bind(root);
  }

  @NonNull
  public static HomeFragmentBinding bind(@NonNull View rootView) {
    // `id` tracks which lookup is in progress. The labeled block `missingId` lets any failed
    // lookup skip straight to the throw below without nesting 25 ifs.
    int id;
    // Views are checked in field order, and the first one that is absent ends the search. For
    // example, if `container` is found but `linear45` is not, none of the later ids are looked up.
    missingId: {
      id = R.id.container;
      NestedScrollView container = findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.linear45;
      LinearLayout linear45 = findChildViewById(rootView, id);
      if (linear45 == null) {
        break missingId;
      }

      id = R.id.imageview2;
      ImageView imageview2 = findChildViewById(rootView, id);
      if (imageview2 == null) {
        break missingId;
      }

      id = R.id.containerLive;
      LinearLayout containerLive = findChildViewById(rootView, id);
      if (containerLive == null) {
        break missingId;
      }

      id = R.id.bar_live;
      LinearLayout barLive = findChildViewById(rootView, id);
      if (barLive == null) {
        break missingId;
      }

      id = R.id.live_matches_title;
      TextView liveMatchesTitle = findChildViewById(rootView, id);
      if (liveMatchesTitle == null) {
        break missingId;
      }

      id = R.id.space47;
      Space space47 = findChildViewById(rootView, id);
      if (space47 == null) {
        break missingId;
      }

      id = R.id.live_matches_tab;
      LinearLayout liveMatchesTab = findChildViewById(rootView, id);
      if (liveMatchesTab == null) {
        break missingId;
      }

      id = R.id.l;
      TextView l = findChildViewById(rootView, id);
      if (l == null) {
        break missingId;
      }

      id = R.id.recycler_view_live_matches;
      RecyclerView recyclerViewLiveMatches = findChildViewById(rootView, id);
      if (recyclerViewLiveMatches == null) {
        break missingId;
      }

      id = R.id.container_channel;
      LinearLayout containerChannel = findChildViewById(rootView, id);
      if (containerChannel == null) {
        break missingId;
      }

      id = R.id.a;
      LinearLayout a = findChildViewById(rootView, id);
      if (a == null) {
        break missingId;
      }

      id = R.id.featured_channels_title;
      TextView featuredChannelsTitle = findChildViewById(rootView, id);
      if (featuredChannelsTitle == null) {
        break missingId;
      }

      id = R.id.space48;
      Space space48 = findChildViewById(rootView, id);
      if (space48 == null) {
        break missingId;
      }

      id = R.id.channel_matches_tab;
      LinearLayout channelMatchesTab = findChildViewById(rootView, id);
      if (channelMatchesTab == null) {
        break missingId;
      }

      id = R.id.view_all_text;
      TextView viewAllText = findChildViewById(rootView, id);
      if (viewAllText == null) {
        break missingId;
      }

      id = R.id.recycler_view_channel;
      RecyclerView recyclerViewChannel = findChildViewById(rootView, id);
      if (recyclerViewChannel == null) {
        break missingId;
      }

      id = R.id.container_this_week;
      LinearLayout containerThisWeek = findChildViewById(rootView, id);
      if (containerThisWeek == null) {
        break missingId;
      }

      id = R.id.bar_this_week;
      LinearLayout barThisWeek = findChildViewById(rootView, id);
      if (barThisWeek == null) {
        break missingId;
      }

      id = R.id.news_title;
      TextView newsTitle = findChildViewById(rootView, id);
      if (newsTitle == null) {
        break missingId;
      }

      id = R.id.space49;
      Space space49 = findChildViewById(rootView, id);
      if (space49 == null) {
        break missingId;
      }

      id = R.id.linear36;
      LinearLayout linear36 = findChildViewById(rootView, id);
      if (linear36 == null) {
        break missingId;
      }

      id = R.id.view_all_news;
      TextView viewAllNews = findChildViewById(rootView, id);
      if (viewAllNews == null) {
        break missingId;
      }

      id = R.id.recycler_view_this_news;
      RecyclerView recyclerViewThisNews = findChildViewById(rootView, id);
      if (recyclerViewThisNews == null) {
        break missingId;
      }

      id = R.id.no_news_text;
      TextView noNewsText = findChildViewById(rootView, id);
      if (noNewsText == null) {
        break missingId;
      }

      // This cast fails with `ClassCastException` if the bound view is not a `LinearLayout`, even
      // when all the children were found.
      return new HomeFragmentBinding((LinearLayout) rootView, container, linear45, imageview2,
          containerLive, barLive, liveMatchesTitle, space47, liveMatchesTab, l,
          recyclerViewLiveMatches, containerChannel, a, featuredChannelsTitle, space48,
          channelMatchesTab, viewAllText, recyclerViewChannel, containerThisWeek, barThisWeek,
          newsTitle, space49, linear36, viewAllNews, recyclerViewThisNews, noNewsText);
    }
    // This is reached only through a `break missingId`, meaning at least one required view was not
    // found.
    throw new IllegalStateException("Required views are missing");
  }

  // Searches only the direct children's subtrees, not the root view itself
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // A view that is not a `ViewGroup` has no children, so every lookup returns null and `bind`
    // throws on the first id.
    if (rootView instanceof ViewGroup) {
      ViewGroup rootViewGroup = (ViewGroup) rootView;
      // Children are tried in index order, and each one's whole subtree is searched. If child 0
      // lacks the id and child 1's subtree has it, the view from child 1 is returned. If two
      // subtrees share an id, the earlier child wins.
      for (int index = 0; index < rootViewGroup.getChildCount(); index++) {
        View view = rootViewGroup.getChildAt(index).findViewById(id);
        if (view != null) {
          // The cast is unchecked. A view of the wrong type surfaces as a `ClassCastException` at
          // the caller's assignment, not here.
          return (T) view;
        }
      }
      return null;
    }
    return null;
  }
}
