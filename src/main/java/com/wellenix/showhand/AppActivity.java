package com.wellenix.showhand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's activity: shows the engine's GL view and joins AdsDelegate and GoogleBilling to it.
 * The game's C++ calls the rest.
 */
public class AppActivity extends Activity {

    private GoogleBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
        new AdsDelegate(this);
        billing = new GoogleBilling(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billing.googleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        billing.stopBilling();
        super.onDestroy();
    }
}
