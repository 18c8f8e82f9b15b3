/*
 * Two maps keyed by sku, one of product details and one of owned purchases, filled by IabHelper
 * through the package-private add methods and read through the public getters.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details, by sku, as a query of IabHelper found them.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Keyed by the sku inside the object, so a second entry with the same sku replaces the first;
     * a lookup of an unknown sku gives null or false.
     */
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
