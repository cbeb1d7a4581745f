/*
 * Binds the chanl_fragment layout to typed view fields. inflate creates the view tree and passes
 * it to bind, which looks up each required child by id, fails if any is missing and returns an
 * object whose fields hold those views. The layout root must be a ConstraintLayout, because bind
 * casts it without checking.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public final class ChanlFragmentBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView textview11;

  @NonNull
  public final Space space6;

  @NonNull
  public final LinearLayout departmentSection;

  @NonNull
  public final RecyclerView departmentRecyclerView;

  @NonNull
  public final LinearLayout linear7;

  @NonNull
  public final GridView chanlList;

  private ChanlFragmentBinding(@NonNull ConstraintLayout rootView,
                               @NonNull LinearLayout header, @NonNull TextView textview11,
                               @NonNull Space space6, @NonNull LinearLayout departmentSection,
                               @NonNull RecyclerView departmentRecyclerView,
                               @NonNull LinearLayout linear7, @NonNull GridView chanlList) {
    this.rootView = rootView;
    this.header = header;
    this.textview11 = textview11;
    this.space6 = space6;
    this.departmentSection = departmentSection;
    this.departmentRecyclerView = departmentRecyclerView;
    this.linear7 = linear7;
    this.chanlList = chanlList;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChanlFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChanlFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly. When attachToParent is true the root is added afterwards,
    // so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.chanl_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChanlFragmentBinding bind(@NonNull View rootView) {
    // A root of any other view type throws ClassCastException here.
    ConstraintLayout root = (ConstraintLayout) rootView;
    LinearLayout header = findChildViewById(rootView, R.id.header);
    TextView textview11 = findChildViewById(rootView, R.id.textview11);
    Space space6 = findChildViewById(rootView, R.id.space6);
    LinearLayout departmentSection = findChildViewById(rootView, R.id.departmentSection);
    RecyclerView departmentRecyclerView = findChildViewById(rootView, R.id.departmentRecyclerView);
    LinearLayout linear7 = findChildViewById(rootView, R.id.linear7);
    GridView chanlList = findChildViewById(rootView, R.id.chanlList);
    // Every listed view is required. One missing id throws IllegalStateException instead of
    // returning a partial binding.
    if (header == null || textview11 == null || space6 == null || departmentSection == null
        || departmentRecyclerView == null || linear7 == null || chanlList == null) {
      throw new IllegalStateException("Required views are missing");
    }
    return new ChanlFragmentBinding(root, header, textview11, space6,
        departmentSection, departmentRecyclerView, linear7, chanlList);
  }

  // Searches only inside the direct children of the given view
  @SuppressWarnings("unchecked")
  private static <T extends View> T findChildViewById(View rootView, int id) {
    // Each child's findViewById checks that child and its descendants, so the root itself is the
    // only view never matched. The first hit in child order wins. A root that is not a ViewGroup
    // gives null, which makes bind throw.
    if (rootView instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) rootView;
      for (int index = 0; index < group.getChildCount(); index++) {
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
