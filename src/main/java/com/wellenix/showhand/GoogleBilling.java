/*
 * Runs Google Play in-app purchases for the game and hands each result to native code. The
 * constructor stores the activity and the instance in static fields and starts IabHelper setup at
 * once; on success it queries the inventory and consumes any owned item from SKUS. A purchase
 * begins in googlePlayPay, comes back through googleActivityResult into mPurchaseFinishedListener,
 * is consumed, and then mOnConsumeFinishedListener calls runPayResult. runPayResult saves the
 * order, sends a verification request and queues payResult on the GL thread. Each failure also
 * reaches payResult, with empty strings.
 */
package com.wellenix.showhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.wellenix.showhand.google.R;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GoogleBilling {
	
    private static final String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    public static final String TAG = "TrivialDrive";
    static final int RC_REQUEST = 10001;
    public static final String SKU_30 = "showhand.shop.item.10";
    public static final String SKU_128 = "showhand.shop.item.20";
    public static final String SKU_198 = "showhand.shop.item.50";
    public static final String SKU_648 = "showhand.shop.item.100";
    public static final String SKU_6 = "showhand.shop.item.5";


    /**
     * checkConsumeSku walks this array at startup, so an item missing from it is never consumed
     * there.
     */
    public static final String[] SKUS = new String[] {
    	SKU_6, SKU_30, SKU_128, SKU_198, SKU_648
    };
    
    
    
	private IabHelper mHelper = null;
	/**
	 * Static so the static runPayResult can read resources; a GoogleBilling must be constructed
	 * before runPayResult is called.
	 */
	private static Activity context;
	/**
	 * Only the successful setup callback sets this to true, and googlePlayPay checks it before
	 * starting a purchase.
	 */
	private boolean iap_is_ok = false;
	private static GoogleBilling instance;
	
	private static int s_inventoryIdx = 0;
	
	 private Inventory _inventory;
     
     // Listener that's called when we finish querying the items and subscriptions we own
     IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
         public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
             Log.d(TAG, "~~~~ Query inventory finished.");
             // On failure only the error dialog appears; no leftover items are consumed.
             if (result.isFailure()) {
                 complain("Failed to query inventory: " + result);
                 return;
             }

 
             Log.d(TAG, "~~~~ Query inventory was successful.");
             _inventory = inventory;
             
             checkConsumeSku(_inventory);
         }
     };
     
	 // Called when the consumption of leftover purchases at startup is complete
	  private IabHelper.OnConsumeMultiFinishedListener mInitConsumeFinishedListener =
	            new IabHelper.OnConsumeMultiFinishedListener() {
	            @Override
	            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
	                // Results here are only logged, so items consumed at startup are not passed to
	                // runPayResult or the game.
	                Log.i(TAG, "~~~~ OnConsumeMultiFinishedListener size:"+results.size());
	
	                for (int i=0;i<results.size();++i) {
	                	IabResult result = results.get(i);
	                	Log.i("blackjack", "~~~  result:"+result.isSuccess());
	                }
	                
	            }
	        };
	 // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Consumption succeeded, so the purchase details are read and handed to runPayResult
            // as a success.
            if (result.isSuccess()) {
            	Log.i("blackjack", "~~~ result.isSuccess(): ");
                showMessage("支付成功 够买非受管理商品", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                
                
                String packageName = purchase.getPackageName();
    	    	String orderId = purchase.getOrderId();
    	    	String productId = purchase.getSku();
    	    	String purchaseToken = purchase.getToken();
            	Log.i("blackjack", "~~~~ pn:" + packageName +
            			" pi:" + productId +
    	    			" pt:" + purchaseToken);  
    		    runPayResult(true, packageName, orderId, productId, purchaseToken);
                
            }
            else {
            	Log.i("blackjack", "~~~~ Error while consuming: " + result);
            	// Failures pass empty strings so native code gets the same five arguments each
            	// time.
            	runPayResult(false, "", "", "", "");
            }
            
        }
    };

 // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
            	Log.i("blackjack", "~~~~ result.isFailure(): " + result  + ", purchase: " + info);
            	// A response of -1005 skips the error dialog, but the failure is still sent to the
            	// game below.
            	if(result.getResponse()!=-1005){
            		 complain("Error purchasing: " + result);
            	}
            	
            	runPayResult(false, "", "", "", "");
                return;
            }

        	Log.i("blackjack", "~~~~ onIabPurchaseFinished info:" + info);

        	// The item is consumed right after purchase so it can be bought again; the game is
        	// told only when consumption ends.
        	mHelper.consumeAsync(info, mOnConsumeFinishedListener);
            
        }
    };
			
    // Saves the order, sends it for verification and reports the result to the game
    public static void runPayResult(boolean isOk, String packageName, String orderId, String productId, String purchaseToken) {
    	
        // Only a success saves the order and builds a verification request; both cases still reach
        // payResult below.
        if (isOk) {

        	saveOrderInfo(
        			packageName, 
        			orderId, 
        			productId, 
        			purchaseToken
        			);

    		String url = context.getString(R.string.GOOGLE_BILLING_VERIFY);
    		
    		String userId = getUserId();
    		
            // For userId 42 this gives
            // base?userId=42&packageName=p&orderId=o&productId=showhand.shop.item.10&purchaseToken=t,
            // with values appended as they are.
            url += "?userId=" + userId;
            
            url += "&packageName="+packageName;
            url += "&orderId="+orderId;
            url += "&productId="+productId;
            url += "&purchaseToken="+purchaseToken;

            new TaskHttpRequest().execute(url);
        	Log.i("blackjack", "~~~~ url:" + url);
        }
    	
        
    	// payResult is queued on the Cocos2d-x GL view's thread rather than called on the billing
    	// callback's thread.
    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

			@Override
			public void run() {
		    	payResult(isOk, 
		    			packageName, 
		    			orderId, 
		    			productId, 
		    			purchaseToken);
			}
    		
    	});
    	

    }

    public static GoogleBilling getInstance() {
    	return instance;
    }
    
    /**
     * Implemented in native code through JNI; runPayResult calls it before sending the
     * verification request.
     */
    public static native void saveOrderInfo(
    		String packageName, 
    		String orderId, 
    		String productId, 
    		String purchaseToken);
    
    public static native String getUserId();
	public static native void payResult(boolean ok, String packageName, String orderId, String productId, String purchaseToken);

	/**
	 * Setup begins during construction, so the helper is in use before any other method is called.
	 */
	public GoogleBilling(Activity pContext) {
		context = pContext;
		instance = this;
		initBilling();
	}

	private void complain(String message) {
	    alert("Error: " + message);
	}

	/**
	 * Shows an error dialog whose OK button only dismisses it.
	 */
	private void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(context);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
	
	public void showMessage(String title, String message) {
    }
	
	public void showMessageBox(String title, String message) {
		 new AlertDialog.Builder(context)
		    .setTitle( title )
		    .setMessage( message )
		    .setPositiveButton("OK", null)
		    .show();
	}
	
	 private void initBilling() {
		 mHelper = new IabHelper(context, base64EncodedPublicKey);
		 // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true);
	        
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {

	                // On failure iap_is_ok stays false, so each later googlePlayPay shows the
	                // message box and reports a failure.
	                if (!result.isSuccess()) {
	                	Log.i("blackjack", "~~~~ onIabSetupFinished:" + iap_is_ok);
                        return;
	                }
	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                
	                iap_is_ok = true;	                
	                
	                Log.i("blackjack", "~~~~ onIabSetupFinished:" + iap_is_ok);
	                
	                 // The inventory query runs only after a successful setup, since the helper
	                 // needs setup first.
	                 mHelper.queryInventoryAsync(mGotInventoryListener);
	                
	            }
	        });
	 }
	 
	 // 如果有哪个商品没有消费，就把消费了。（通常没有）
	 private void checkConsumeSku(Inventory inventory) {
			 // If the user owns showhand.shop.item.10 and showhand.shop.item.50, the list holds
			 // two purchases and both are consumed in one asynchronous call; an empty list is
			 // still passed.
			 List<Purchase> targetList = new ArrayList<Purchase>(); 
			 for (int i=0; i<SKUS.length; ++i) {
				 String sku = SKUS[i];
				 Purchase purchase = inventory.getPurchase(sku);
			        if (purchase != null) {
			        	Log.i(TAG, "~~~~ We have " + sku + ". Consuming it.");
					    targetList.add(purchase);
			        }
			        else {
			        	Log.i(TAG, "~~~~ We have NOT " + sku + ". Consuming it.");
			        }
			 }
			 mHelper.consumeAsync(targetList, mInitConsumeFinishedListener);
	 }
	    
	 public void googlePlayPay(final String info) {
		 // Runs on the UI thread because the purchase flow starts an activity and the failure
		 // branch shows a dialog.
		 context.runOnUiThread(new Runnable() {
	            public void run() {
	        if(iap_is_ok==true){
	        	// launch the purchase UI flow.
	            // We will be notified of completion via mPurchaseFinishedListener
	        	try {
	    		Log.i("blackjack", "~~~~ buy info:" + info);
	            // The info string from the game is used as the SKU; the response comes through
	            // googleActivityResult with RC_REQUEST.
	            mHelper.launchPurchaseFlow(context, info, RC_REQUEST,
	                    mPurchaseFinishedListener);
	        	}catch (Exception e) {
	        		Log.i("blackjack", "~~~~ buy error:" + e.getMessage());
	        	}
	        }
	        else{
	        	// Setup did not succeed, so the user is warned and the game gets a failed result
	        	// at once.
	        	showMessageBox("Attention!", "Google Play initialize faild and you can not excharge now.Please ensure that the city you live is under the support of Google Play Payment and restart the game!");	
	        	GoogleBilling.runPayResult(false, "", "", "", "");
	        }
		 
	            }
		 });
    }
	    
	 /**
	  * The activity must forward its onActivityResult here, or the purchase listener never runs;
	  * the return value tells whether the helper handled the request.
	  */
	 public boolean googleActivityResult(int requestCode, int resultCode, Intent data) {
		 return mHelper.handleActivityResult(requestCode, resultCode, data);
	 }
	 
	 public void stopBilling() {
		 // The null check lets stopBilling be called more than once without disposing twice.
		 if (mHelper != null)
			 mHelper.dispose();
		 mHelper = null;
	 }
    
}
