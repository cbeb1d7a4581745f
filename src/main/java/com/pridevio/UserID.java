/*
 * Returns a stable per-install user ID kept in SharedPreferences. On the first call it builds the
 * ID from the device's ANDROID_ID when that passes a validity filter, and otherwise from a random
 * UUID, then stores it so later calls return the same string.
 */
package com.pridevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class UserID {

    private static final String KEY = "APP_USER_ID";

    public static String getUserId(Context context) {

        SharedPreferences prefs =
                context.getSharedPreferences("app", Context.MODE_PRIVATE);

        // A cached value always wins, so the source chosen on the first call never changes
        // afterward.
        String id = prefs.getString(KEY, null);

        if (id == null) {

            String androidId = getValidAndroidId(context);

            if (androidId != null) {
                // Example: a 16-character ANDROID_ID gives a 20-character ID starting with AID_.
                id = "AID_" + androidId;
            } else {
                // The UUID string has 36 characters, so this ID has 41.
                id = "UUID_" + UUID.randomUUID().toString();
            }

            prefs.edit().putString(KEY, id).apply();
        }

        return id;
    }

    private static String getValidAndroidId(Context context) {

        try {

            String id = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // التحقق من أن الـ id صالح
            if (id == null ||
                    id.isEmpty() ||
                    id.equals("9774d56d682e549c") ||
                    id.length() <= 10) {

                // Rejects a null or empty value, one fixed value, and any value of 10 or fewer
                // characters, so these fall back to a UUID.
                return null;
            }

            return id;

        } catch (Exception e) {
            return null;
        }
    }
}
