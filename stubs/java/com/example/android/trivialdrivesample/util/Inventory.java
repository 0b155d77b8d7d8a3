package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Play billing helper's inventory: the purchases owned, by SKU. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
