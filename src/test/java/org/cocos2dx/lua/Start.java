/*
 * Calls each entry point once in order and prints what comes back: an Alipay payment, a DXManager
 * payment, an encrypt and decrypt round trip, and the back key answered with cancel.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The start: does the engine's part (starts the app from the manifest under Robolectric) and calls what the
// Lua scripts call, with the -D values that README gives; the plain test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        System.out.println("> AlipayPay.payForAlipay");
        // price must parse as a float, or this throws before any payment starts.
        AlipayPay.payForAlipay(System.getProperty("name", "金币"), Float.parseFloat(System.getProperty("price", "6")));
        // Waiting for the callback keeps Alipay's background work from overlapping the DXManager
        // call; the shadow prints the status itself.
        ShadowAlipayPay.next();

        System.out.println("> DXManager.pay");
        DXManager.getInstance().pay(System.getProperty("index", "1"));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        String enc = AlipayPay.getEncString(System.getProperty("text", "你好，世界"));
        System.out.println("getEncString: " + enc + "\ngetDesString: " + AlipayPay.getDesString(enc));

        System.out.println("> back key");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints the dialog's message and the negative button's label before pressing that button.
        System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " -> " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper lets the click's posted work finish, so the printed state is the one
        // after cancel.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Game running: " + !activity.isFinishing());
    }
}
