// Stand-in for China Telecom's Egame billing SDK (not rebuilt): charges nothing and answers unpaid; exit asks in a dialog.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.Map;

public class EgamePay {
    private static final int NO_TOOL = -1;
    private static boolean paid = false;

    public static void init(Activity activity) {
    }

    /**
     * Charges nothing, unlike the real SDK: the outcome comes only from toolsAlias and the static
     * paid flag.
     */
    public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
        if (TextUtils.isEmpty(params.get("toolsAlias"))) {
            listener.payFailed(params, NO_TOOL);
        } else if (paid) {
            listener.paySuccess(params);
        } else {
            listener.payCancel(params);
        }
    }

    public static void exit(Activity activity, final EgameExitListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.exit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .show();
    }
}
