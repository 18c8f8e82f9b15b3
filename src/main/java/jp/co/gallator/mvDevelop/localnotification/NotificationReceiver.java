/*
 * Builds a notification from the extras of the broadcast it receives (ticker, title, text and
 * sound) and posts it under the PRIMARY_KEY number, with a tap intent that launches the app's
 * start activity.
 */
package jp.co.gallator.mvDevelop.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Shows the notification that LocalNotification.sendNotification scheduled, when its alarm fires.
 * Tapping it opens the app and cancels it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key reads as 0. The same number serves as the notification's id and as the tap
        // intent's request code, so a later notification with the same key replaces the one shown
        // and reuses its pending intent.
        int primary_key = intent.getIntExtra("PRIMARY_KEY", 0);
        String sound_path = intent.getStringExtra("SOUND_PATH");

        // "Default" is the device's notification sound, any other value the sound's Uri.
        Uri sound = "Default".equals(sound_path)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound_path);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT updates an existing pending intent for the same key with this launch
        // intent instead of keeping the old one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, primary_key, launch, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(intent.getStringExtra("TICKER"))
                .setContentTitle(intent.getStringExtra("CONTENT_TITLE"))
                .setContentText(intent.getStringExtra("CONTENT_TEXT"))
                .setSound(sound)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(primary_key, notification);
    }
}
