/*
 * Schedules and cancels local notifications from Unity through AlarmManager. Every
 * sendNotification overload ends in the six-argument form. That form packs the texts into extras
 * of an Intent for NotificationReceiver and sets a wake-up alarm delaysec seconds ahead.
 * primary_key is used as the PendingIntent request code, so a later call with the same key
 * replaces that pending alarm, and clearNotification with the same key cancels it.
 */
package jp.co.gallator.mvDevelop.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {

    /**
     * ローカル通知
     * @param delaysec 実行されるまでの待ち時間（秒）
     * @param primary_key ユニーク識別ID
     * @param ticker ステータスバー表示用文字列
     * @param content_title 内容
     * @param content_text サブ内容
     * @param sound_path 音声ファイルパス
     */
    public void sendNotification(int delaysec, int primary_key, String ticker, String content_title, String content_text, String sound_path) {
        // Relies on the Unity player's current activity being set. Its application context is used
        // for the intent and for the system services.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, NotificationReceiver.class);

        intent.putExtra("PRIMARY_KEY",      primary_key);
        intent.putExtra("TICKER",           ticker);
        intent.putExtra("CONTENT_TITLE",    content_title);
        intent.putExtra("CONTENT_TEXT",     content_text);
        intent.putExtra("SOUND_PATH",     sound_path);

        // アラームの時間をセット（現在の時間 + 指定秒数）
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaysec);

        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for this key and swaps in the new
        // extras. So rescheduling key 5 also changes the text it will carry.
        PendingIntent sender = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. For example, delaysec 60 fires
        // about a minute after this call.
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }
    
    /**
     * ローカル通知
     * @param delaysec 実行されるまでの待ち時間（秒）
     * @param primary_key ユニーク識別ID
     * @param content_title 内容
     * @param content_text サブ内容
     */
    public void sendNotification(int delaysec, int primary_key, String content_title, String content_text) {
    	// Passes content_text as the ticker, then the title and text in order; the five-argument
    	// overload then sets the sound to "Default".
    	sendNotification(delaysec,primary_key,content_text,content_title,content_text);
    }
    /**
     * ローカル通知
     * @param delaysec 実行されるまでの待ち時間（秒）
     * @param primary_key ユニーク識別ID
     * @param content_title 内容
     */
    public void sendNotification(int delaysec, int primary_key, String content_title) {
    	// Uses the title as both the ticker and the title, and sends an empty text.
    	sendNotification(delaysec,primary_key,content_title,content_title,"");
    }
    
    public void sendNotification(int delaysec, int primary_key, String ticker, String content_title, String content_text) {
    	// Passes the literal "Default" as sound_path.
    	sendNotification(delaysec, primary_key, ticker, content_title, content_text,"Default");
    }

    public void clearNotification(int primary_key) {
        // 全ての通知を解除する
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, NotificationReceiver.class);

        // Builds a PendingIntent with the same request code and receiver class as the scheduled
        // one; extras are not part of the match. FLAG_CANCEL_CURRENT cancels any existing instance
        // and returns a new one, which alarm.cancel still matches by its equal Intent.
        PendingIntent sender = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);
        sender.cancel();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app is showing, not only the one for primary_key.
        manager.cancelAll();
    }
}
