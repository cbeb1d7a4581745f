/*
 * Runs as a started-only foreground service. onCreate registers a low-importance notification
 * channel. Each onStartCommand promotes the service to the foreground with a notification that
 * opens JetpackActivity when tapped. onBind returns null, so clients cannot bind, and onDestroy
 * removes the notification.
 */
package com.pridevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class PlayerService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "player_channel";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request with the same id, so repeated starts replace one
        // notification instead of adding more. START_STICKY asks the system to recreate the
        // service after it is killed, with a null intent.
        startForeground(NOTIFICATION_ID, createNotification());
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Player Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, JetpackActivity.class);
        // FLAG_IMMUTABLE is mandatory from API 31 on. With request code 0, later calls return the
        // same PendingIntent for an equal intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Video Player")
                .setContentText("جاري التشغيل في الخلفية")
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification, not just the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
