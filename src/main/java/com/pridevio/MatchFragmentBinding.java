/*
 * Holds typed references to the views of the match_fragment layout so callers don't repeat
 * lookups. A binding comes from inflate, which builds the layout and hands its root to bind, or
 * from calling bind on an existing root. bind looks up nine required child views in a fixed order
 * and builds the instance only when all of them are found; otherwise it throws. All fields are
 * final, so a binding stays tied to the view tree it was bound to.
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
import androidx.recyclerview.widget.RecyclerView;

public final class MatchFragmentBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout u;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView textview1;

  @NonNull
  public final Space space58;

  @NonNull
  public final LinearLayout linear59;

  @NonNull
  public final LinearLayout linear8;

  @NonNull
  public final RecyclerView departmentRecyclerView;

  @NonNull
  public final LinearLayout n;

  @NonNull
  public final RecyclerView matchList;

  private MatchFragmentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout u,
      @NonNull LinearLayout header, @NonNull TextView textview1, @NonNull Space space58,
      @NonNull LinearLayout linear59, @NonNull LinearLayout linear8,
      @NonNull RecyclerView departmentRecyclerView, @NonNull LinearLayout n,
      @NonNull RecyclerView matchList) {
    this.rootView = rootView;
    this.u = u;
    this.header = header;
    this.textview1 = textview1;
    this.space58 = space58;
    this.linear59 = linear59;
    this.linear8 = linear8;
    this.departmentRecyclerView = departmentRecyclerView;
    this.n = n;
    this.matchList = matchList;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root that was passed to bind, already cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static MatchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MatchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand afterwards, because inflating with
    // attach set to true would return the parent rather than the layout root, and bind needs the
    // layout root.
    View root = inflater.inflate(R.layout.match_fragment, parent, false);
    // When attachToParent is true, parent must be non-null or addView cannot be called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MatchFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup below breaks out of this labelled block on the first null, which skips the
    // constructor and reaches the exception; for example, a layout with u but no header stops at
    // the second lookup and throws.
    missingId: {
      id = R.id.u;
      LinearLayout u = findChildViewById(rootView, id);
      if (u == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.textview1;
      TextView textview1 = findChildViewById(rootView, id);
      if (textview1 == null) {
        break missingId;
      }

      id = R.id.space58;
      Space space58 = findChildViewById(rootView, id);
      if (space58 == null) {
        break missingId;
      }

      id = R.id.linear59;
      LinearLayout linear59 = findChildViewById(rootView, id);
      if (linear59 == null) {
        break missingId;
      }

      id = R.id.linear8;
      LinearLayout linear8 = findChildViewById(rootView, id);
      if (linear8 == null) {
        break missingId;
      }

      id = R.id.departmentRecyclerView;
      RecyclerView departmentRecyclerView = findChildViewById(rootView, id);
      if (departmentRecyclerView == null) {
        break missingId;
      }

      id = R.id.n;
      LinearLayout n = findChildViewById(rootView, id);
      if (n == null) {
        break missingId;
      }

      id = R.id.matchList;
      RecyclerView matchList = findChildViewById(rootView, id);
      if (matchList == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new MatchFragmentBinding((LinearLayout) rootView, u, header, textview1, space58,
          linear59, linear8, departmentRecyclerView, n, matchList);
    }
    throw new IllegalStateException("Required views are missing");
  }

  // Searches only inside the children of the given view, not the view itself.
  @SuppressWarnings("unchecked")
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // A root that is not a ViewGroup has no children, so every lookup on it returns null and bind
    // throws.
    if (rootView instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) rootView;
      for (int index = 0; index < group.getChildCount(); index++) {
        // findViewById on a child searches that child and its descendants, and the first child in
        // index order that holds a match wins.
        View found = group.getChildAt(index).findViewById(id);
        if (found != null) {
          return (T) found;
        }
      }
      return null;
    }
    return null;
  }
}
