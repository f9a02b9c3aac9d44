// Stand-in for the Cocos2d-x engine's native side of AlipayPay's callbacks (a Robolectric shadow, test class path only): keeps and prints each one.
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlipayPay.class)
public class ShadowAlipayPay {
    public static final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

    @Implementation
    protected static void aliPayCallback(String status) {
        System.out.println("aliPayCallback: " + status);
        callbacks.add(status);
    }

    /** The next callback the game gets, running the main looper while Alipay's AsyncTask works (5 s at most). */
    public static String next() throws InterruptedException {
        for (int i = 0; i < 500 && callbacks.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return callbacks.poll();
    }
}
