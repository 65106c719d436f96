/*
 * Acts as the static bridge between the game client and the native SDK side. Commands from the
 * game come in through JsonAPI, which logs them on the UI thread and dispatches on "cmd" to local
 * handlers, AdvManager, or event-bus events for modules. Replies go out through sendJsonRpc, which
 * wraps them as cmd/data, logs them, and hands them to the listener on the main looper.
 * Asynchronous replies are held in a queue until the "/c/setVersion" handshake sets
 * channelInfoReady. init must run first, because it stores the activity and listener that nearly
 * every method dereferences, builds baseChannelInfo and loads modules by reflection. The activity
 * lifecycle hooks forward each callback to modules and report it to the client.
 */
package cn.norrovia.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvBase;
import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.base.listener.PrivacyPolicyListener;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.reflecter.NorroViaListener;
import cn.norrovia.reflecter.NorroViaReflecter;
import cn.norrovia.utils.ULDialog;
import cn.norrovia.utils.ULExitUtils;
import cn.norrovia.utils.ULNotchUtils;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NorroViaManager {

    private static final String TAG = "NorroViaManager";
    /**
     * Preferences file name used by setChannelUserId to persist the channel user id and by
     * getChannelUserId to read it back.
     */
    private static final String SP_CONFIG_NAME = "sdk_config";
    /**
     * Set only by init; every call that shows UI, reads resources or posts to the UI thread goes
     * through it.
     */
    private static Activity activity;
    /**
     * Receives every outgoing JSON string; sendJsonRpc and flushPendingResponses call it without a
     * null check, so init must have set it.
     */
    public static NorroViaListener listener;
    public static boolean debugEnabled;
    /**
     * Keyed by the module path as listed in config, without the package prefix; initModuleClasses
     * fills it and uses it to skip names already loaded.
     */
    public static Map<String, Class<?>> moduleClasses = new HashMap<>();
    /**
     * Holds the instance for each module whose constructor succeeded, so a key can be present in
     * moduleClasses but absent here.
     */
    public static Map<String, Object> moduleInstances = new HashMap<>();
    /**
     * Created in init by buildBaseChannelInfo, then extended with flags by /c/setVersion and sent
     * to the client; handleExit and buildGameInfo read flags back from it.
     */
    public static JsonObject baseChannelInfo = null;
    /**
     * Gate for asynchronous replies: false until /c/setVersion, and set back to false by
     * handleExit, after which replies are queued again.
     */
    public static boolean channelInfoReady = false;
    /**
     * Serialized replies held back while channelInfoReady is false, kept in send order until
     * flushPendingResponses empties the list.
     */
    private static ArrayList<String> pendingResponses = new ArrayList<>();
    /**
     * The memory-monitor timer and its task are created by startMemoryMonitor and cancelled and
     * cleared by onDestroy.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * Running record of every inbound and outbound message, each wrapped with a timestamp by
     * recordLog; writers lock on the array itself, and the memory monitor empties it when memory
     * runs low.
     */
    private static  JsonArray logs = new JsonArray();
    /**
     * Empty until setChannelUserId runs or getChannelUserId loads it from preferences;
     * /c/userIsLogin reads this field directly.
     */
    private static String channelUserId = "";

    /**
     * The work is posted to the UI thread, so the returned string never carries a result; answers
     * come back later through JsonRpcCall, usually under a matching "...Result" command. The json
     * must be an object with a "cmd" string and an optional "data" value.
     */
    public static String JsonAPI(String json) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ULLog.info(TAG, "JsonAPI:" + json);
                JsonObject jsonObject = JsonObject.readFrom(json);
                // The message is logged before dispatch, so commands that fall through to the
                // default branch still appear in the communication log.
                recordLog(jsonObject);
                final String cmd = ULUtils.getJsonString(jsonObject, "cmd", "");
                JsonValue data = jsonObject.get("data");
                switch (cmd) {
                    // 打开链接
                    case "/c/openUrlWithBrowser": {
                        // Every outcome replies on /c/openUrlWithBrowserResult with code 1 or 0
                        // and echoes url and userData, so the client can match the reply to its
                        // request.
                        JsonObject info = ULUtils.toJsonObject(data, null);
                        String url = ULUtils.getJsonString(info, "url", "");
                        String userData = ULUtils.getJsonString(info, "userData", "");
                        JsonObject resultData = new JsonObject();
                        // An empty url is answered with code 0 and nothing is opened.
                        if (TextUtils.isEmpty(url)) {
                            resultData.set("code", 0);
                            resultData.set("msg", "url为空");
                            resultData.set("url", url);
                            resultData.set("userData", userData);
                            JsonRpcCall("/c/openUrlWithBrowserResult", resultData);
                            return;
                        }
                        // Any exception from opening the browser becomes a code 0 reply carrying
                        // its message, instead of leaving the runnable.
                        try {
                            ULUtils.openUrlWithBrowser(activity, url);
                            resultData.set("code", 1);
                            resultData.set("msg", "链接打开成功");
                            resultData.set("url", url);
                            resultData.set("userData", userData);

                        } catch (Exception e) {
                            e.printStackTrace();
                            resultData.set("code", 0);
                            resultData.set("msg", "链接打开失败:" + e.getMessage());
                            resultData.set("url", url);
                            resultData.set("userData", userData);
                        }
                        JsonRpcCall("/c/openUrlWithBrowserResult", resultData);
                        return;
                    }
                    // Handshake: completes baseChannelInfo from config, marks channel info ready,
                    // releases queued replies, then sends /c/channelInfoResult and forwards the
                    // raw data to modules as eventSetVersion.
                    case "/c/setVersion":
                        ULLog.info(TAG, "baseChannelInfo:" + baseChannelInfo);
                        boolean b_sdk_more_game = ULUtils.getConfigBoolean("b_sdk_more_game", false);
                        baseChannelInfo.set("isMoreGame", b_sdk_more_game);
                        String adv_h5_url = ULUtils.getJsonString(ULUtils.getChannelConfig(), "s_sdk_adv_h5_url", "");
                        // isShowUrlAdIcon and isULMoreGame are true exactly when their configured
                        // URL is non-empty; for example, an empty s_sdk_adv_h5_url gives
                        // isShowUrlAdIcon false.
                        if (adv_h5_url.isEmpty()) {
                            baseChannelInfo.set("isShowUrlAdIcon", false);
                        } else {
                            baseChannelInfo.set("isShowUrlAdIcon", true);
                        }
                        String ulMoreGameUrl = ULUtils.getJsonString(ULUtils.getChannelConfig(), "s_sdk_adv_ul_more_game_url", "");
                        if (ulMoreGameUrl.isEmpty()) {
                            baseChannelInfo.set("isULMoreGame", false);
                        } else {
                            baseChannelInfo.set("isULMoreGame", true);
                        }
                        // 获取cop信息
                        baseChannelInfo.set("copInfo", ULCopManager.getCopInfo());
                        // The flag is set before the flush, and the flush runs synchronously.
                        // Queued replies therefore reach the listener before /c/channelInfoResult,
                        // which is only posted to the main looper, and any reply posted from now
                        // on skips the queue.
                        channelInfoReady = true;
                        flushPendingResponses();
                        JsonRpcCall("/c/channelInfoResult", baseChannelInfo);
                        ULEventBus.getInstance().postEvent("eventSetVersion", data);
                        return;
                    case "/c/getBaseChannelInfo": {
                        // sync is true here, so this reply bypasses the readiness gate and can be
                        // answered before /c/setVersion has arrived.
                        sendJsonRpc("/c/getBaseChannelInfoResult", buildGameInfo(), true);
                        break;
                    }
                    case "/c/openPay":
                        openPay(data);
                        break;
                    case "/c/wipeAccount":
                        ULEventBus.getInstance().postEvent("eventWipeAccount", getActivity());
                        break;
                    case "/c/openPermissionSetting":
                        ULEventBus.getInstance().postEvent("eventOpenPermissionSetting", getActivity());
                        break;
                    // A missing or non-object data becomes an empty object, so the fromGame flag
                    // can always be set before the login event is posted.
                    case "/c/userLogin":
                        JsonObject object = ULUtils.toJsonObject(data, null);
                        if (object == null) {
                            object = new JsonObject();
                        }
                        object.set("fromGame", true);
                        ULEventBus.getInstance().postEvent("eventOnUserLogin", object);
                        break;
                    case "/c/showPrivacy":
                        AgreementManager.getInstance().showPrivacyByType(getActivity(), data);
                        break;
                    case "/c/openAdvancedSetting":
                        ULEventBus.getInstance().postEvent("eventOpenAdvancedSetting", getActivity());
                        break;
                    case "/c/openShare":
                        ULEventBus.getInstance().postEvent("eventOpenShare", data);
                        break;

                    case "/c/ulWebView": {
                        // Each callback reads userData from the original request's data object and
                        // echoes it on /c/ulWebViewResult, with code 1 on success and 0 on
                        // failure.
                        ULWebView.open(data, new ULWebView.Callback() {
                            @Override
                            public void onSuccess() {
                                JsonObject data = jsonObject.get("data").asObject();
                                String userData = ULUtils.getJsonString(data, "userData", "");
                                JsonObject respData = new JsonObject();
                                respData.add("code", 1);
                                respData.add("msg", "success");
                                respData.add("userData", userData);
                                JsonRpcCall("/c/ulWebViewResult", respData);
                            }

                            @Override
                            public void onFailed() {
                                JsonObject data = jsonObject.get("data").asObject();
                                String userData = ULUtils.getJsonString(data, "userData", "");
                                JsonObject respData = new JsonObject();
                                respData.add("code", 0);
                                respData.add("msg", "failed");
                                respData.add("userData", userData);
                                JsonRpcCall("/c/ulWebViewResult", respData);
                            }
                        });
                        break;
                    }
                    // Ad commands pass the raw data value straight to AdvManager.
                    case "/c/openAdv":
                        AdvManager.openAdv(data);
                        break;
                    case "/c/closeAdv":
                        AdvManager.closeAdv(data);
                        break;
                    // Routed through handleExit, which clears channelInfoReady before anything
                    // else happens.
                    case "/c/exitGame":
                        NorroViaManager.handleExit(data);
                        break;
                    case "/c/openUlMoreGame":
                        ULMoreGame.open(data);

                        break;
                    case "/c/closeAllAdvByType":
                        AdvManager.closeAllAdvByType(data);
                        break;
                    case "/c/closeNativeAdv":
                        AdvManager.closeNativeAdv(data);
                        break;
                    case "/c/clickNativeAdv":
                        AdvManager.clickNativeAdv(data);
                        break;
                    case "/c/getAdvState":
                        AdvManager.queryAdvStates(data);
                        break;

                    case "/c/getUserInfoMsg":
                        // When postEvent returns false, the request is answered here with code 0
                        // and the echoed userData, so the client still gets a reply.
                        if (!ULEventBus.getInstance().postEvent("eventGetUserInfoMsg", data)) {
                            String userData = ULUtils.getJsonString(ULUtils.toJsonObject(data, null), "userData", "");
                            JsonObject respData = new JsonObject();
                            respData.set("code", 0);
                            respData.set("msg", "没有可提供用户信息的模块");
                            respData.set("userData", userData);
                            JsonRpcCall("/c/getUserInfoMsgResult", respData);
                        }
                        break;
                    case "/c/userIsLogin":
                        JsonObject resultData = new JsonObject();
                        // code is 1 with the stored id when channelUserId is non-empty; otherwise
                        // code is 0 with an empty id.
                        if (!TextUtils.isEmpty(channelUserId)) {
                            resultData.set("code", 1);
                            resultData.set("channelUserId", channelUserId);
                        } else {
                            resultData.set("code", 0);
                            resultData.set("channelUserId", "");
                        }
                        JsonRpcCall("/c/userIsLoginResult", resultData);
                        break;
                    default:
                        // Unknown commands reach modules as the unparsed json string rather than
                        // the parsed object.
                        ULEventBus.getInstance().postEvent("eventOnJsonAPI", json);
                }
            }
        });
        // Always empty; any result arrives asynchronously through the listener.
        return "";
    }

    /**
     * Asynchronous form of sendJsonRpc: the reply is queued while channelInfoReady is false.
     */
    public static void JsonRpcCall(String cmd, JsonValue data) {
        sendJsonRpc(cmd, data, false);
    }

    /**
     * Posts even when the caller is already on the main thread, so delivery always happens after
     * the caller returns. The reply is logged before sync or readiness is checked, so queued
     * replies show up in the log at once.
     */
    public static void sendJsonRpc(final String cmd, final JsonValue jsonValue, final boolean sync) {
        // 确保这段代码在主线程运行
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JsonObject result = new JsonObject();
                result.add("cmd", cmd);
                result.add("data", jsonValue);
                String resultStr = result.toString();
                ULLog.info(TAG, "JsonRpcCall:" + resultStr);
                // 记录data和ack用于显示
                recordLog(result);

                // 处理表示广告信息的data字段
                switch (cmd) {
                    // /c/openAdvResult is sent without requestSerialNum, and resultStr is rebuilt
                    // afterwards because it was serialized before the removal.
                    case "/c/openAdvResult":
                        // 需要删除data信息中的requestSerialNum字段
                        JsonObject dataObject = jsonValue.asObject();
                        dataObject.remove("requestSerialNum");
                        result.set("data", dataObject);
                        resultStr = result.toString();
                }
                // A synchronous reply skips both the readiness check and the queue.
                if (sync) {
                    listener.onResponse(resultStr);
                    return;
                }
                // Before the /c/setVersion handshake, the serialized string is queued and replayed
                // later by flushPendingResponses in the same order.
                if (!channelInfoReady) {
                    pendingResponses.add(resultStr);
                    ULLog.warn(TAG, "JsonRpcCall----warning:!!!!!未设置setVersion,当前消息无法返回给客户端!!!!!!!");
                } else {
                    listener.onResponse(resultStr);
                }
            }
        });
    }

    /**
     * Returns at once on an empty queue; otherwise it delivers each string in send order and
     * clears the list. When called from /c/setVersion it runs on the main thread, the same thread
     * where sendJsonRpc appends, so no append can interleave with the loop.
     */
    public static void flushPendingResponses() {
        if (pendingResponses.size() == 0) {
            return;
        }
        for (String response : pendingResponses) {
            ULLog.warn(TAG, "JsonRpcCallQueue:" + response);
            listener.onResponse(response);
        }
        pendingResponses.clear();
    }

    /**
     * Only the release of volume up (key code 24) or volume down (25) is forwarded, by reflection,
     * to the module-check manager's onBackPressed with the code as a string. If that class or
     * method is absent, the exception is logged and ignored.
     */
    public static void dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            try {
                NorroViaReflecter.invokeMethod("cn.norrovia.module.modulecheck.MCULManager", "onBackPressed", null,
                        new Class[]{String.class}, new Object[]{
                                String.valueOf(event.getKeyCode())
                        });
            } catch (Exception e) {
                ULLog.warn(TAG, "测试模块未添加!");
            }
        }
    }

    /**
     * Every network-change event re-runs showNoNetworkDialog, which decides for itself whether to
     * show anything.
     */
    private static void registerNetworkListener() {
        ULEventBus.getInstance().addListener("eventOnNetworkChanged", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                showNoNetworkDialog();
            }
        });
    }

    /**
     * Shows a dialog only when the network is unavailable and
     * i_sdk_common_show_dialog_while_no_network is 1; its default of 0 keeps the dialog off. The
     * reconnect button re-runs the same check, so while the network is still down each click
     * brings up another dialog.
     */
    private static void showNoNetworkDialog() {
        int showDialogWhileNoNetwork = ULUtils.getConfigInt("i_sdk_common_show_dialog_while_no_network", 0);
        if (!ULUtils.isNetworkAvailable(activity) && showDialogWhileNoNetwork == 1) {

            String message = activity.getString(ULResource.getStringId(activity, "ul_network_not_available"));
            String btnText = activity.getString(ULResource.getStringId(activity, "ul_btn_reconnect"));
            ULDialog.getInstance().showConfirmDialog(activity, message, btnText , new ULDialog.OnButtonClickListener() {
                @Override
                public void onClick(View view) {
                    showNoNetworkDialog();
                }
            });
        }
    }

    /**
     * Later steps depend on this order. activity and listener are stored before anything reads
     * them, and baseChannelInfo exists before initModules constructs module instances and before
     * eventOnInitSdkInMainActivity is posted. AdvManager.init runs after the modules are loaded.
     */
    public static void init(final Activity activityContext, final NorroViaListener sdkListener) {
        activity = activityContext;
        listener = sdkListener;
        registerNetworkListener();
        startMemoryMonitor();
        // 完成各种init：
        ULNetworkReceiver.register(activity);
        activity.setTheme(ULResource.getStyleId(activity, "@android:style/Theme.Black.NoTitleBar.Fullscreen"));
        ULNotchUtils.setCutoutMode(activity, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        ULUtils.hideNavigationBar(activity);
        ULUtils.setupWindow(activity);
        // The current wall-clock time in milliseconds is recorded as the ad pre-cooldown start.
        AdvManager.setPreCoolDownStart(System.currentTimeMillis());
        // 刷新baseChannelInfo
        baseChannelInfo = buildBaseChannelInfo();
        ULModuleBaseSdk.loadPayMessages();
        // 完成各种init：
        initModules();
        AdvManager.init();
        ULEventBus.getInstance().postEvent("eventOnInitSdkInMainActivity", activity);
        AgreementManager.getInstance().showPrivacyPolicy(activity, new PrivacyPolicyListener() {
            @Override
            public void onAccepted() {
                // The initialized check keeps a second acceptance from initializing ULCopManager
                // again; rejection does nothing.
                if (!ULCopManager.initialized) {
                    ULCopManager.init(NorroVia.getApplication());
                }
            }

            @Override
            public void onRejected() {

            }
        });
    }

    /**
     * Does nothing unless the notch switch is "1" (the default). Every view gets all four notch
     * margins. Views without layout params get a new
     * MarginLayoutParams with WRAP_CONTENT (-2) for both sizes. Each argument must be a View whose
     * params are MarginLayoutParams, or the cast throws.
     */
    public static void initView(Object... views) {
        if (!ULUtils.getJsonString(ULConfig.getConfig(), "s_sdk_common_adapt_notch_switch", "1").equals("1")) {
            return;
        }
        // 获取刘海高度等信息
        int[] notchSize = ULNotchUtils.getNotchSize(activity);
        // 0 top, 1 left, 2 bottom, 3 right
        ULLog.info(TAG, "notch size:" + notchSize[0] + notchSize[1] + notchSize[2] + notchSize[3]);
        for (int i = 0; i < views.length; i++) {
            View view = (View) views[i];
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The margins replace any margins the layout already set instead of adding to them.
            params.topMargin = notchSize[0];
            params.leftMargin = notchSize[1];
            params.bottomMargin = notchSize[2];
            params.rightMargin = notchSize[3];
            view.setLayoutParams(params);
        }
    }

    /**
     * Sends code 1 on /c/exitGame, runs the exit utilities, asks modules to dispose, then finishes
     * the activity. When reached from handleExit, channelInfoReady is already false, so this reply
     * is queued rather than delivered.
     */
    public static void exitGame() {
        JsonObject result = new JsonObject();
        result.add("code",1);
        JsonRpcCall("/c/exitGame", result);
        ULExitUtils.onExit();
        ULEventBus.getInstance().postEvent("eventDisposeModule", null);
        getActivity().finish();
    }

    /**
     * Clears channelInfoReady first, so later asynchronous replies are queued until another
     * /c/setVersion. If isThirdExit is true in baseChannelInfo, modules get eventPrepareExitGame
     * and then eventExitGame. Otherwise eventExitGameWithoutThird is posted, and exitGame runs
     * directly when postEvent returns false.
     */
    public static void handleExit(JsonValue exitData) {
        // 设置渠道信息未准备好
        channelInfoReady = false;
        if (ULUtils.getJsonBoolean(NorroViaManager.baseChannelInfo, "isThirdExit", false)) {
            // 为退出游戏做准备
            ULEventBus.getInstance().postEvent("eventPrepareExitGame", exitData);
            ULEventBus.getInstance().postEvent("eventExitGame", exitData);
        } else {
            // 不使用第三方提供的退出面板
            if (!ULEventBus.getInstance().postEvent("eventExitGameWithoutThird", exitData)) {
                // 无模块实现直接退出游戏
                exitGame();
            }
        }
    }

    /**
     * Loads from preferences, with null as the default, only while the field is empty; once the
     * field is set, preferences are not read again.
     */
    public static String getChannelUserId() {
        if (TextUtils.isEmpty(channelUserId)) {
            channelUserId = ULSharedPrefs.getInstance().getString(activity, SP_CONFIG_NAME, "channelUserId", null);
        }
        return channelUserId;
    }

    /**
     * Returns the shared array itself rather than a copy, creating it first if the field is null.
     */
    public static JsonArray getLogs() {
        if (logs == null) {
            logs = new JsonArray();
        }
        return logs;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Built fresh on each call. gameName prefers the app_name string resource and falls back to
     * the channel config's app_name only when the resource is empty. licenceInfo and ageLevelInfo
     * are added only when non-empty. Their show flags come from separate mode ints: the licence is
     * shown by default (mode 1) and the age level is hidden by default (mode 0).
     */
    public static JsonObject buildGameInfo() {

        JsonObject gameInfo = new JsonObject();
        String game_name = getActivity().getString(ULResource.getStringId(getActivity(), "app_name"));
        if (TextUtils.isEmpty(game_name)) {
            game_name = ULUtils.getJsonString(ULUtils.getChannelConfig(), "app_name", "");
        }
        gameInfo.add("gameName", game_name);
        gameInfo.add("gameId", ULUtils.getConfigString("cop_game_id", ""));
        gameInfo.set("gameLanguage", ULUtils.getGameLanguage(getActivity()));
        gameInfo.set("channelName", ULUtils.getJsonString(ULUtils.getChannelConfig(), "channel_name", ""));
        gameInfo.set("isShowLicenceInfo", ULUtils.getConfigInt("i_sdk_licence_info_mode", 1) == 1);
        String licenceInfo = ULUtils.getConfigString("s_sdk_licence_info", "");
        if (!TextUtils.isEmpty(licenceInfo)) {
            gameInfo.set("licenceInfo", licenceInfo);
        }
        gameInfo.set("isShowAgeLevelInfo", ULUtils.getConfigInt("i_sdk_age_level_info_mode", 0) == 1);
        String ageLevelInfo = ULUtils.getConfigString("s_sdk_age_level_info", "");
        if (!TextUtils.isEmpty(ageLevelInfo)) {
            gameInfo.set("ageLevelInfo", ageLevelInfo);
        }
        gameInfo.set("isStartGameByTouch", ULUtils.getConfigInt("i_sdk_start_game_by_touch", 1) == 1);
        gameInfo.set("isSupportUserCloudStorage", ULUtils.getJsonBoolean(NorroViaManager.baseChannelInfo, "isSupportUserCloudStorage", false));
        return gameInfo;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three values are posted as one Object array in the order requestCode, resultCode,
        // data; ULActivityResultHandler processes the result last.
        ULEventBus.getInstance().postEvent("eventOnActivityResult", new Object[]{requestCode, resultCode, data});
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onActivityResult");
        JsonRpcCall("/c/lifeCycle", resultData);
        ULActivityResultHandler.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Every lifecycle hook follows the same pattern: it posts the matching event to modules first,
     * then sends /c/lifeCycle naming the hook, and that reply is queued until /c/setVersion like
     * any other asynchronous reply.
     */
    public static void onAttachedToWindow() {
        ULEventBus.getInstance().postEvent("eventOnAttachedToWindow", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onAttachedToWindow");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onBackPressed() {
        ULEventBus.getInstance().postEvent("eventOnBackPressed", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onBackPressed");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        ULEventBus.getInstance().postEvent("eventOnConfigurationChanged", newConfig);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onConfigurationChanged");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onDestroy() {
        // The timer and its task are cancelled and nulled, and the network receiver is
        // unregistered, before modules are told; System.exit(0) then ends the whole process.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ULNetworkReceiver.unregister(activity);
        ULEventBus.getInstance().postEvent("eventOnDestroy", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onDestroy");
        JsonRpcCall("/c/lifeCycle", resultData);
        System.exit(0);
    }

    public static void onNewIntent(Intent intent) {
        ULEventBus.getInstance().postEvent("eventOnNewIntent", intent);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onNewIntent");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onPause() {
        ULEventBus.getInstance().postEvent("eventOnPause", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onPause");
        JsonRpcCall("/c/lifeCycle", resultData);
        // Banner hiding is reported after the client is told of the pause; onResume pairs with
        // this through markBannerShow.
        AdvManager.reportBannerHide();
    }

    public static void onRestart() {
        ULEventBus.getInstance().postEvent("eventOnRestart", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onRestart");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onResume() {
        // The navigation bar is hidden again on every resume, as in init and whenever the window
        // regains focus.
        ULUtils.hideNavigationBar(activity);
        ULEventBus.getInstance().postEvent("eventOnResume", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onResume");
        JsonRpcCall("/c/lifeCycle", resultData);
        AdvManager.markBannerShow();
    }

    public static void onStart() {
        ULEventBus.getInstance().postEvent("eventOnStart", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onStart");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onStop() {
        ULEventBus.getInstance().postEvent("eventOnStop", null);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onStop");
        JsonRpcCall("/c/lifeCycle", resultData);
    }

    public static void onWindowFocusChanged(Boolean hasFocus) {
        // Modules must listen for "onWindowFocusChanged", which lacks the "event" prefix the other
        // hooks use. The reply also carries hasFocus, and the navigation bar is hidden again only
        // when focus is gained.
        ULEventBus.getInstance().postEvent("onWindowFocusChanged", hasFocus);
        JsonObject resultData = new JsonObject();
        resultData.add("lifeCycle", "onWindowFocusChanged");
        resultData.add("hasFocus", hasFocus.booleanValue());
        JsonRpcCall("/c/lifeCycle", resultData);
        if (hasFocus) {
            ULUtils.hideNavigationBar(activity);
        }
    }

    /**
     * An existing timer or task is reused. The task runs immediately and then every 5000 ms on the
     * Timer thread. The ratio is only logged: 300 MB available of 3000 MB total logs 0.1, while
     * the cleanup itself depends solely on hasEnoughMemory(0.1).
     */
    private static void startMemoryMonitor() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    double totalMemory = ULUtils.getTotalMemory();
                    double availableMemory = ULUtils.getAvailableMemory();
                    double availableRatio = availableMemory / totalMemory;
                    if (!ULUtils.hasEnoughMemory(0.1)) {
                        ULLog.warn(TAG, "内存不足,执行cmd消息和广告日志清理");

                        ULLog.info(TAG, "availableRatio:" + availableRatio);
                        synchronized (logs) {
                            int size = logs.size();
                            // Size is read once under the same lock recordLog uses, so adds cannot
                            // change it mid-loop; removing index 0 that many times empties the
                            // array.
                            for (int i = 0; i < size; i++) {
                                logs.remove(0);
                            }
                        }
                        // The now-empty array is posted on the same event recordLog uses, and the
                        // ad event log is cleared as well.
                        ULEventBus.getInstance().postEvent("eventShowGameSdkCommunications", logs);
                        AdvEventLog.getInstance().clear();
                    }
                }
            };
        }
        timer.schedule(timerTask, 0, 5000);
    }

    /**
     * Loads every module named by ULConfig.getModuleList with no type filter; any exception that
     * escapes is logged, and init carries on with AdvManager.
     */
    public static void initModules() {
        try {
            initModuleClasses(ULConfig.getModuleList(), null);
        } catch (Exception e) {
            Log.e(TAG, "initModules: initModuleClasses error");
            e.printStackTrace();
        }
    }

    /**
     * Names are relative to cn.norrovia.module.sdk. A name is skipped when its class is missing, when
     * the name is already loaded (the first one wins), when type is given and the class is not of
     * that type, or when the class is any ULAdvBase subclass. The class is recorded before it is
     * constructed. A constructor failure therefore leaves the class recorded without an instance,
     * and it is not tried again.
     */
    public static void initModuleClasses(String[] modulePaths, Class<?> type) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // 通过反射加载配置中的模块类
        for (String modulePath : modulePaths) {
            Class<?> cls = null;
            String path = ULConfig.MODULE_PACKAGE_PREFIX + modulePath;
            try {
                cls = Class.forName(path);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "initModuleClasses: class " + path + " not found ,continue");
                continue;
            }
            // A class skipped for failing the type check is not recorded, so a later call with a
            // different type can still load it.
            if (moduleClasses.containsKey(modulePath) || (type != null && !type.isAssignableFrom(cls)) || ULAdvBase.class.isAssignableFrom(cls)) {
                continue;
            }
            try {
                moduleClasses.put(modulePath, cls);
                // Only a public no-argument constructor is used; any exception, including one
                // thrown inside the constructor, is caught below.
                Object o = cls.getConstructor().newInstance();
                moduleInstances.put(modulePath, o);
            } catch (Exception e) {
                Log.e(TAG, "initModuleClasses: class " + path + " init module error ,continue");
            }
        }
    }

    // 什么都不做的方法
    public static void noop() {

    }

    public static void setDebug(Boolean b) {
        // Keeps debugEnabled and ULLog's debug switch set to the same value.
        debugEnabled = b;
        ULLog.setDebug(debugEnabled);
    }

    /**
     * data must be an object holding a string payId. A pay policy of 2 posts only eventOpenULPay;
     * any other value posts eventPrepareOpenPay and then eventOpenPay, in that order.
     */
    public static void openPay(JsonValue data) {
        ULLog.warn(TAG, "openPay");
        String payId = data.asObject().get("payId").asString();
        int payPolicy = ULModuleBaseSdk.getPayPolicy(payId);
        if (payPolicy != 2) {
            // 不是直支付商品
            ULEventBus.getInstance().postEvent("eventPrepareOpenPay", data);
            ULEventBus.getInstance().postEvent("eventOpenPay", data);
        } else {
            ULEventBus.getInstance().postEvent("eventOpenULPay", data);
        }
    }


    /**
     * Builds the initial channel info from device values and channel config. Its defaults are
     * copChannelId "-1", cdkChannelId "0" and gameLanguage "zh-cn". isPayEnabled is true unless
     * i_sdk_common_pay_enabled is 0, with a default of 1. The local variable shadows the static
     * field, and init assigns the result to it.
     */
    public static JsonObject buildBaseChannelInfo() {
        JsonObject baseChannelInfo = new JsonObject();
        baseChannelInfo.add("cardType", 0);
        baseChannelInfo.add("uuid", ULUserId.get(getActivity()));
        baseChannelInfo.add("sdcardPath", ULUtils.getSdcardPath(getActivity()));
        baseChannelInfo.add("packageVersion", ULUtils.getPackageVersion(getActivity()));
        baseChannelInfo.add("copChannelId", ULUtils.getJsonString(ULUtils.getChannelConfig(), "cop_channel_id", "-1"));
        baseChannelInfo.add("cdkChannelId", ULUtils.getJsonString(ULUtils.getChannelConfig(), "s_sdk_common_cdk_channel_id", "0"));
        baseChannelInfo.set("norroviaVersion", ULConfig.getSdkVersion());
        baseChannelInfo.set("isPayEnabled", ULUtils.getConfigInt("i_sdk_common_pay_enabled", 1) != 0);
        baseChannelInfo.set("gameLanguage", ULUtils.getJsonString(ULUtils.getChannelConfig(), "s_sdk_common_game_language", "zh-cn"));
        baseChannelInfo.set("customerServiceInfo", ULUtils.getJsonArray(ULUtils.getChannelConfig(), "a_sdk_customer_service_info", new JsonArray()));
        return baseChannelInfo;
    }

    /**
     * Updates the field, persists the id under channelUserId in sdk_config, then informs
     * ULAccountTask, so getChannelUserId and /c/userIsLogin see the new id at once.
     */
    public static void setChannelUserId(String channelUserId) {
        NorroViaManager.channelUserId = channelUserId;
        ULSharedPrefs.getInstance().putString(activity, SP_CONFIG_NAME, "channelUserId", channelUserId);
        ULAccountTask.updateChannelUserId(channelUserId);
    }
    /**
     * Used for both inbound commands and outbound replies. The array grows until the memory
     * monitor clears it. Only the add is under the lock; afterwards the whole array is posted on
     * eventShowGameSdkCommunications.
     */
    public static void recordLog(JsonObject log) {
        if (logs == null) {
            logs = new JsonArray();
        }
        JsonObject result = new JsonObject();
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS");
        result.add("time", df.format(new Date()));
        result.add("log", log);
        synchronized (logs) {
            logs.add(result);
        }
        ULEventBus.getInstance().postEvent("eventShowGameSdkCommunications", logs);
    }

}
