package com.ixvano.cb.game.mv.summonrevolucia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that the store lists for it.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
