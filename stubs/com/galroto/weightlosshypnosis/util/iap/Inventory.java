// Stand-in for the Google Play billing helper: the purchases a query found, by sku.
// This is a stand-in with only the members the app uses.
package com.galroto.weightlosshypnosis.util.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
