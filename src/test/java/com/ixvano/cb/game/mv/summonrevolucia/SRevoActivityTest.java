/*
 * Robolectric tests that launch SRevoActivity afresh before each test and check the bridges that
 * the game's scripts use: the engine view, outside intents, NativeLog levels, the byte-buffer
 * stream, stored identifiers, local notifications and in-app billing. The billing tests first give
 * the device a store through StartExample.connectDevice, then drive the activity and wait on its
 * log lines, because IabHelper answers from its own threads. What the game receives is read back
 * as the last log line under the tag "Unity".
 */
package com.ixvano.cb.game.mv.summonrevolucia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.MV.NativeLog.NativeLog;
import com.android.vending.billing.StandInStore;
import com.android.vending.billing.StandInStoreActivity;
import com.ixvano.cb.game.mv.summonrevolucia.util.ByteBufferWrapedInputStream;
import com.ixvano.cb.game.mv.summonrevolucia.util.IabHelper;
import com.ixvano.cb.game.mv.summonrevolucia.util.IabResult;
import com.ixvano.cb.game.mv.summonrevolucia.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import jp.co.gallator.mvDevelop.localnotification.LocalNotification;
import jp.gallator.uuid.mvUUID;

@RunWith(RobolectricTestRunner.class)
public class SRevoActivityTest {
    private SRevoActivity activity;
    private Application app;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so the engine view is in place
        // before each test.
        activity = Robolectric.buildActivity(SRevoActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchMakesTheEngineViewTheContent() {
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
    }

    @Test
    public void externalAccessOpensMarketSearchDetailsAndBrowser() {
        // Each access starts an ACTION_VIEW activity for result, with the intent type as its
        // request code; type 10003 starts nothing.
        SRevoActivity.externalApllicationAccess(SRevoActivity.INTENT_TYPE_GOOGLEPLAY_SEARCH, "summon");
        assertView("market://search?q=summon", SRevoActivity.INTENT_TYPE_GOOGLEPLAY_SEARCH);
        SRevoActivity.externalApllicationAccess(SRevoActivity.INTENT_TYPE_GOOGLEPLAY_DETAIL, "com.example.game");
        assertView("market://details?id=com.example.game", SRevoActivity.INTENT_TYPE_GOOGLEPLAY_DETAIL);
        SRevoActivity.externalApllicationAccess(SRevoActivity.INTENT_TYPE_BROWSER, "https://example.com/news");
        assertView("https://example.com/news", SRevoActivity.INTENT_TYPE_BROWSER);
        SRevoActivity.externalApllicationAccess(10003, "summon");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private void assertView(String uri, int requestCode) {
        // Takes the started intent off the shadow's queue, so each check sees the next one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(uri, started.intent.getDataString());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void nativeLogWritesUnderItsTagAtEachLevel() {
        NativeLog.setTag("MV");
        NativeLog.nPrint("a");
        NativeLog.nPrintI("b");
        NativeLog.nPrintD("c");
        NativeLog.nPrintW("d");
        NativeLog.nPrintE("e");
        NativeLog.nPrintM(activity, "mem");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MV");
        int[] levels = {Log.INFO, Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR, Log.DEBUG};
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
        }
        assertEquals("a", logs.get(0).msg);
        assertTrue(logs.get(5).msg.startsWith("nPrintM:"));
    }

    @Test
    public void byteBufferStreamReadsBackWhatWasWritten() throws Exception {
        // The 0xFF byte reads back as 255, so read returns unsigned values and keeps -1 for the
        // end; available counts the one byte still unread.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(new byte[] {7, (byte) 0xFF});
        InputStream in = new ByteBufferWrapedInputStream(buffer);
        assertEquals(7, in.read());
        assertEquals(1, in.available());
        assertEquals(255, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void identifiersAreUpperCaseSavedAndReadBack() {
        // The advertising id is upper case, comes out the same on a second generation, and is
        // stored, since a new mvUUID reads it back; a random id is an upper-case UUID that then
        // replaces the stored one.
        mvUUID uuid = new mvUUID();
        String advertising = uuid._GenerateIdentifier(true);
        assertEquals(advertising.toUpperCase(), advertising);
        assertEquals(advertising, uuid._GenerateIdentifier(true));
        assertEquals(advertising, new mvUUID()._GetIdentifier());
        String random = uuid._GenerateIdentifier(false);
        assertTrue(random.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
        assertNotEquals(advertising, random);
        assertEquals(random, uuid._GetIdentifier());
    }

    @Test
    public void notificationShowsWhenItsAlarmFiresAndClears() throws Exception {
        // sendNotification's first argument is in seconds: 60 puts the alarm about 60000 ms ahead,
        // with 5000 ms of drift allowed. Firing the alarm's operation and idling the main looper
        // lets the receiver post notification 7; clearing 7 removes both the alarm and the
        // notification.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        new LocalNotification().sendNotification(60, 7, "ticker", "title", "text");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 60000)) < 5000);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("ticker", shown.tickerText.toString());
        assertEquals("title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        new LocalNotification().clearNotification(7);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    // Billing: the stand-in store lists gem and coin; the key stays hidden, so the check refuses
    // every signed purchase.

    private StandInStore startBilling() throws Exception {
        // connectDevice comes first so that the bind in CreateInAppBilling reaches the store; the
        // wait ends when the first inventory query's log line appears.
        StandInStore store = StartExample.connectDevice(app);
        activity.CreateInAppBilling("Game");
        awaitLog(SRevoActivity.TAG, "Query inventory finished.");
        return store;
    }

    /** Runs the main looper until msg is logged under tag: the helper's Async calls post from their own thread. */
    private static void awaitLog(String tag, String msg) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before failing. Each round lets posted
        // listener calls run and then rescans the whole log, so a matching line logged earlier in
        // the test also ends the wait.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.equals(msg)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never logged: " + msg);
    }

    private static String lastMessageToGame() {
        // Null when nothing has been logged under "Unity".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Runs the store's purchase screen and hands its result to the game; returns that result. */
    private Intent purchase(String sku) {
        // StartPurchase starts the store screen. The started intent is built into the store
        // activity, whose create sets the result, and that result goes back to the game under
        // RC_REQUEST, as the system would deliver it.
        activity.StartPurchase(sku);
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(StandInStoreActivity.class, screen).create().get();
        Intent result = shadowOf(store).getResultIntent();
        activity.onActivityResult(SRevoActivity.RC_REQUEST, shadowOf(store).getResultCode(), result);
        return result;
    }

    @Test
    public void productListHoldsTheKnownSkus() throws Exception {
        startBilling();
        activity.GetProductInfoList("gem,unknown,coin");
        awaitLog(SRevoActivity.TAG, "Query ProductInfo was successful.");
        assertEquals("Game.CallFromIAP(S001:000003:gem:000004:¥120000004:coin:000006:¥1,200)", lastMessageToGame());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        startBilling();
        purchase("gem");
        assertEquals("Game.CallFromIAP(E100)", lastMessageToGame());
    }

    @Test
    public void setupWithoutServiceShowsAlert() {
        activity.CreateInAppBilling("Game");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destroyUnbindsTheService() throws Exception {
        startBilling();
        activity.DestroyInAppBilling();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void paidPurchaseFailsTheKeyCheckThenIsReportedAndConsumedBehindIt() throws Exception {
        StandInStore store = startBilling();
        store.setPaying(true);
        Intent paid = purchase("gem");
        assertEquals("Game.CallFromIAP(E008)", lastMessageToGame());

        String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");
        SRevoActivity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase(json, signature));
        assertEquals(String.format("Game.CallFromIAP(S000:000003:gem:%06d:%s:%06d:%s)",
                signature.length(), signature, json.length(), json), lastMessageToGame());
        assertEquals(json, SRevoActivity.getPurchaseData());
        assertEquals(signature, SRevoActivity.getPurchaseSignature());
        assertEquals("gem", SRevoActivity.getPurchaseProductKey());

        // Consuming empties the store's owned list and shows no alert.
        activity.FinishTransaction("1");
        awaitLog(SRevoActivity.TAG, "End consumption flow.");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        // consumed already: the store answers "not owned", and the game shows an alert
        ShadowLog.reset();
        // The log was cleared just before this so that awaitLog can't match the first
        // consumption's line.
        activity.FinishTransaction("1");
        awaitLog(SRevoActivity.TAG, "End consumption flow.");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void verificationAcceptsOnlyTheStoresSignatureUnderItsKey() throws Exception {
        StandInStore store = startBilling();
        store.setPaying(true);
        Intent paid = purchase("gem");
        String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");
        String key = store.getPublicKey();
        assertTrue(IabHelper.verifyPurchase(key, json, signature));
        assertFalse(IabHelper.verifyPurchase(key, json.replace("gem", "gen"), signature));
        assertFalse(IabHelper.verifyPurchase(new StandInStore(app, new HashMap<String, String>()).getPublicKey(), json, signature));
        assertFalse(IabHelper.verifyPurchase("", json, signature));
    }
}
