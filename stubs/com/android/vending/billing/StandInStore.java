/*
 * Stand-in for Google Play's store behind the billing service, a host these machines lack, which
 * is not rebuilt. It lists the products its creator gives it and answers unpaid: its purchase
 * screen, StandInStoreActivity, comes back cancelled by the user. Only a test's own call to
 * setPaying(true) makes it pay: the purchase is then signed with the store's own RSA key pair,
 * whose public key getPublicKey gives, and the item stays owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps owned items in memory by sku and signs each paid purchase with an RSA key pair made for
 * this instance, unlike Google Play, which signs with the app's fixed license key, so verification
 * needs this instance's getPublicKey.
 */
public class StandInStore extends IInAppBillingService.Stub {
    /** The store whose purchase screen Android starts. */
    static StandInStore current;

    private final Context context;
    private final Map<String, String> prices;
    /** sku: purchase JSON, signature, token */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final KeyPair keys;
    private boolean paying;

    public StandInStore(Context context, Map<String, String> prices) throws GeneralSecurityException {
        this.context = context;
        this.prices = prices;
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        current = this;
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions get 3, billing unavailable, unlike Google Play, which supports them.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Lists every priced sku asked for, whatever the type, where Google Play gives only
        // products of that type.
        for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            if (prices.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", prices.get(sku)));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return answer(7); // item already owned
        }
        if (!prices.containsKey(sku)) {
            return answer(4); // item unavailable
        }
        Intent screen = new Intent(context, StandInStoreActivity.class).putExtra("packageName", packageName)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** The purchase screen's result: cancelled by the user unless the store was set to pay. */
    synchronized Intent buy(Intent request) {
        if (!paying) {
            return new Intent().putExtra(RESPONSE_CODE, 1); // user canceled
        }
        String sku = request.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String json = json("orderId", UUID.randomUUID().toString(), "packageName", request.getStringExtra("packageName"),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", request.getStringExtra("developerPayload"), "purchaseToken", token);
        String signature;
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes());
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, new String[] {json, signature, token});
        return new Intent().putExtra(RESPONSE_CODE, 0).putExtra(INAPP_PURCHASE_DATA, json).putExtra(INAPP_DATA_SIGNATURE, signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            skus.add(item.getKey());
            data.add(item.getValue()[0]);
            signatures.add(item.getValue()[1]);
        }
        Bundle answer = answer(0);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8; // item not owned
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, response);
        return answer;
    }

    private static String json(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new JSONObject(map).toString();
    }
}
