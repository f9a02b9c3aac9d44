/*
 * Runs the app under Robolectric against the stubbed billing SDKs and checks each path the game
 * can call: Alipay and Egame payment, signing, the back-key exit flow, string encryption and the
 * HTTP post. Payment outcomes reach the game through ShadowAlipayPay's queue, which next() drains
 * while running the main looper. Tests steer the stubs by writing their private static fields
 * through set(). Each test starts from cleared singletons and ends with both stubs put back to
 * unpaid.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.alipay.pay.Base64;
import com.alipay.pay.PartnerConfig;
import com.alipay.pay.SignUtils;
import com.alipay.sdk.app.PayTask;
import com.calnevel.android.lbxx.XiaoXinApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.egame.terminal.paysdk.EgamePay;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.Permission;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private AppActivity activity;

    // Each test starts the app anew, as a new process would: the singletons go.
    @Before
    public void start() throws Exception {
        set(DXManager.class, "instance", null);
        set(AlipayPay.class, "mAlipayPay", null);
        // Without this, callbacks left over from an earlier test would be returned by next() and
        // answer for this one.
        ShadowAlipayPay.callbacks.clear();
        // setup() runs onCreate, whose getInstance calls then meet the singleton fields cleared
        // above.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Static stub state outlives the test that changed it, so both stubs go back to their
     * defaults: 6001 for Alipay and paid false for Egame.
     */
    @After
    public void unpaid() throws Exception {
        set(PayTask.class, "resultStatus", "6001");
        set(EgamePay.class, "paid", false);
    }

    /**
     * Reflection reaches private fields; the null receiver means only static fields can be set
     * this way.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void startsTheApplicationThenAppActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XiaoXinApplication);
        assertSame(activity, AppActivity.activity_instance);
    }

    @Test
    public void alipayAnswersFromResultStatus() throws Exception {
        // With the stub's default 6001 the game hears fail; only after 9000 is written does the
        // same call answer success.
        AlipayPay.payForAlipay("金币", 6);
        assertEquals("fail", ShadowAlipayPay.next());
        set(PayTask.class, "resultStatus", "9000");
        AlipayPay.payForAlipay("金币", 6);
        assertEquals("success", ShadowAlipayPay.next());
    }

    @Test
    public void aSigningFailureAnswersFailWithoutReachingAlipay() throws Exception {
        set(PayTask.class, "resultStatus", "9000");
        // A string that is not a Base64 PKCS#8 key makes signing throw, and fail is expected even
        // with the stub set to 9000; finally restores the static key for later tests.
        String key = PartnerConfig.RSA_PRIVATE;
        PartnerConfig.RSA_PRIVATE = "no key";
        try {
            AlipayPay.payForAlipay("金币", 6);
            assertEquals("fail", ShadowAlipayPay.next());
        } finally {
            PartnerConfig.RSA_PRIVATE = key;
        }
    }

    @Test
    public void signatureVerifiesWithThePublicHalfOfTheKey() throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // The public key is rebuilt from the private CRT key's modulus and public exponent.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PartnerConfig.RSA_PRIVATE)));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        signature.update("subject=\"金币\"".getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.decode(SignUtils.sign("subject=\"金币\"", PartnerConfig.RSA_PRIVATE))));
    }

    @Test
    public void egameAnswersTheGame() throws Exception {
        // Index 1 with paid false reaches the stub's payCancel; index 7 is expected to reach
        // payFailed with -1, the stub's code for an empty toolsAlias. Each failure both toasts and
        // sends fail.
        DXManager.getInstance().pay("1");
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("fail", ShadowAlipayPay.next());
        DXManager.getInstance().pay("7");
        assertEquals("支付失败：-1", ShadowToast.getTextOfLatestToast());
        assertEquals("fail", ShadowAlipayPay.next());
        set(EgamePay.class, "paid", true);
        DXManager.getInstance().pay("1");
        assertEquals("success", ShadowAlipayPay.next());
    }

    @Test
    public void backKeyAsksBeforeTheGameExits() {
        // The back key must open a dialog rather than finish; pressing its negative button and
        // idling the looper to run posted work must leave the activity alive.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // onCancel is expected to open a second dialog that holds the confirm path.
        new AlipayPay.AlixOnCancelListener(activity).onCancel(null);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, exit);
        // System.exit would end the test JVM, so this manager turns it into a SecurityException
        // carrying the status; checkPermission allows everything else, including the reset in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(activity.getMainLooper()).idle();
            // fail throws an AssertionError, which the SecurityException catch does not swallow.
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void encryptsAndDecrypts() {
        assertEquals("你好，world", AlipayPay.getDesString(AlipayPay.getEncString("你好，world")));
        // Input that is not valid Base64 gives a single space rather than an exception.
        assertEquals(" ", AlipayPay.getDesString("not Base64!"));
    }

    @Test
    public void postsTheJsonWithTheHeaders() throws Exception {
        // The handler runs on the server's thread while the test thread reads the list.
        final List<String> got = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                got.add(exchange.getRequestHeaders().getFirst("Token") + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        server.start();
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Token", "t1");
            AlipayPay.sendPostRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/pay", headers, "{\"name\":\"金币\"}");
            String logged = "";
            // The post completes off the test thread, so this polls the dylog tag up to 500 times
            // 10 ms, about 5 s, keeping the newest message until it holds res==.
            for (int i = 0; i < 500 && !logged.contains("res=="); i++) {
                Thread.sleep(10);
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dylog")) {
                    logged = item.msg;
                }
            }
            assertEquals("res==ok", logged);
            // The handler recorded the Token header and the UTF-8 body joined by one space.
            assertEquals("t1 {\"name\":\"金币\"}", got.get(0));
        } finally {
            server.stop(0);
        }
    }
}
