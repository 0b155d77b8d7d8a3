/*
 * Built from purchase JSON alone; the Play sample's Purchase also takes an item type and a
 * signature.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play billing helper's purchase, read from the store's purchase data (JSON). */
public class Purchase {
    private final String mOrderId, mPackageName, mSku, mToken, mOriginalJson;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = json;
    }

    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
