/*
 * Binds the view_news layout to typed fields. inflate builds the view tree, and bind looks up each
 * required child by id, throwing IllegalStateException if any is missing. The root must itself be
 * the NestedScrollView, which getRoot returns. Each lookup goes through findChildViewById, which
 * searches beneath the root's children.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

public final class ViewNewsBinding {
    /**
     * The layout root, also returned by getRoot.
     */
    public final NestedScrollView scrollView;

    public final LinearLayout containerChannel;

    public final LinearLayout linear17;

    public final ImageView newsImage;

    public final LinearLayout linear18;

    public final TextView newsCategory;

    public final TextView newsSource;

    public final TextView newsDate;

    public final TextView newsTitle;

    public final TextView newsContent;

    /**
     * Private, so instances come only from bind, which has already checked that each view is
     * non-null.
     */
    private ViewNewsBinding(
            NestedScrollView scrollView,
            LinearLayout containerChannel,
            LinearLayout linear17,
            ImageView newsImage,
            LinearLayout linear18,
            TextView newsCategory,
            TextView newsSource,
            TextView newsDate,
            TextView newsTitle,
            TextView newsContent
    ) {
        this.scrollView = scrollView;
        this.containerChannel = containerChannel;
        this.linear17 = linear17;
        this.newsImage = newsImage;
        this.linear18 = linear18;
        this.newsCategory = newsCategory;
        this.newsSource = newsSource;
        this.newsDate = newsDate;
        this.newsTitle = newsTitle;
        this.newsContent = newsContent;
    }

    public NestedScrollView getRoot() {
        return scrollView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a parent.
     */
    public static ViewNewsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ViewNewsBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflates with attach set to false and adds the root itself when asked. That way
        // bind receives the layout root instead of the parent that an attaching inflate would
        // return.
        View root = inflater.inflate(R.layout.view_news, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ViewNewsBinding bind(View rootView) {
        // The cast assumes the layout root is a NestedScrollView; any other root type throws
        // ClassCastException.
        NestedScrollView scrollView = (NestedScrollView) rootView;
        int id;

        id = R.id.container_channel;
        LinearLayout containerChannel = findChildViewById(rootView, id);
        if (containerChannel == null) {
            // All nine lookups fail with this same message, which does not say which id was
            // missing.
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.linear17;
        LinearLayout linear17 = findChildViewById(rootView, id);
        if (linear17 == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsImage;
        ImageView newsImage = findChildViewById(rootView, id);
        if (newsImage == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.linear18;
        LinearLayout linear18 = findChildViewById(rootView, id);
        if (linear18 == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsCategory;
        TextView newsCategory = findChildViewById(rootView, id);
        if (newsCategory == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsSource;
        TextView newsSource = findChildViewById(rootView, id);
        if (newsSource == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsDate;
        TextView newsDate = findChildViewById(rootView, id);
        if (newsDate == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsTitle;
        TextView newsTitle = findChildViewById(rootView, id);
        if (newsTitle == null) {
            throw new IllegalStateException("Required views are missing");
        }

        id = R.id.newsContent;
        TextView newsContent = findChildViewById(rootView, id);
        if (newsContent == null) {
            throw new IllegalStateException("Required views are missing");
        }

        return new ViewNewsBinding(scrollView, containerChannel, linear17, newsImage, linear18, newsCategory, newsSource, newsDate, newsTitle, newsContent);
    }

    // Searches only inside the root's children; a non-group root yields null
    private static <T extends View> T findChildViewById(View rootView, int id) {
        // Children are searched in index order, so if an id occurs more than once, the match under
        // the earliest child is returned.
        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                @SuppressWarnings("unchecked")
                T view = (T) child.findViewById(id);
                if (view != null) {
                    return view;
                }
            }
            return null;
        }
        return null;
    }
}
