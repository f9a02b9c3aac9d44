// Stand-in for Alipay's client SDK (billing, not rebuilt): charges nothing and answers unpaid (6001, cancelled by the user).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
