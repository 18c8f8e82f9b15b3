/*
 * Parses the purchase JSON once, in the constructor, into fields that the getters return, and
 * keeps the JSON and signature text as received so they can be passed on unchanged.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON that the store signed.
 */
public class Purchase {
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * Only text that can't be parsed as a JSON object throws. Each missing key gives an empty
     * string, or 0 for the time and state, so a purchase without productId has the sku "" and goes
     * into an Inventory under that key.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getSignature() { return mSignature; }

    /** Ends with the JSON as received, so the receipt begins at the first "{". */
    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
