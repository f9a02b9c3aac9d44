/*
 * Sends purchases through the Egame pay SDK and reports each result to the native layer through
 * AlipayPay.aliPayCallback. getInstance caches the activity and initializes the SDK before any pay
 * or exitGame call. It also handles the SDK's exit prompt.
 */
package org.cocos2dx.lua;

import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import java.util.HashMap;
import java.util.Map;

public class DXManager {
    private static DXManager instance = null;
    private static AppActivity gameAct;
    /**
     * Indexed by the decimal billing index passed to pay, from 0 to 18; for example, "8" maps to
     * "TOOL10".
     */
    private static String[] toolsAliases = {"000", "TOOL1", "TOOL2", "TOOL3", "TOOL4", "TOOL5", "TOOL6", "", "TOOL10", "", "TOOL7", "TOOL8", "TOOL9", "TOOL12", "TOOL13", "TOOL14", "TOOL15", "TOOL11", "004"};
    public static DXManager getInstance(){
        if(instance == null){
            instance = new DXManager();
            gameAct = AppActivity.activity_instance;
            instance.register();
        }
        return instance;
    }

    public void register(){
        EgamePay.init(gameAct);
    }

    public void pay(String billingIndex){
        // A non-numeric string throws NumberFormatException, and an index outside 0–18 throws
        // before the SDK is called.
        int index = Integer.parseInt(billingIndex);
        Log.e("dylog", billingIndex);
        // 设置paramsMap
        HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsAlias", toolsAliases[index]);
        EgamePay.pay(gameAct, payParams, new EgamePayListener() {
            @Override
            public void paySuccess(Map<String, String> params) {
                Log.e("dylog","ddddddd");
                AlipayPay.aliPayCallback("success");
            }

            @Override
            public void payFailed(Map<String, String> params, int errorInt) {
                Toast.makeText(gameAct, "支付失败：" + errorInt, Toast.LENGTH_SHORT).show();
                AlipayPay.aliPayCallback("fail");
            }

            @Override
            public void payCancel(Map<String, String> params) {
                Toast.makeText(gameAct, "支付已取消", Toast.LENGTH_SHORT).show();
                // Cancel is reported to the native layer as "fail", the same as a failed payment.
                AlipayPay.aliPayCallback("fail");
            }
        });
    }

    public void exitGame(){
        EgamePay.exit(gameAct, new EgameExitListener() {
            @Override
            public void exit() {
                Log.e("dylog","ssssssss");
                gameAct.finish();
                System.exit(0);
            }

            @Override
            public void cancel() {
            }
        });
    }
}
