/*
 * Shows a custom toast built from the toast layout, with the message text and an optional loading
 * animation. The shared currentToast field keeps at most one such toast on screen. Both show
 * methods move to the activity's UI thread, cancel the previous toast, then build and store the
 * new one. hideLoadingToast cancels and clears the stored toast, also on the main thread.
 */
package com.pridevio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;

public class CustomToast {

    /**
     * Read and written only on the main thread, because the show methods run their work through
     * runOnUiThread and hideLoadingToast reposts itself to the main looper.
     */
    private static Toast currentToast;

    /**
     * A null activity returns silently without touching the current toast.
     */
    public static void showLoadingToast(final Activity activity, final String message, boolean shouldShowLoading) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (currentToast != null) {
                // Cancelling first keeps the new toast from waiting in the system toast queue
                // behind the previous one.
                currentToast.cancel();
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with no parent, so the toast view gets no layout parameters from a
            // container.
            View layout = inflater.inflate(R.layout.toast, null);

            TextView errorMessage = layout.findViewById(R.id.error);
            errorMessage.setText(message);

            LottieAnimationView lottieAnimationView = layout.findViewById(R.id.lottie);
            if (shouldShowLoading) {
                lottieAnimationView.setAnimation(R.raw.loading);
                lottieAnimationView.playAnimation();
                lottieAnimationView.setVisibility(View.VISIBLE);
            } else {
                lottieAnimationView.setVisibility(View.GONE);
            }

            currentToast = new Toast(activity);
            currentToast.setDuration(Toast.LENGTH_LONG);
            currentToast.setView(layout);
            currentToast.show();
        });
    }

    public static void hideLoadingToast() {
        // Off the main thread the hide is queued behind any show already posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(CustomToast::hideLoadingToast);
            return;
        }
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    public static void showSuccessToast(final Activity activity, final String message) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (currentToast != null) {
                currentToast.cancel();
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.toast, null);

            TextView errorMessage = layout.findViewById(R.id.error);
            errorMessage.setText(message);

            LottieAnimationView lottieAnimationView = layout.findViewById(R.id.lottie);
            lottieAnimationView.setVisibility(View.GONE);

            currentToast = new Toast(activity);
            // Short duration here, against the long one used for loading messages.
            currentToast.setDuration(Toast.LENGTH_SHORT);
            currentToast.setView(layout);
            currentToast.show();
        });
    }
}
