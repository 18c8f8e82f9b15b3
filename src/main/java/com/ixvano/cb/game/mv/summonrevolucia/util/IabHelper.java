/*
 * Binds the Play billing service in startSetup and, once it connects, uses the stored binder
 * mService for every later call: inventory queries, buy intents and consumption.
 * queryInventoryAsync and consumeAsync each run their service calls on a new thread and post the
 * listener call through mMainHandler, so listeners run on the main thread. A purchase goes out
 * through launchPurchaseFlow, which saves its request code and listener, and comes back through
 * handleActivityResult, which reads them. verifyPurchase decides which purchases enter an
 * Inventory or reach the purchase listener, and dispose unbinds the service.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks version 3 of Google Play's in-app billing to the bound billing service. The Async calls
 * reach the service on a thread of their own and hand their results to the listeners on the main
 * thread. Every purchase must carry a signature that the public key given at construction
 * verifies: one that doesn't is refused.
 */
public class IabHelper {
    /**
     * Response codes of the billing service that this code names: 0 is success, and 3 is also used
     * here when the service can't be reached or bound at all.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own failure codes, all negative: -1001 for a RemoteException, -1002 for an
     * answer that is missing or whose JSON can't be read, -1003 for a signature that fails
     * verifyPurchase, -1004 when the buy intent can't be sent, -1005 when the purchase screen is
     * cancelled, and -1006 for a success code paired with a result that isn't RESULT_OK.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String TAG = "IabHelper";
    /**
     * Passed as the item type on every service call, so only in-app products are queried, bought
     * or listed; subscriptions aren't asked for.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    /** The skus owned at the last inventory query, verified or not. */
    public List<String> purchasedSkus = new ArrayList<String>();

    boolean mDebugLog = false;
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until onServiceConnected sets it, and null again after a disconnect or dispose; the
     * query, purchase and consume calls use it without a null check, so setup must have connected
     * before they run.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so the runnables that the worker threads post, and with them the
     * listener calls, run on the main thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by launchPurchaseFlow and read by handleActivityResult; only one flow is tracked at a
     * time, so a second launch before the first returns replaces the first one's code and
     * listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Unlike the other listeners, this one takes the purchase first and the result second.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Stores the key as given without checking it; verifyPurchase parses it on each check, so a
     * bad key shows up as refused purchases rather than as an error here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service; succeeds when it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks arrive on the main thread; once the binder arrives, the setup
        // result is reported from here, not from startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts at 3 so that a binder that yields no interface reports billing as
                // unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Asks for API version 3 and in-app items; any code other than 0 reaches
                        // the listener unchanged.
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing service connected, response " + response);
                listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind itself fails, the listener is called right away, before startSetup
        // returns, and this connection's callbacks don't run.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // The null check lets dispose run before setup or a second time; afterwards mService is
        // null, so setup has to run again before any other call.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * With querySkuDetails true, moreSkus must not be null, because it is copied into an
     * ArrayList. Details are asked for only when the purchase query returned 0, and a failing code
     * from either query is what the listener receives, together with whatever the Inventory holds
     * by then.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Built on the worker thread and handed to the main thread only through the posted
                // runnable, after both queries are done.
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the service's code; on anything other than 0, the Inventory and purchasedSkus are
     * left as they were. The item, data and signature lists are read as parallel lists, index by
     * index: with three owned items of which one fails verification, purchasedSkus holds three
     * skus and the Inventory holds two purchases.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Replaces the list object instead of filling the old one, so a caller holding the
        // previous list doesn't see this query's skus.
        purchasedSkus = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        for (int i = 0; i < data.size(); i++) {
            // A purchase whose signature fails is only logged and left out of the Inventory; the
            // query still returns 0.
            if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification FAILED for sku " + purchasedSkus.get(i));
            }
        }
        return response;
    }

    /**
     * The skus asked about come from moreSkus alone, and owned purchases aren't added to that
     * list; only the entries in the DETAILS_LIST answer get an Inventory entry.
     */
    int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(moreSkus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    /**
     * Starts the store's purchase screen under requestCode; its result comes back through
     * handleActivityResult. An error answer goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The developer payload is sent as an empty string.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // Saved only after a 0 answer, so an error answer leaves the previous flow's code and
            // listener in place and is reported to this call's listener directly.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception"), null);
        }
    }

    /**
     * Returns false, without calling the listener, for any request code other than the one from
     * the last launch, so the caller can route other activity results elsewhere.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        Purchase purchase = null;
        int response;
        // The order of checks matters: a cancelled screen counts as cancelled even if data came
        // back, and a missing RESPONSE_CODE extra counts as 0. So RESULT_OK with no code extra
        // goes on to verification, while a 0 code with any other result code becomes -1006.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (data == null) {
            response = IABHELPER_BAD_RESPONSE;
        } else {
            response = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
                response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
            } else if (response == BILLING_RESPONSE_RESULT_OK) {
                String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
                String dataSignature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
                try {
                    // verifyPurchase turns any exception into false, so a missing data or
                    // signature extra ends as -1003 here; only the Purchase constructor's JSON
                    // parsing gives -1002.
                    if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                        purchase = new Purchase(purchaseData, dataSignature);
                    } else {
                        response = IABHELPER_VERIFICATION_FAILED;
                    }
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
            }
        }
        logDebug("Purchase result " + response);
        // Called for every matched request code, including on cancel and failure; purchase is
        // non-null only after verification has passed.
        mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    /**
     * Consumes by the purchase's token and passes the service's code to the listener unchanged.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData under the base64 X.509
     * public key. An empty or unreadable key, or a missing or wrong signature, is refused.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any failure along the way, such as a key that can't be decoded or parsed, null data or
        // signature, or a signature that isn't valid base64, is caught, logged as a warning and
        // returned as false. The data's bytes come from the platform's default charset.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Writes at debug level only after enableDebugLogging(true); logging is off by default.
     */
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
