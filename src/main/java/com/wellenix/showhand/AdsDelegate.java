/*
 * Sends app-activation and analytics events to Facebook through one shared AppEventsLogger. The
 * constructor stores the activity and the instance in static fields, and every static method reads
 * them, so an AdsDelegate must be built first. initFB must then run before activatedAppFB or any
 * event method, because those use the logger that initFB creates.
 */
package com.wellenix.showhand;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.wellenix.showhand.google.R;

public class AdsDelegate {
        
	/**
	 * Static so the static methods can reach the activity; each new AdsDelegate replaces it.
	 */
	private static Activity s_context;
	
    public AdsDelegate(Activity pContext) {
    	s_context = pContext;
    	instance = this;
    }
	
    private AppEventsLogger fbLogger;  
    private static AdsDelegate instance;
    
    /**
     * Reads the logger's application id and logs it beside the string resource so a mismatch shows
     * up in the log.
     */
    public static void initFB() {
		Log.i("cc", "~~~~ facebook init");
        instance.fbLogger = AppEventsLogger.newLogger(s_context);
        
        String appid = instance.fbLogger.getApplicationId();
		Log.i("cc", "~~~~ facebook appid:" + appid);
		Log.i("cc", "~~~~ facebook our appid:" + s_context.getString(R.string.FACEBOOK_APP_ID));
    }
    
    public static void activatedAppFB() {
    	String appid = s_context.getString(R.string.FACEBOOK_APP_ID);
		Log.i("cc", "~~~~ facebook activatedApp appid:" + appid);    	
    	// Activation uses the id from the resource, not the logger's own id.
    	AppEventsLogger.activateApp(s_context, appid);
    	
        appid = instance.fbLogger.getApplicationId();
		Log.i("cc", "~~~~ facebook appid:" + appid);
    	Log.i("cc", "~~~~ facebook our appid:" + s_context.getString(R.string.FACEBOOK_APP_ID));
    }
    
    public static void initGoogle() {

    }
    
	public static void eventFBRegister(String fb_registration_method) {
		instance.fbLogger.logEvent("Register");
	}
    public static void eventFBLogin(String fb_registration_method) {
		instance.fbLogger.logEvent("Login");
	}
    
    public static void eventAppFireworksLogin(String channel) {
    	
    }
    
    /**
     * Only the amount and the three parameters are sent; the event name is fixed.
     */
    public static void eventFBPurchase(String currencyType, String purchaseType, String productId, float amount) {
		Bundle purchase_params = new Bundle();
		purchase_params.putString("fb_currency", currencyType);
		purchase_params.putString("fb_content_type", purchaseType);
		purchase_params.putString("fb_content_id", productId);
		// The amount goes as the event's value to sum, and the Bundle holds currency, content type
		// and product id.
		instance.fbLogger.logEvent("fb_mobile_add_to_cart", amount, purchase_params);
	}
}
