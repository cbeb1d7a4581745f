/*
 * Turns an image location into either an `ImageView` or a `Bitmap`. Locations starting with "http"
 * are fetched over the network, and anything else is read as a local file path. The view-returning
 * `loadImage` fetches remote images on an `AsyncTask`, so it returns the view at once and fills it
 * later. Empty locations, undecodable files and exceptions instead yield a separate gray bordered
 * placeholder. The bitmap-returning `loadImage` blocks the calling thread and returns null on
 * failure.
 */
package com.pridevio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    /**
     * `width` and `height` become the view's layout params, so the `ViewGroup.LayoutParams` size
     * constants are also accepted.
     */
    public static ImageView loadImage(Context context, String imageUrl, int width, int height) {
        try {
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            imageView.setLayoutParams(layoutParams);
            
            if (imageUrl == null || imageUrl.isEmpty()) {
                // The placeholder is a new view, and the `imageView` built above is discarded.
                return createPlaceholder(context, width, height); // Placeholder if URL is empty or null
            }

            // The "http" prefix also matches "https". A remote view is returned empty. If the
            // download later fails it stays empty rather than switching to the placeholder.
            if (imageUrl.startsWith("http")) {
                // If the URL is remote, load the image asynchronously
                new LoadImageTask(imageView).execute(imageUrl);
            } else {
                // Load the image from a local file path
                Bitmap bitmap = BitmapFactory.decodeFile(imageUrl);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    return createPlaceholder(context, width, height); // Placeholder if loading fails
                }
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return imageView;
        } catch (Exception e) {
            System.err.println("Failed to load image: " + imageUrl);
            return createPlaceholder(context, width, height); // Return placeholder on error
        }
    }

    private static ImageView createPlaceholder(Context context, int width, int height) {
        ImageView placeholder = new ImageView(context);
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        // Set a light gray background
        GradientDrawable borderDrawable = new GradientDrawable();
        // The colors are ARGB with full alpha, and the border is 2 pixels wide.
        borderDrawable.setColor(0xFFECF0F1); // Light gray background
        borderDrawable.setStroke(2, 0xFFBDC3C7); // Border: gray
        borderDrawable.setShape(GradientDrawable.RECTANGLE);

        placeholder.setBackground(borderDrawable);
        placeholder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return placeholder;
    }

    /**
     * The fetch runs on the caller's thread and blocks until the read finishes. A null location
     * throws inside the try and yields null.
     */
    public static Bitmap loadImage(String imageUrl) {
        try {
            Bitmap bitmap;
            if (imageUrl.startsWith("http")) {
                // Load remote image
                URL url = new URL(imageUrl);
                try (InputStream inputStream = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } else {
                // Load local image
                bitmap = BitmapFactory.decodeFile(imageUrl);
            }
            
            return bitmap;
        } catch (Exception e) {
            System.err.println("Failed to load image: " + imageUrl);
            return null;
        }
    }

    /**
     * The task holds the target view until it finishes, and sets the bitmap on the UI thread in
     * `onPostExecute`.
     */
    private static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;

        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. try-with-resources closes the stream whether or not
            // decoding succeeds.
            try (InputStream inputStream = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download leaves the view unchanged.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
