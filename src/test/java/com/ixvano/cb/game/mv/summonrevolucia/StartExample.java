/*
 * Plays one session of the engine's script calls under Robolectric, in order: billing setup, a
 * product list, a purchase through the store screen and teardown, then a notification fired and
 * cleared, identifiers, a native log line and a store link. Between steps, idle gives the billing
 * helper's threads time to post back. connectDevice also serves SRevoActivityTest as the device's
 * network and billing store.
 */
package com.ixvano.cb.game.mv.summonrevolucia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.MV.NativeLog.NativeLog;
import com.android.vending.billing.StandInStore;
import com.android.vending.billing.StandInStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallator.mvDevelop.localnotification.LocalNotification;
import jp.gallator.uuid.mvUUID;

/**
 * Starts the game under Robolectric, as the device, and makes the calls of the engine's scripts.
 * The log goes to standard output: what reaches the game shows under the tag "Unity".
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Log lines go to standard output, so each step's messages to the game can be read there.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        SRevoActivity game = Robolectric.buildActivity(SRevoActivity.class).setup().get();
        // Comes before CreateInAppBilling, so that setup's bind finds the store.
        connectDevice(app);

        // The game's scripts, with the device running the store's purchase screen.
        game.CreateInAppBilling("GameManager");
        idle();
        game.GetProductInfoList("gem,coin,unknown");
        idle();
        game.StartPurchase("gem");
        idle();
        // The store screen is built from the intent the purchase started, and its result is handed
        // back under RC_REQUEST, as the system would do.
        Activity screen = Robolectric.buildActivity(StandInStoreActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        game.onActivityResult(SRevoActivity.RC_REQUEST, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        game.DestroyInAppBilling();
        idle();

        LocalNotification notification = new LocalNotification();
        notification.sendNotification(60, 1, "A gift is waiting", "Summon Revolucia", "Come back for your daily summon");
        // Firing the alarm's operation now, instead of waiting 60 seconds, sends the broadcast
        // that shows notification 1.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Notification shown: " + shown.tickerText + " | " + shown.extras.get(Notification.EXTRA_TITLE)
                + " | " + shown.extras.get(Notification.EXTRA_TEXT));
        notification.clearNotification(1);

        mvUUID uuid = new mvUUID();
        System.out.println("Advertising id: " + uuid._GenerateIdentifier(true));
        // The random id replaces the stored one, so the read-back matches it rather than the
        // advertising id.
        System.out.println("Random id: " + uuid._GenerateIdentifier(false) + ", read back: " + uuid._GetIdentifier());

        NativeLog.setTag("SummonRevolucia");
        NativeLog.nPrint("Hello from the game's scripts");
        SRevoActivity.externalApllicationAccess(SRevoActivity.INTENT_TYPE_GOOGLEPLAY_DETAIL, app.getPackageName());
        System.out.println("Opened: " + shadowOf(game).getNextStartedActivityForResult().intent.getDataString());
    }

    /** The device's part: a connected Wi-Fi network, and the stand-in store with gem and coin as the billing service. */
    static StandInStore connectDevice(Application app) throws GeneralSecurityException {
        // Makes a connected Wi-Fi network the active one; the type name is set by reflection so
        // that it reads WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Sku-to-price text for the store's two products.
        Map<String, String> products = new HashMap<String, String>();
        products.put("gem", "¥120");
        products.put("coin", "¥1,200");
        StandInStore store = new StandInStore(app, products);
        // Registers the store as the service that a bind to this component returns, so the bind in
        // IabHelper.startSetup reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Runs the main looper, giving the billing helper's own thread time to post its results. */
    private static void idle() throws InterruptedException {
        // A fixed 30 rounds of about 10 ms each, unlike SRevoActivityTest's awaitLog, which waits
        // for a log line; a worker thread that posts later than this lands after the wait ends.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
