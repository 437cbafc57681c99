package com.tornero.airbiz.wxapi;

import java.util.Map;

/**
 * The outcome of an Alipay payment, from the map PayTask.payV2 returns: "9000" in resultStatus
 * means paid.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
