/*
 * Robolectric tests that start AppActivity against stubbed billing, engine and native code, and
 * check what the game is told. Purchases go through the IabHelper stub, whose store is the
 * "com.android.vending" SharedPreferences. Pay results reach ShadowGoogleBilling's static queue
 * from another thread, so tests wait on it rather than read it at once. A purchase that is paid is
 * also expected to be sent as a GET to a local HttpServer that plays the verify server.
 */
package com.wellenix.showhand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.facebook.AppEventsLogger;
import com.sun.net.httpserver.HttpServer;
import com.wellenix.showhand.google.R;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * What the game should hear when nothing is paid: the result comes from the GLThread stub's
     * thread, with an empty order id.
     */
    private static final String NOT_PAID = "GLThread: payResult(false, )";
    /**
     * The same application the activity uses, so its SharedPreferences and package manager are the
     * ones the billing stub reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With playStoreBilling false, no billing service resolves, so the IabHelper stub's startSetup
     * fails with response 3.
     */
    private ActivityController<AppActivity> start(boolean playStoreBilling) {
        if (playStoreBilling)
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ResolveInfo());
        // The shadow's queues are static and outlive each test, so they are emptied before the
        // activity starts.
        ShadowGoogleBilling.orders.clear();
        ShadowGoogleBilling.payResults.clear();
        // setup() runs create, start and resume, so billing setup has already run when this
        // returns.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Builds the purchase JSON the Purchase stub parses; productId is the one field it requires.
     */
    private static String purchase(String sku) {
        return "{\"orderId\":\"order-1\",\"packageName\":\"com.wellenix.showhand.google\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-1\"}";
    }

    /** Buys sku as the game does; the Play Store's screen answers the activity. */
    private static void buy(Activity activity, String sku, int resultCode, Intent data) {
        // The purchase flow should start for result, carrying the SKU as ITEM_ID.
        GoogleBilling.getInstance().googlePlayPay(sku);
        Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(sku, flow.getStringExtra("ITEM_ID"));
        // Hands the result to AppActivity.onActivityResult, which passes it to GoogleBilling
        // first.
        shadowOf(activity).receiveResult(flow, resultCode, data);
    }

    /**
     * Waits up to five seconds because pay results arrive on the GL thread; gives null on timeout.
     */
    private static String nextPayResult() throws InterruptedException {
        return ShadowGoogleBilling.payResults.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void startShowsEngineViewAndJoinsBilling() {
        ActivityController<AppActivity> controller = start(true);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        assertSame(controller.get(), ReflectionHelpers.getStaticField(AdsDelegate.class, "s_context"));
        assertSame(controller.get(), ReflectionHelpers.getStaticField(GoogleBilling.class, "context"));
        GoogleBilling billing = GoogleBilling.getInstance();
        controller.destroy();
        // onDestroy calls stopBilling, which is expected to drop the helper.
        assertNull(ReflectionHelpers.getField(billing, "mHelper"));
    }

    @Test
    public void setupConsumesLeftoverPurchase() {
        // Leaves an unconsumed purchase in the store under its SKU, as a paid purchase does; setup
        // on start is expected to find it in the inventory and consume it.
        app.getSharedPreferences("com.android.vending", 0).edit().putString(GoogleBilling.SKU_30, purchase(GoogleBilling.SKU_30)).commit();
        start(true);
        assertFalse(app.getSharedPreferences("com.android.vending", 0).contains(GoogleBilling.SKU_30));
    }

    @Test
    public void paidPurchaseIsConsumedSavedVerifiedAndReported() throws Exception {
        URL verify = new URL(app.getString(R.string.GOOGLE_BILLING_VERIFY));
        BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        // The verify URL is expected to point at localhost, with a port and path this server
        // answers.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", verify.getPort()), 0);
        server.createContext(verify.getPath(), exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            buy(start(true).get(), GoogleBilling.SKU_128, Activity.RESULT_OK,
                    new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(GoogleBilling.SKU_128)));
            assertFalse(app.getSharedPreferences("com.android.vending", 0).contains(GoogleBilling.SKU_128));
            // The JSON's productId is SKU_128, so this expects SKU_128 to be
            // "showhand.shop.item.20".
            assertEquals("[com.wellenix.showhand.google order-1 showhand.shop.item.20 token-1]", ShadowGoogleBilling.orders.toString());
            assertEquals("GLThread: payResult(true, order-1)", nextPayResult());
            // The verify request should carry the user id from the native side and every purchase
            // field as a query.
            assertEquals("userId=" + ShadowGoogleBilling.USER_ID + "&packageName=com.wellenix.showhand.google&orderId=order-1"
                    + "&productId=showhand.shop.item.20&purchaseToken=token-1", requests.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the port is free for later tests even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelledOrFailedPurchaseIsNotPaid() throws Exception {
        Activity activity = start(true).get();
        buy(activity, GoogleBilling.SKU_6, Activity.RESULT_CANCELED, null);
        assertEquals(NOT_PAID, nextPayResult());
        // A cancel reports not paid without showing a dialog.
        assertNull(getLatestAlertDialog());

        // RESULT_OK without INAPP_PURCHASE_DATA makes the stub's Purchase parse fail, a -1002
        // failure, which should show an error dialog.
        buy(activity, GoogleBilling.SKU_6, Activity.RESULT_OK, new Intent());
        assertEquals(NOT_PAID, nextPayResult());
        assertTrue(shadowOf(getLatestAlertDialog()).getMessage().toString().startsWith("Error: Error purchasing: "));
    }

    @Test
    public void buyWithoutBillingShowsAttention() throws Exception {
        // With no billing service setup fails, so buying should show "Attention!" and still tell
        // the game it was not paid.
        start(false);
        GoogleBilling.getInstance().googlePlayPay(GoogleBilling.SKU_6);
        assertEquals("Attention!", shadowOf(getLatestAlertDialog()).getTitle());
        assertEquals(NOT_PAID, nextPayResult());
    }

    @Test
    public void activityResultIsTakenOnlyForTheFlowStarted() {
        start(true);
        GoogleBilling.getInstance().googlePlayPay(GoogleBilling.SKU_648);
        // Only the request code the flow was started with, RC_REQUEST, is taken; any other is left
        // to the activity.
        assertFalse(GoogleBilling.getInstance().googleActivityResult(GoogleBilling.RC_REQUEST + 1, Activity.RESULT_CANCELED, null));
        assertTrue(GoogleBilling.getInstance().googleActivityResult(GoogleBilling.RC_REQUEST, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void stopBillingTwiceIsHarmless() {
        start(true);
        GoogleBilling billing = GoogleBilling.getInstance();
        billing.googlePlayPay(GoogleBilling.SKU_198);
        // Read before stopBilling, which drops the field.
        IabHelper helper = ReflectionHelpers.getField(billing, "mHelper");
        billing.stopBilling();
        billing.stopBilling();
        // A disposed helper has no purchase listener, so it turns the result down.
        assertFalse("disposed", helper.handleActivityResult(GoogleBilling.RC_REQUEST, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void runPayResultNotPaidOnlyTellsTheGame() throws Exception {
        start(true);
        GoogleBilling.runPayResult(false, "", "", "", "");
        assertEquals(NOT_PAID, nextPayResult());
        // A result that is not paid saves no order.
        assertTrue(ShadowGoogleBilling.orders.isEmpty());
    }

    @Test
    public void showMessageBoxShowsTitleAndMessage() {
        start(false);
        GoogleBilling.getInstance().showMessageBox("Shop", "Chips added");
        assertEquals("Shop", shadowOf(getLatestAlertDialog()).getTitle());
        assertEquals("Chips added", shadowOf(getLatestAlertDialog()).getMessage());
    }

    @Test
    public void facebookEventsAreRecordedUnderOurAppId() throws Exception {
        start(false);
        AdsDelegate.initFB();
        AdsDelegate.activatedAppFB();
        AdsDelegate.eventFBRegister("email");
        AdsDelegate.eventFBLogin("email");
        AdsDelegate.eventFBPurchase("USD", "chips", GoogleBilling.SKU_6, 2.5f);
        Map<?, ?> persisted = null;
        String events = "";
        // Up to 100 tries of 100 ms; four recorded events split the text into five parts, which
        // ends the wait. onContextStop flushes the queued events to the file read next.
        for (int i = 0; i < 100 && events.split("_eventName").length < 5; i++) { // the SDK adds the 4 events on its own threads
            Thread.sleep(100);
            AppEventsLogger.onContextStop();
            try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("AppEventsLogger.persistedevents"))) {
                persisted = (Map<?, ?>) in.readObject();
            }
            events = persisted.values().toString();
        }
        // The persisted map is keyed by app id, so one key means every event went under one app
        // id.
        assertEquals("one app id for all events", 1, persisted.size());
        assertEquals(app.getString(R.string.FACEBOOK_APP_ID), ReflectionHelpers.callInstanceMethod(persisted.keySet().iterator().next(), "getApplicationId"));
        // SKU_6 is expected to be sent as "showhand.shop.item.5", and eventFBPurchase to log an
        // add to cart worth 2.5.
        for (String recorded : new String[] {"fb_mobile_activate_app\"", "\"Register\"", "\"Login\"", "fb_mobile_add_to_cart\"",
                "\"_valueToSum\":2.5", "\"fb_currency\":\"USD\"", "\"fb_content_type\":\"chips\"", "\"fb_content_id\":\"showhand.shop.item.5\""})
            assertTrue(events, events.contains(recorded));
    }
}
