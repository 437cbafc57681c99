package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the Alipay SDK, which can't be had here. Paying is not rebuilt: every payment
 * ends as Alipay reports a payment the user left unfinished (resultStatus 6001), so the bill stays
 * unpaid.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "the payment was not completed");
        return result;
    }
}
