/*
 * Abstract base for channel SDK modules that handle payment, exit and login limits. The
 * constructor wires the event bus: the prepare events re-register this module's listeners on
 * eventOpenPay and eventExitGame. A pay request is reported as requestPay, matched against product
 * info and handed to onOrderReady as a PayOrder. The subclass then reports the outcome through
 * notifyPayEvent or reportPayResult, which either answers the game via /c/payResult or
 * re-dispatches eventOpenPay for another listener. Priorities, pay messages and the base pay info
 * are static and shared by all instances. loadPayMessages must run before sendPayResult, or the
 * messages are null. Daily login counts are kept in shared prefs.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.norrovia.base.interfaces.PayRequestListener;
import cn.norrovia.utils.ULLocale;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class ULModuleBaseSdk extends ULBaseModule implements PayRequestListener {

    /**
     * These defaults hold until loadPayMessages calls loadPayPriorities. For pay the operator
     * value is the larger one; for exit the channel value is.
     */
    public static int payPriorityOperator = 1000;
    public static int payPriorityChannel = 100;
    public static int exitPriorityOperator = 100;
    public static int exitPriorityChannel = 1000;

    /**
     * Prefs file name and keys shared by checkLoginLimit and recordLoginCount.
     */
    private static final String LOGIN_LIMIT_KEY = "login_limit";
    private static final String LOGIN_COUNT_KEY = "login_count";
    private static final String LAST_LOGIN_TIME_KEY = "last_day_first_login_time";
    /**
     * Per-instance cache filled by getProductInfo.
     */
    private JsonObject productInfo = null;
    /**
     * Kept as fields so handleOpenPay and handleExitGame can unregister and re-register this same
     * listener instance.
     */
    ULEvent.Listener openPayListener;
    ULEvent.Listener exitGameListener;

    public enum PayLevel {
        levelOperator,
        levelThird,
    }

    public enum ReportType {
        requestPay,
        success,
        failed,
        cancel
    }

    public ULModuleBaseSdk() {
        super();
        // The listeners must exist before the handlers that later register them are set up.
        initListeners();
        registerEventHandlers();
    }

    private static void loadPayPriorities() {
        payPriorityOperator = ULUtils.getConfigInt("s_sdk_pay_priority_operator", 1000);
        payPriorityChannel = ULUtils.getConfigInt("s_sdk_pay_priority_channel", 100);
        exitPriorityChannel = ULUtils.getConfigInt("s_sdk_exit_priority_channel", 1000);
        exitPriorityOperator = ULUtils.getConfigInt("s_sdk_exit_priority_operator", 100);
    }

    /**
     * 获取支付产品信息。
     *
     * @return {@link #loadProductInfo(String)}
     */
    public JsonObject getProductInfo() {
        // A null result isn't cached, so the lookup runs again on the next call.
        if (null == productInfo) {
            productInfo = loadProductInfo(getProductKey());
        }
        return productInfo;
    }

    public abstract PayLevel getLevel();

    public abstract String getProductKey();

    /**
     * Uses the module's own config object if it exists, has at least one key and its first key
     * isn't "0". Otherwise it falls back to a copy of the base pay info without entries whose
     * payPolicy is "2". Example: base {"a":{"payPolicy":"1"},"b":{"payPolicy":"2"}} gives
     * {"a":{...}}. It returns null when neither source exists.
     */
    public static JsonObject loadProductInfo(String productKey) {
        JsonObject lProductInfo = null;
        if (!TextUtils.isEmpty(productKey)) {
            lProductInfo = ULUtils.getConfigObject(productKey, null);
        }
        if (lProductInfo != null && lProductInfo.names().size() >= 1 && !"0".equals(lProductInfo.names().get(0))) {
            return lProductInfo;
        }
        JsonValue lBasePayInfo = getBasePayInfo();
        if (lBasePayInfo == null) {
            return null;
        }
        // Re-parsing builds a separate object, so the removals below leave the cached basePayInfo
        // untouched.
        JsonObject lProductInfoCopy = JsonObject.readFrom(lBasePayInfo.toString());
        List<String> lOperatorKeys = new ArrayList<>();
        for (JsonObject.Member lMember : lProductInfoCopy) {
            JsonObject lValueObj = lMember.getValue().asObject();
            String lPayPolicy = ULUtils.getString(lValueObj, "payPolicy", "");
            if ("2".equals(lPayPolicy)) {
                lOperatorKeys.add(lMember.getName());
            }
        }
        // Keys are removed after the loop, not while the object is being iterated.
        for (String lKey : lOperatorKeys) {
            lProductInfoCopy.remove(lKey);
        }
        return lProductInfoCopy;
    }

    private static String paySucceededMessage;
    private static String payFailedMessage;
    private static String payCancelledMessage;

    /**
     * Each string falls back to its Chinese default when no localized value is found; this needs
     * NorroViaManager.getActivity to be available.
     */
    public static void loadPayMessages() {
        loadPayPriorities();
        paySucceededMessage = ULLocale.getString(NorroViaManager.getActivity(), "ul_pay_common_payment_succeeded", "支付成功");
        payFailedMessage = ULLocale.getString(NorroViaManager.getActivity(), "ul_pay_common_payment_failed", "支付失败");
        payCancelledMessage = ULLocale.getString(NorroViaManager.getActivity(), "ul_pay_common_payment_cancelled", "支付取消");
    }

    private void initListeners() {
        // The simple name of the concrete subclass, sent as channelName in every account report
        // from this module.
        String channelName = getClass().getSimpleName();
        openPayListener = new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                event.consume();
                // Expects the event data to be a JSON object; the requestPay report is sent before
                // the order is built.
                JsonValue value = (JsonValue) event.data;
                JsonObject extJsonObj = new JsonObject();
                extJsonObj.set("channelName", channelName);
                extJsonObj.set("reportType", ReportType.requestPay.name());
                reportAccountTask(value.asObject(), extJsonObj);
                onPayRequest(value);
            }
        };
        exitGameListener = new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                event.consume();
                onExitGame((JsonValue) event.data);
            }
        };
    }

    /**
     * channelName, price, reportType and channelOrderId come from extJsonObj; payType and payId
     * come from the request. A missing field is sent as "".
     */
    public static void reportAccountTask(JsonObject value, JsonObject extJsonObj) {
        String channelName = ULUtils.getString(extJsonObj, "channelName","");
        String price = ULUtils.getString(extJsonObj,"price","");
        String reportType = ULUtils.getString(extJsonObj, "reportType","");
        String channelOrderId = ULUtils.getString(extJsonObj,"channelOrderId","");
        String payType = ULUtils.getString(value, "payType","");
        String payId = ULUtils.getString(value, "payId","");
        ULEventBus.getInstance().dispatch("eventULAccountTask", ULUtils.buildAccountTaskJson("2", channelName,
                payType, price, reportType, payId, channelOrderId));
    }

    private void registerEventHandlers() {
        ULEventBus.getInstance().register("eventPrepareOpenPay", EventPriority.openPay(), new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                handleOpenPay();
            }
        });
        ULEventBus.getInstance().register("eventPrepareExitGame", EventPriority.exitGame(), new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                handleExitGame();
            }
        });
        // Consumes the event and exits straight away, without going through the exit dialog flow.
        ULEventBus.getInstance().register("eventExitGameWithoutThird", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                event.consume();
                NorroViaManager.exitGame();
            }
        });
    }

    private static JsonObject basePayInfo = null;

    /**
     * Same caching as productInfo: a missing config entry stays null and is read again on the next
     * call.
     */
    public static JsonObject getBasePayInfo() {
        if (basePayInfo == null) {
            basePayInfo = ULUtils.getConfigObject("o_sdk_common_base_pay_info", null);
        }
        return basePayInfo;
    }

    /**
     * Returns 1 when the product is missing or has no payPolicy field. Example: {"payPolicy":2}
     * gives 2.
     */
    public static int getPayPolicy(String payId) {
        JsonObject lProductInfo = ULUtils.getObject(getBasePayInfo(), payId, null);
        if (lProductInfo == null) {
            return 1;
        }
        return ULUtils.getInt(lProductInfo, "payPolicy", 1);
    }

    //登陆次数达到上限时，返回false
    public boolean checkLoginLimit() {
        // -1 (the default) or any negative value means no limit, 0 blocks every login, and a
        // positive value caps the count per calendar day.
        int loginMaxCount = ULUtils.getConfigInt("i_sdk_common_login_max_count", -1);
        ULLog.log("loginMaxCount=" + loginMaxCount);
        if (loginMaxCount == 0) {
            return false;
        }
        if (loginMaxCount > 0) {
            long lastLoginTime = ULSharedPrefs.getInstance().getLong(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY, LAST_LOGIN_TIME_KEY, 0);
            int loginCount = ULSharedPrefs.getInstance().getInt(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY,
                    LOGIN_COUNT_KEY, 0);
            Calendar calNow = Calendar.getInstance();
            int day_now = calNow.get(Calendar.DAY_OF_YEAR);
            int month_now = calNow.get(Calendar.MONTH);
            int year_now = calNow.get(Calendar.YEAR);
            Calendar calFirst = Calendar.getInstance();
            calFirst.setTimeInMillis(lastLoginTime);
            int day_first = calFirst.get(Calendar.DAY_OF_YEAR);
            int month_first = calFirst.get(Calendar.MONTH);
            int year_first = calFirst.get(Calendar.YEAR);
            // A limit applies only when the stored first-login time falls on today. Example: max 3
            // with count 3 stored today gives false; the same count stored yesterday gives true.
            // With no stored time, the default 0 maps to 1970, so the check passes.
            if(year_now == year_first && month_now == month_first && day_first == day_now &&loginCount >= loginMaxCount){
                ULLog.log(String.format("登录次数已达限制:loginCount=%d,loginMaxCount=%d", loginCount, loginMaxCount));
                return false;
            }
        }
        return true;
    }

    /**
     * Only a config value of 1, which is the default, forces login, and then only while the daily
     * login limit isn't reached; any other value returns false.
     */
    public boolean shouldForceLogin() {
        int isForceLogin = ULUtils.getConfigInt("i_sdk_common_force_login", 1);
        if (isForceLogin == 1) {
            return checkLoginLimit();
        }
        return false;
    }

    public abstract void onExitChoice(ExitChoice choice);

    /**
     * No-op hook; subclasses override it to start the channel's payment for the prepared order.
     */
    protected void onOrderReady(PayOrder order, boolean isStopDispatch) {

    }

    public enum PayEvent {
        paySuccess,
        payFailed,
        payCancel,
    }

    public enum ExitChoice {
        exitConfirm,
        exitCancel,
    }

    public abstract void onPayEvent(PayEvent event);

    /**
     * Inner (non-static) holder that onPayRequest fills from the product entry and the raw
     * request.
     */
    public class PayOrder {
        private String payId;// 商品 id
        private String payCode;// 商品编号
        private String price;
        private String proName;
        private JsonValue value;// 原始的支付请求信息

        public String getPayCode() {
            return payCode;
        }

        public String getPayId() {
            return payId;
        }

        public JsonValue getValue() {
            return value;
        }

        public String getPrice() {
            return price;
        }

        public String getProName() {
            return proName;
        }

        public void setPayCode(String payCode) {
            this.payCode = payCode;
        }

        public void setPayId(String payId) {
            this.payId = payId;
        }

        public void setValue(JsonValue value) {
            this.value = value;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setProName(String proName) {
            this.proName = proName;
        }
    }

    protected void reportPayResult(PayEvent event, JsonObject value, String channelOrderId, boolean isStopDispatch) {
        // The subclass hook runs before any reporting or dispatching.
        onPayEvent(event);
        String payId = ULUtils.getString(value, "payId","");
        String userData = ULUtils.getString(value, "userData","");
        JsonObject extJsonObj = new JsonObject();
        if (channelOrderId != null) {
            extJsonObj.set("channelOrderId", channelOrderId);
        }
        switch (event) {
            case payCancel:
                extJsonObj.set("reportType", ReportType.cancel.name());
                break;
            case paySuccess:
                extJsonObj.set("reportType", ReportType.success.name());
                break;
            case payFailed:
                extJsonObj.set("reportType", ReportType.failed.name());
                break;
        }
        extJsonObj.set("channelName", getClass().getSimpleName());
        // Example: a product price "600" gives 6.0 and is reported as "6.0"; a missing product
        // gives 0.0. A price that isn't a number throws NumberFormatException.
        float price = Float.parseFloat(ULUtils.getString(ULUtils.getObject(getProductInfo(), payId, null), "price","0"))/100;
        extJsonObj.set("price", String.valueOf(price));
        reportAccountTask(value, extJsonObj);
        if (event == PayEvent.paySuccess) {
            // On success the game is always answered here, after eventPaySuccessfully goes out.
            ULEventBus.getInstance().dispatch("eventPaySuccessfully", value);
            sendPayResult(event, payId, userData);
        }
        // On failure or cancel, eventOpenPay is dispatched again so another listener can try. The
        // game gets a result only when that dispatch returns false. With isStopDispatch true, this
        // method sends the game nothing.
        if (event == PayEvent.payFailed || event == PayEvent.payCancel) {
            if (!isStopDispatch) {
                if (!ULEventBus.getInstance().dispatch("eventOpenPay", value)) {
                    sendPayResult(event, payId, userData);
                }
            }
        }
    }

    /**
     * Answers the game's /c/payResult: code 1 for paySuccess, -1 for payFailed and 0 for payCancel,
     * each with its message from loadPayMessages.
     */
    public static void sendPayResult(PayEvent event, String payId, String userData) {
        // Defaults to the success values; only failed and cancel override them.
        String rspMessage = paySucceededMessage;
        int rspCode = 1;
        switch (event) {
            case payFailed:
                rspMessage = payFailedMessage;
                rspCode = -1;
                break;
            case payCancel:
                rspMessage = payCancelledMessage;
                rspCode = 0;
                break;
        }
        JsonObject response = new JsonObject();
        response.add("code", rspCode);
        response.add("msg", rspMessage);
        response.add("payId", payId);
        response.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/payResult", response);
    }

    /**
     * Reports with no channel order id.
     */
    protected void notifyPayEvent(PayEvent event, JsonObject value, boolean isStopDispatch) {
        reportPayResult(event, value, null, isStopDispatch);
    }

    void handleExitGame() {
        // Unregistering first keeps repeated prepare events from stacking registrations of the
        // same listener.
        ULEventBus.getInstance().unregister("eventExitGame", EventPriority.exitGame(), exitGameListener);
        ULEventBus.getInstance().register("eventExitGame", EventPriority.exitGame(), exitGameListener);
    }

    void handleOpenPay() {
        ULEventBus.getInstance().unregister("eventOpenPay", EventPriority.openPay(), openPayListener);
        ULEventBus.getInstance().register("eventOpenPay", EventPriority.openPay(), openPayListener);
    }

    public void showForceLoginDialog(Activity activity, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        String title = activity.getString(ULResource.getStringId(activity, "ul_common_dialog_title"));
        String message = activity.getString(ULResource.getStringId(activity, "ul_channel_force_login_message"));
        String confirm = activity.getString(ULResource.getStringId(activity, "ul_btn_confirm"));
        String cancel = activity.getString(ULResource.getStringId(activity, "ul_btn_exit"));
        // The strings come from the activity passed in, but the dialog is shown on
        // NorroViaManager.getActivity().
        ULUtils.showConfirmDialog(NorroViaManager.getActivity(), title, message, confirm,
                cancel, positiveClickListener, negativeClickListener);
    }

    /**
     * When the stored first-login time isn't today, the count restarts at 0 and the current time
     * is stored before incrementing. Example: count 2 from yesterday becomes 1; count 2 from today
     * becomes 3.
     */
    public void recordLoginCount() {
        long lastLoginTime = ULSharedPrefs.getInstance().getLong(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY, LAST_LOGIN_TIME_KEY, 0);
        int loginCount = ULSharedPrefs.getInstance().getInt(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY,
                LOGIN_COUNT_KEY, 0);
        Calendar calNow = Calendar.getInstance();
        int day_now = calNow.get(Calendar.DAY_OF_YEAR);
        int month_now = calNow.get(Calendar.MONTH);
        int year_now = calNow.get(Calendar.YEAR);
        Calendar calFirst = Calendar.getInstance();
        calFirst.setTimeInMillis(lastLoginTime);
        int day_first = calFirst.get(Calendar.DAY_OF_YEAR);
        int month_first = calFirst.get(Calendar.MONTH);
        int year_first = calFirst.get(Calendar.YEAR);
        if(year_now != year_first || month_now != month_first || day_first != day_now){//跨天清空次数
            loginCount = 0;
            ULSharedPrefs.getInstance().putLong(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY, LAST_LOGIN_TIME_KEY, calNow.getTimeInMillis());
        }
        loginCount++;
        ULLog.log("登录次数loginCount=" + loginCount);
        ULSharedPrefs.getInstance().putInt(NorroViaManager.getActivity(), LOGIN_LIMIT_KEY, LOGIN_COUNT_KEY, loginCount);
    }

    @Override
    public void onPayRequest(JsonValue value) {
        PayOrder order = new PayOrder();
        JsonObject lValueObj = value.asObject();
        boolean isStopDispatch = ULUtils.getBoolean(lValueObj, "isStopDispatch", false);
        String payId = ULUtils.getString(lValueObj, "payId", "");
        JsonObject productObj = ULUtils.getObject(getProductInfo(), payId, null);
        // Unknown payId: failure is reported first, which may re-dispatch eventOpenPay, and then a
        // toast is shown.
        if (productObj == null) {
            notifyPayEvent(PayEvent.payFailed, lValueObj, isStopDispatch);
            String tip = NorroViaManager.getActivity().getString(ULResource.getStringId(NorroViaManager.getActivity(),
                    "ul_pay_common_product_info_not_exist"));
            ULUtils.showToast(NorroViaManager.getActivity(), tip);
            return;
        }
        String price = ULUtils.getString(productObj, "price", "0");
        String proName = ULUtils.getString(productObj, "proName", "");
        String payCode = ULUtils.getString(productObj, "payCode", "");
        order.setPayId(payId);
        order.setPrice(price);
        order.setProName(proName);
        order.setPayCode(payCode);
        order.setValue(value);
        onOrderReady(order, isStopDispatch);
    }

    public boolean checkAntiAddictionDialog(Activity activity) {
        // Shows a blocking dialog and returns false when login is forced and the activity isn't
        // finishing; its only button confirms exit.
        if (shouldForceLogin() && !ULUtils.isActivityFinishing(activity)) {
            String cnTips = "应国家防沉迷要求，游戏具有防沉迷功能，为使该功能正常运行，您须在游戏运行过程中保持网络通畅，请退出后打开网络再重启游戏。";
            ULUtils.showDialog(activity, "温馨提示", cnTips, "退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleExitChoice(ExitChoice.exitConfirm, null);
                }
            });
            return false;
        }
        return true;

    }

    protected void handleExitChoice(ExitChoice choice, JsonValue value) {
        onExitChoice(choice);
        if (choice == ExitChoice.exitConfirm) {
            // The value goes to eventExitGame listeners; only when none handles it does the game
            // exit directly.
            if (!ULEventBus.getInstance().dispatch("eventExitGame", value)) {
                NorroViaManager.exitGame();
            }
        } else if (choice == ExitChoice.exitCancel) {
            // Cancelling marks the channel info as ready.
            NorroViaManager.channelInfoReady = true;
        }
    }
}
