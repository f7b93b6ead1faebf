/*
 * Pulls the status and result strings out of the raw map an Alipay payment returns. A null map
 * leaves both fields null, and so does a missing key.
 */
package com.cydeza.meicloud.bean;

import java.util.Map;

/**
 * Result map of an Alipay payment (keys resultStatus, result and memo; memo is not used).
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
