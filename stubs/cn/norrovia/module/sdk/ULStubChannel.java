/*
 * STAND-IN. A channel (app-store billing and sign-in) for running the SDK where no channel SDK can
 * be had. Billing answers unpaid (payFailed) unless a test's own call to setBillingAnswer says
 * otherwise; sign-in gives a channel user id made from this device's user id, within the login
 * limit; with b_sdk_third_exit set in the config, the channel's own exit asks the player to confirm.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.DialogInterface;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.RpcPaths;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

public class ULStubChannel extends ULModuleBaseSdk {
    private static PayEvent billingAnswer = PayEvent.payFailed;
    private static int orderCount = 0;

    public ULStubChannel() {
        super();
        NorroViaManager.baseChannelInfo.set("isThirdExit", ULUtils.getConfigBoolean("b_sdk_third_exit", false));
        ULEventBus.getInstance().addListener("eventOnUserLogin", 100, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                login(ULUtils.toJsonObject((JsonValue) event.data, null));
            }
        });
    }

    /** For a test's own call only: what billing answers from now on. */
    public static void setBillingAnswer(PayEvent answer) {
        billingAnswer = answer;
    }

    private void login(JsonObject request) {
        JsonObject result = new JsonObject();
        if (!checkLoginLimit()) {
            result.set("code", 0);
            result.set("msg", "登录次数已达上限");
        } else {
            recordLoginCount();
            String channelUserId = "stub_" + ULUserId.get(NorroViaManager.getActivity());
            NorroViaManager.setChannelUserId(channelUserId);
            result.set("code", 1);
            result.set("channelUserId", channelUserId);
        }
        result.set("userData", ULUtils.getString(request, "userData", ""));
        NorroViaManager.JsonRpcCall(RpcPaths.USER_LOGIN_RESULT, result);
    }

    @Override
    public PayLevel getLevel() {
        return PayLevel.levelThird;
    }

    /** No channel price list of its own: the base pay info serves. */
    @Override
    public String getProductKey() {
        return "";
    }

    @Override
    protected void onOrderReady(PayOrder order, boolean isStopDispatch) {
        JsonObject value = order.getValue().asObject();
        if (billingAnswer == PayEvent.paySuccess) {
            orderCount++;
            reportPayResult(PayEvent.paySuccess, value, "stub-" + order.getPayCode() + "-" + orderCount, isStopDispatch);
        } else {
            notifyPayEvent(billingAnswer, value, isStopDispatch);
        }
    }

    @Override
    public void onPayEvent(PayEvent event) {
    }

    @Override
    public void onExitGame(final JsonValue value) {
        Activity activity = NorroViaManager.getActivity();
        String title = activity.getString(ULResource.getStringId(activity, "ul_common_dialog_title"));
        String exit = activity.getString(ULResource.getStringId(activity, "ul_btn_exit"));
        ULUtils.showConfirmDialog(activity, title, "确定退出游戏吗？", exit, "继续游戏",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleExitChoice(ExitChoice.exitConfirm, value);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleExitChoice(ExitChoice.exitCancel, value);
                    }
                });
    }

    @Override
    public void onExitChoice(ExitChoice choice) {
    }
}
