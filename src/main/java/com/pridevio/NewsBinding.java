/*
 * Holds typed references to the views of the news layout, built either by inflating that layout or
 * by binding an already inflated root. Both inflate overloads end in bind. bind casts the root to
 * ConstraintLayout, finds five required children by id through a child-only search, and throws
 * IllegalStateException at the first one absent. All fields are final and set once by the private
 * constructor, so a returned binding never holds a null view.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class NewsBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView textview1;

  @NonNull
  public final Space refreshButtonc;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final RecyclerView newsList;

  private NewsBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout header,
      @NonNull TextView textview1, @NonNull Space refreshButtonc,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull RecyclerView newsList) {
    this.rootView = rootView;
    this.header = header;
    this.textview1 = textview1;
    this.refreshButtonc = refreshButtonc;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.newsList = newsList;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so parent only supplies layout params.
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsBinding bind(@NonNull View rootView) {
    // The cast runs first, so a root that is not a ConstraintLayout fails with ClassCastException
    // before any lookup.
    ConstraintLayout root = (ConstraintLayout) rootView;
    // Each null check breaks out of this labelled block, skipping the remaining lookups and the
    // constructor, so control falls straight to the throw below.
    missingView: {
      LinearLayout header = findChildViewById(rootView, R.id.header);
      if (header == null) {
        break missingView;
      }

      TextView textview1 = findChildViewById(rootView, R.id.textview1);
      if (textview1 == null) {
        break missingView;
      }

      Space refreshButtonc = findChildViewById(rootView, R.id.refreshButtonc);
      if (refreshButtonc == null) {
        break missingView;
      }

      SwipeRefreshLayout swipeRefreshLayout = findChildViewById(rootView, R.id.swipeRefreshLayout);
      if (swipeRefreshLayout == null) {
        break missingView;
      }

      RecyclerView newsList = findChildViewById(rootView, R.id.newsList);
      if (newsList == null) {
        break missingView;
      }

      return new NewsBinding(root, header, textview1, refreshButtonc,
          swipeRefreshLayout, newsList);
    }
    // The message names no id, so finding the missing view means checking the layout against the
    // five ids looked up above.
    throw new IllegalStateException("Required views are missing");
  }

  // Searches the root's children only, not the root view itself.
  private static <T extends View> T findChildViewById(View rootView, int id) {
    if (rootView instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) rootView;
      for (int index = 0; index < group.getChildCount(); index++) {
        // Children are tried in index order, and findViewById searches each child's own subtree.
        // If an id repeats, the match under the lowest-index child wins, and the root itself is
        // never matched.
        View found = group.getChildAt(index).findViewById(id);
        if (found != null) {
          // The cast is unchecked because T is erased. A view of the wrong class surfaces as
          // ClassCastException at the assignment in bind, not here.
          return (T) found;
        }
      }
      return null;
    }
    return null;
  }
}
