// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing stand-in): every payment answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String status = "4000";

    /**
     * The activity is ignored, and payV2 never opens Alipay's payment screen.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: the result status the next payV2 calls answer. */
    static void setResultStatusForTest(String resultStatus) {
        status = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
