/*
 * Setup, inventory, purchase and consume all answer at once on the caller's thread, where the Play
 * sample helper binds a billing service and works in the background.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing helper: there is no Play Store here, so nothing is paid unless the
 * store's purchase screen hands back a purchase. Setup needs the Play Store's billing service on
 * the device. The store's data (what is bought and not consumed) is kept in its SharedPreferences.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context mContext;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is ignored, so no signature is checked, unlike the Play sample helper.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * Empty: no logging is turned on.
     */
    public void enableDebugLogging(boolean enable) {
    }

    private SharedPreferences store() {
        return mContext.getSharedPreferences("com.android.vending", Context.MODE_PRIVATE);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean ok = !mContext.getPackageManager().queryIntentServices(bind, 0).isEmpty();
        listener.onIabSetupFinished(ok ? new IabResult(0, "Setup successful.") : new IabResult(3, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        try {
            for (Object json : store().getAll().values()) inv.addPurchase(new Purchase((String) json));
        } catch (Exception e) {
            listener.onQueryInventoryFinished(new IabResult(-1002, "Bad response."), null);
            return;
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) return false;
        mPurchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Bad response."), null);
            return true;
        }
        store().edit().putString(purchase.getSku(), purchase.getOriginalJson()).commit();
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        return true;
    }

    private IabResult consume(Purchase purchase) {
        store().edit().remove(purchase.getSku()).commit();
        return new IabResult(0, "Successful consume of sku " + purchase.getSku());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, consume(purchase));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) results.add(consume(purchase));
        listener.onConsumeMultiFinished(purchases, results);
    }

    /**
     * Only drops the purchase listener; the Play sample helper also unbinds the billing service.
     */
    public void dispose() {
        mPurchaseListener = null;
    }
}
