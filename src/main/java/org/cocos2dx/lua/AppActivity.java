/*
 * Main activity: on create it stores itself in a static field and creates the Alipay and DX
 * singletons, and it hands the back key to DXManager's exit flow.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static AppActivity activity_instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity_instance = this;
        AlipayPay.getInstance();
        DXManager.getInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DXManager.getInstance().exitGame();
            // Consuming the key stops the default back handling from finishing the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
