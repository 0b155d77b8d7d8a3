package com.wellenix.showhand;

import android.util.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ library, which implements GoogleBilling's native methods: it keeps
 * the orders it is asked to save, answers the stand-in player's user id, and logs and keeps each
 * pay result, with the thread that told it.
 */
@Implements(GoogleBilling.class)
public class ShadowGoogleBilling {
    public static final String USER_ID = "player-1";
    public static final List<String> orders = new CopyOnWriteArrayList<String>();
    public static final BlockingQueue<String> payResults = new LinkedBlockingQueue<String>();

    @Implementation
    protected static void saveOrderInfo(String packageName, String orderId, String productId, String purchaseToken) {
        orders.add(packageName + " " + orderId + " " + productId + " " + purchaseToken);
    }

    @Implementation
    protected static String getUserId() {
        return USER_ID;
    }

    @Implementation
    protected static void payResult(boolean ok, String packageName, String orderId, String productId, String purchaseToken) {
        String result = Thread.currentThread().getName() + ": payResult(" + ok + ", " + orderId + ")";
        Log.i("game", result);
        payResults.add(result);
    }
}
