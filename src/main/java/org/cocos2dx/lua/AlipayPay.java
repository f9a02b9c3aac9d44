/*
 * Connects in-game purchases to the Alipay SDK and reports each outcome to the native game layer
 * through aliPayCallback. getInstance must run first, on a thread that has a Looper: it caches the
 * activity and builds the shared Handler that every other step posts to. payForAlipay stores the
 * product in static fields and calls pay, which builds and signs an order string, runs PayTask in
 * the background and hands its result to the Handler. The Handler turns that result into "success"
 * or "fail" and also shows or dismisses the progress dialog. DES string helpers and an
 * asynchronous JSON POST helper, which stores the response in res, share the same static state.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.alipay.pay.Base64;
import com.alipay.pay.PartnerConfig;
import com.alipay.pay.PayResult;
import com.alipay.pay.SignUtils;
import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AlipayPay{
    static String TAG = "dylog";
    private static final String PurchaseGetRSAURL = "http://api.shop.example:9090/store/alipay/getRsaKey.action";
    private static final String PurchaseServerNotificationURL = "http://api.shop.example:9090/store/alipay/RSANotifyReceiver.action";
    /**
     * Message codes dispatched by the Handler switch; they must stay distinct from SDK_PAY_FLAG,
     * SDK_PAY_FAIL and IApp__pay, or one case would swallow another.
     */
    private static final int DISMISS_PROGRESS = 1562;
    private static final int SHOW_PROGRESS = 1561;
    /**
     * Created by the SHOW_PROGRESS case and set back to null only by closeProgress.
     */
    private static ProgressDialog mProgress = null;
    private static final int SDK_CHECK_FLAG = 2;
    private static Handler mHandler;
    private static AppActivity gameAct;
    private static AlipayPay mAlipayPay;

    /**
     * Holds the body of the most recent 200 response from sendPostRequest; it is shared by every
     * request, so a later call overwrites it.
     */
    private static String res = null;
    private static byte[] iv = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };
    private static String Key = "CHANGEME";
    /**
     * Read by getOrderInfo for the subject, body and total_fee; productNum stays 1 unless other
     * code assigns it.
     */
    public static String productName = "";
    public static String taOrderId = "";
    public static int productNum = 1;
    public static float productPrice = 0;

    /**
     * The first call creates the instance and runs init; payForAlipay uses mAlipayPay directly, so
     * it needs this call to have happened first.
     */
    public static AlipayPay getInstance(){
        if(mAlipayPay == null){
            mAlipayPay = new AlipayPay();
            mAlipayPay.init();
        }
        return mAlipayPay;
    }

    public void init() {
        // The activity is captured once, on the first getInstance call.
        gameAct = AppActivity.activity_instance;
        // The no-argument Handler binds to the Looper of the calling thread, so every case below
        // runs on that thread in the order the messages were sent.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case SHOW_PROGRESS: {
                            mProgress = new ProgressDialog(gameAct);
                            mProgress.setMessage("请稍后");
                            mProgress.setIndeterminate(true);
                            mProgress.setCancelable(true);
                            mProgress.show();
                        break;
                    }

                    case DISMISS_PROGRESS: {
                            // Assumes SHOW_PROGRESS was handled earlier; pay sends SHOW_PROGRESS
                            // before its AsyncTask, and the Handler keeps that order.
                            mProgress.dismiss();
                        break;
                    }
                    case SDK_PAY_FLAG: {
                        // msg.obj is the raw result string returned by PayTask.pay in
                        // requestPurchase.
                        PayResult payResult = new PayResult((String) msg.obj);

                        // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                        if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                            gameAct.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "pay Success !" + taOrderId);
                                    aliPayCallback("success");
                                }
                            });
                        } else {
                            // Any status other than "9000" is reported to the native layer as
                            // "fail".
                            gameAct.runOnUiThread(new Runnable() {
                                public void run() {
                                    aliPayCallback("fail");

                                    Log.d(TAG, "pay fail1 !!!");
                                }
                            });

                        }
                        break;

                    }
                    // Sent when building or signing the order throws in requestPurchase.
                    case SDK_PAY_FAIL: {
                        gameAct.runOnUiThread(new Runnable() {
                            public void run() {
                                aliPayCallback("fail");
                                Log.d(TAG, "pay fail2 !!!");
                            }
                        });
                        break;
                    }
                    // Sent by sendPostRequest after a 200 response; the runnable has an empty
                    // body, so the response is kept only in res.
                    case IApp__pay: {
                        gameAct.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                        break;
                    }
                }
            }
        };

    }

    /**
     * Encrypts with DES in CBC mode, PKCS5 padding, the static key and iv, then Base64-encodes the
     * result. Padding rounds up to whole 8-byte blocks, so "abc" gives 8 bytes and 12 Base64
     * characters, and an 8-byte input gives 16 bytes and 24 characters. If any step throws, a
     * single space is returned.
     */
    public static String getEncString(String encryptString) {
        String encstr = " ";
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(Key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            // Uses the platform default charset, as getDesString does when it rebuilds the string,
            // so a round trip only matches when both sides use the same charset.
            byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
            encstr = Base64.encode(encryptedData);
        } catch (Exception e) { }
        return encstr;
    }

    /**
     * Reverses getEncString: Base64-decodes, then DES-decrypts with the same key and iv. Returns a
     * single space on any failure, for example input that is not valid Base64 or has bad padding.
     */
    public static String getDesString(String decryptString) {
        String decstr = " ";
        try {
            byte[] byteMi = Base64.decode(decryptString);
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(Key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            byte decryptedData[] = cipher.doFinal(byteMi);
            decstr = new String(decryptedData);
        } catch (Exception e) { }
        return decstr;
    }

    /**
     * Runs on a new thread, so the caller never waits. The body is sent as UTF-8 JSON, and each
     * header in the map is added as given.
     */
    public static void sendPostRequest(final String url, final HashMap<String, String> headers, final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringEntity entity = new StringEntity(params, "UTF-8");
                    entity.setContentType("application/json");
                    entity.setContentEncoding("UTF-8");

                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setEntity(entity);

                    if (headers != null) {
                        Set<String> keys = headers.keySet();
                        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
                            String key = i.next();
                            String value = headers.get(key);
                            httpPost.addHeader(key, value);
                        }
                    }

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httpPost);

                    // Only a 200 status updates res and notifies the Handler; for any other status
                    // the log line below prints whatever res held before.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        try {
                            res = EntityUtils.toString(response.getEntity());

                            Message msg = new Message();
                            msg.what = IApp__pay;
                            mHandler.sendMessage(msg);

                        } catch (Exception e){
                            Log.d("dylog", "post请求提交失败:");
                        }
                    }
                    Log.d("dylog", "res==" + res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Implemented in the native library; DXManager also reports its results through
     * aliPayCallback, using the same "success" and "fail" strings.
     */
    public static native void loginCallback(String userId, String token);
    public static native void shareCallback(String status);
    public static native void aliPayCallback(String status);

    /**
     * Requires getInstance to have run, because it calls pay on mAlipayPay.
     */
    public static void payForAlipay(String name, float price){
        productName = name;
        productPrice = price;
        mAlipayPay.pay();
    }

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_PAY_FAIL = -1;
    private static final int IApp__pay = 3;

    /**
     * When all four PartnerConfig values are set, the order is placed at once. Otherwise a
     * progress dialog is shown around an empty AsyncTask, and requestPurchase still runs
     * afterwards, where checkInfo decides whether to go on.
     */
    public void pay() {
        if (PartnerConfig.PARTNER != null && PartnerConfig.SELLER != null
                && PartnerConfig.RSA_PRIVATE != null && PartnerConfig.RSA_ALIPAY_PUBLIC != null) {
            requestPurchase();
        } else {
            Message msg = new Message();
            msg.what = SHOW_PROGRESS;
            mHandler.sendMessage(msg);
            // doInBackground does nothing; onPostExecute runs on the main thread once it finishes,
            // dismisses the dialog and then places the order.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onCancelled() {
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {

                    Message msg = new Message();
                    msg.what = DISMISS_PROGRESS;
                    mHandler.sendMessage(msg);
                    Log.d(TAG, "pay success !!!");
                    requestPurchase();
                }

            }.execute();
        }

    }

    /**
     * If checkInfo fails, no message is sent, so the native layer gets no callback for this
     * attempt.
     */
    private void requestPurchase()
    {
        if (checkInfo()) {

            try {
                String orderInfo = getOrderInfo();
                Log.d(TAG, "pay orderInfo !!!" + orderInfo);
                String signType = getSignType();
                String strsign = sign(signType, orderInfo);
                // 仅需对sign 做URL编码
                strsign = URLEncoder.encode(strsign);
                // 完整的符合支付宝参数规范的订单信息
                final String info = orderInfo + "&sign=" + "\"" + strsign
                        + "\"" + "&" + getSignType();


                // The final string is the signed order info, then sign="…", then sign_type="RSA".
                // PayTask.pay is called inside doInBackground so it runs off the main thread, and
                // its result string goes to the Handler as SDK_PAY_FLAG.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... arg0) {
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = new PayTask(gameAct).pay(arg0[0]);
                        mHandler.sendMessage(msg);
                        return null;
                    }
                }.execute(info);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = SDK_PAY_FAIL;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Only partner and seller are checked here; the RSA keys are not.
     */
    private boolean checkInfo() {
        String partner = PartnerConfig.PARTNER;
        String seller = PartnerConfig.SELLER;
        if (partner == null || partner.length() <= 0 || seller == null
                || seller.length() <= 0)
            return false;
        return true;
    }

    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * Signs content with the RSA private key from PartnerConfig; sign_type is appended after
     * signing, so it is not part of the signed text.
     */
    private String sign(String signType, String content) {
        return SignUtils.sign(content, PartnerConfig.RSA_PRIVATE);
    }

    /**
     * Builds key="value" pairs joined by "&". The fields are partner, seller_id, out_trade_no,
     * subject, body, total_fee and notify_url. total_fee uses the float's string form, so a price
     * of 6 becomes "6.0".
     */
    private String getOrderInfo()
    {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\""+PartnerConfig.PARTNER + "\"";
        int channelID = 501;
        String version = "1.0";
        String userID = "001";
        // This query becomes part of notify_url: the notification address, then
        // "?platform=0&channelID=501&version=1.0&userID=001".
        String url_ext = "platform=0&channelID="+channelID+"&version="+version+"&userID="+userID;
        String notify_url = PurchaseServerNotificationURL + "?" + url_ext;

        // 签约卖家支付宝账号
        orderInfo += "&" + "seller_id=" + "\"" + PartnerConfig.SELLER + "\"";

        // 商户网站唯一订单号
        Date date = new Date();
        // The cast keeps only the low 32 bits of the millisecond timestamp, so the value can be
        // negative; for example, 4294967297 ms becomes 1.
        int out_trade_no =  (int)date.getTime();
        orderInfo += "&" + "out_trade_no=" + "\"" + out_trade_no + "\"";

        // 商品名称
        orderInfo += "&" + "subject=" + "\"" + "蜡笔小新糖果世界 v" + version + " " + productName + " " + productNum + "份" + "\"";

        // 商品详情
        orderInfo += "&" + "body=" + "\"" + "蜡笔小新糖果世界 v" + version + " " + productName + " " + productNum + "份" + "\"";

        // 商品金额
        orderInfo += "&" + "total_fee=" + "\"" + productPrice + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&" + "notify_url=" + "\"" + notify_url + "\"";

        // Uses the full long timestamp, unlike out_trade_no; it is only logged when a payment
        // succeeds.
        taOrderId = date.getTime() + "蜡笔小新糖果世界 v" + version + " " + productName + " " + productNum + "份";

        return orderInfo;
    }

    // dialog
    void closeProgress() {
        // Unlike the DISMISS_PROGRESS case, this checks for null and clears the field, so calling
        // it twice is harmless.
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * On cancel, sends a back-key press to the activity with a null KeyEvent, so that activity's
     * onKeyDown must handle a null event.
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }



}
