/*
 * STAND-IN. The pay module that direct-pay products (payPolicy "2") are handed to on
 * eventOpenULPay, for running the SDK where no payment service can be had. Billing answers unpaid
 * (payFailed) unless a test's own call to setBillingAnswer says otherwise; the answer goes to the
 * game's /c/payResult with the request's payId and userData.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.ULModuleBaseSdk.PayEvent;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

public class ULStubPay {
    private static PayEvent billingAnswer = PayEvent.payFailed;

    public ULStubPay() {
        ULEventBus.getInstance().addListener("eventOpenULPay", 100, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                JsonObject request = ((JsonValue) event.data).asObject();
                ULModuleBaseSdk.sendPayResult(billingAnswer, ULUtils.getString(request, "payId", ""),
                        ULUtils.getString(request, "userData", ""));
            }
        });
    }

    /** For a test's own call only: what billing answers from now on. */
    public static void setBillingAnswer(PayEvent answer) {
        billingAnswer = answer;
    }
}
