/*
 * Reads the ad configuration into static lookup maps, creates ad objects by reflection, and sends
 * open, close and click requests from the game side to ad slots. Replies go out through
 * NorroViaManager.JsonRpcCall paths. init must run first: it fills slotMap, advObjectMap and the
 * template, slot and type maps that every later call reads, and it sets initialized only after a
 * complete pass. Ad objects and slots report back through the on* callbacks, which update slot
 * state, count events for expression checks, send report rows through ULAccountTask and post
 * ULEventBus events. All state is static and shared, and no map is ever cleared in this class.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;
import ul.event.bus.ULEventBus;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * <h1>广告调度</h1>
 * 广告API调用的分发器
 */
public class AdvManager {
    private final static String TAG = "ULAdvManager";

    /**
     * Fallback for reloadTime when the i_sdk_adv_reload_time config key is absent.
     */
    private static final int DEFAULT_RELOAD_TIME = 15000;
    /**
     * Together with ADV_CONFIG_NAME, this names the shared-preferences entry that keeps the
     * risk-user flag across launches; saveRiskStatus writes it and isRiskUser reads it.
     */
    private static final String RISK_USER_STATUS_KEY = "adv_risk_user_status";
    private static final String ADV_CONFIG_NAME = "ADV_CONFIG";
    /**
     * Weight given to a template arg or slot tid once a weight list is configured but its entry is
     * missing or not an integer.
     */
    private static final int INVALID_WEIGHT = 0;
    private static final int DEFAULT_FLAG = 0;

    public static final int TYPE_RELOAD = 1;

    /**
     * Counts video closes that came within the configured window after a video show. Only
     * onAdvCloseWithObject changes it and it only ever goes up, so it accumulates for the life of
     * the process.
     */
    private static int riskActionCount = 0;
    /**
     * Set by onAdvShow for video objects; onAdvCloseWithObject measures the time to each close
     * from it.
     */
    private static long lastVideoShowTime = 0;

    /**
     * Default failure text for open results; loadLocalizedMessages replaces it and
     * videoNotFinishedMsg with app string resources during init.
     */
    public static String failMsg = "哎呀,广告走丢啦";

    public static String videoNotFinishedMsg = "视频未播放完成";
    public final static String SHOW_SUCCESS_MSG = "展示广告成功";
    public final static String LOAD_NATIVE_SUCCESS_MSG = "加载原生广告数据成功";
    public final static String LOAD_NATIVE_FAIL_MSG = "加载原生广告数据失败";
    public final static String LOADING_SKIP_MSG = "广告加载中,跳过展示";
    public final static String CLICK_AD_MSG = "点击广告";
    public final static String CLOSE_AD_MSG = "关闭广告";
    public final static String NATIVE_DATA_DISCARDED_MSG = "原生广告数据作废";

    /**
     * Start of the pre-cool-down window shared by all ad types, set only through
     * setPreCoolDownStart. While it stays 0 the elapsed time is the whole epoch time in
     * milliseconds, which is larger than any int cool-down, so that check never blocks.
     */
    private static long preCoolDownStart;
    public final static int STATE_ON = 1;
    public final static int STATE_OFF = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_NONE = 0;
    public final static int STATE_LOADED = 2;
    public final static int TYPE_SHOW = 2;

    public final static int TYPE_CLICK = 3;
    public final static int MAX_PERCENT = 100;

    public final static String SDK_NOT_INIT_MSG = "sdk未初始化，或初始化失败";
    public final static String SLOT_NOT_FOUND_MSG = "advSlot未找到!";
    public final static String SLOT_NO_AD_MSG = "advSlot没有广告执行!";
    public final static String CLICK_SUCCESS_MSG = "点击成功";
    public final static String CLOSE_SUCCESS_MSG = "关闭成功";
    public final static String NO_SHOW_MSG = "此广告类型没有广告展示";
    public final static String AD_OBJECT_NOT_FOUND_MSG = "广告对象未找到";
    public final static String AD_NOT_SHOWN_MSG = "广告未展示";
    public final static String AD_NOT_CREATED_MSG = "广告对象还未创建，初始化还未完成,无法展示广告";
    /**
     * Stat keys take the form prefix, name, separator, event, e.g. tidT1.sc or atypevideo.fc.
     * buildStatKeys and reportAdvStatus build this form and evaluateExpression reads it, so all
     * three must keep it.
     */
    public final static String TID_KEY_PREFIX = "tid";
    public final static String TYPE_KEY_PREFIX = "atype";
    public final static String KEY_SEPARATOR = ".";

    /**
     * Slot id to slot, including the sub ids from subAids. The first definition of an id is kept.
     */
    public static HashMap<String, AdvSlot> slotMap = new HashMap<>();
    /**
     * Template name to its parsed config; getAdvShowMode reads it, and the first template with a
     * name is kept.
     */
    public static HashMap<String, AdvTemplateConfig> advConfigMap = new HashMap<>();
    /**
     * Template name to one item per distinct arg, each carrying its weight, reward type and exp.
     */
    public static HashMap<String, ArrayList<AdvTemplateItem>> advListMap = new HashMap<>();
    /**
     * advKey (moduleName_arg) to the names of all templates that list it; reportAdvStatus counts
     * an event once for each of them.
     */
    public static HashMap<String, ArrayList<String>> advKeyToTids = new HashMap<>();

    /**
     * Module name to the merged, duplicate-free args of every template that uses that module.
     */
    public static HashMap<String, ArrayList<String>> moduleToArgs = new HashMap<>();
    public static HashMap<String, ArrayList<String>> typeToTids = new HashMap<>();
    /**
     * Template name to its module name; the object pass builds the class name from it.
     */
    public static HashMap<String, String> tidToModule = new HashMap<>();
    /**
     * Module name to its class, filled by initModuleClasses together with moduleObjectMap, which
     * holds one no-argument instance per module.
     */
    public static HashMap<String, Class<?>> moduleClassMap = new HashMap<>();

    public static HashMap<String, Object> moduleObjectMap = new HashMap<>();
    /**
     * Keyed by the module name the object reports. tidToAdvObjects links template names to the
     * same objects, so one object can appear under several templates.
     */
    public static HashMap<String, ArrayList<ULAdvObjectBase>> moduleToAdvObjects = new HashMap<>();
    public static HashMap<String, ArrayList<ULAdvObjectBase>> tidToAdvObjects = new HashMap<>();

    /**
     * Ad type, as getAdvType returns it, to every created object; built once all objects exist and
     * searched by hasShowableAdv and findShowableAdv.
     */
    public static HashMap<String, ArrayList<ULAdvObjectBase>> typeToLiveObjects = new HashMap<>();
    public static HashMap<String, ArrayList<String>> moduleToTids = new HashMap<>();
    /**
     * In-memory event counts keyed by unprefixed stat key; buildStatKeys seeds them with 0 and
     * addStatCount adds to them.
     */
    public static HashMap<String, Long> statCounts = new HashMap<>();
    /**
     * Every stat key name in its unprefixed form and its d, w, m and y forms. evaluateExpression
     * treats only tokens listed here as variables.
     */
    public static ArrayList<String> statKeys = new ArrayList<>();

    /**
     * advKey to the slot ids whose templates use it, so notifySlotsByAdv refreshes only those
     * slots.
     */
    public static HashMap<String, ArrayList<String>> advToSlots = new HashMap<>();
    public static HashMap<String, ArrayList<String>> tidToAdvKeys = new HashMap<>();

    public static HashMap<String, ArrayList<String>> slotToTids = new HashMap<>();
    /**
     * Ad type to the created objects that are ULAdvNativeObjectBase instances.
     */
    public static HashMap<String, ArrayList<ULAdvNativeObjectBase>> nativeObjectsByType = new HashMap<>();

    /**
     * advKey (moduleName_arg) to the single object built for that pair; getAdvObject and most
     * callbacks read it and cast to ULAdvObjectBase.
     */
    public static HashMap<String, Object> advObjectMap = new HashMap<>();
    public static int reloadTime = DEFAULT_RELOAD_TIME;

    /**
     * Per advKey, the smallest rcd among the templates that set one.
     */
    public static HashMap<String, Number> cdMap = new HashMap<>();
    /**
     * Slot id to the minimum gap between accepted openAdv calls for that id. A slot's value is
     * copied to each of its sub ids.
     */
    public static HashMap<String, Number> slotRcdMap = new HashMap<>();
    /**
     * Slot id to the time of the last openAdv that passed the slot's rcd check.
     */
    public static HashMap<String, Number> slotLastClickMap = new HashMap<>();
    /**
     * Ad type to slot ids, kept by addTypeSlot and removeFromTypeSlots and walked by
     * closeAllAdvByType.
     */
    public static HashMap<String, ArrayList<String>> typeToSlotIds = new HashMap<>();
    /**
     * Ad type to the time its last object closed; this starts the second window in checkCoolDown.
     */
    private static Map<String, Long> lastCoolDownMap = new HashMap<>();
    /**
     * Becomes true only when init runs to its end. The early returns for missing config leave it
     * false.
     */
    public static boolean initialized = false;

    /**
     * Set when a banner shows or is marked shown. reportBannerHideTime takes 0 to mean that no
     * banner has been shown yet.
     */
    public static long lastBannerShowTime = 0;
    /**
     * Incremented on every openAdv, rejected ones included, and passed to AdvSlot.open as that
     * request's number.
     */
    public static long requestCount = 0;

    public static void loadingSkipHook() {
    }

    /**
     * Builds all lookup maps from o_sdk_adv_show_list in three passes: templates, then slots, then
     * objects for templates that some slot uses. A missing or malformed required field skips only
     * that template, slot or scheme, with a warning. An absent or empty show list, templates
     * object or advSlots object ends init at once.
     */
    public static void init() {
        ULLog.info(TAG, "initAdv");
        // Logs the persisted risk flag and the blacklist result at start; neither changes what
        // init builds.
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "initAdv", "riskUser", String.valueOf(isRiskUser())));
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "initAdv", "blackList", String.valueOf(isInBlackList())));

        //语言包
        loadLocalizedMessages();

        //通用配置
        reloadTime = ULUtils.getConfigInt("i_sdk_adv_reload_time", DEFAULT_RELOAD_TIME);

        //广告配置信息
        JsonObject advShowListJson = ULUtils.getConfigObject("o_sdk_adv_show_list", null);
        // Returning here leaves every map empty and initialized false, although the messages and
        // reloadTime have already been loaded.
        if (advShowListJson == null || advShowListJson.size() == 0) {
            ULLog.warn(TAG, "adv show list is null,please check");
            return;
        }
        JsonObject templatesJson = ULUtils.getObject(advShowListJson, "templates", null);
        if (templatesJson == null || templatesJson.size() == 0) {
            ULLog.warn(TAG, "templates is null,please check");
            return;
        }
        JsonObject advSlotsJson = ULUtils.getObject(advShowListJson, "advSlots", null);
        if (advSlotsJson == null || advSlotsJson.size() == 0) {
            ULLog.warn(TAG, "advSlots is null,please check");
            return;
        }

        // Runs before the templates are checked, so every template name gets stat keys, even one
        // skipped later for bad fields. Only the first call builds them.
        buildStatKeys(templatesJson);

        ArrayList<String> allValidTids = new ArrayList<>();
        for (JsonObject.Member member : templatesJson) {
            String templateName = member.getName();
            JsonValue templateValue = member.getValue();
            // A template that is not a JSON object leaves templateObject null; the get below then
            // throws inside the try, and the template is skipped with a warning.
            JsonObject templateObject = ULUtils.asObject(templateValue, null);
            String moduleName = null;
            try {
                moduleName = templateObject.get("moduleName").asString();
            } catch (Exception e) {
                ULLog.warn(TAG, "模板【" + templateName + "】缺少必配字段moduleName,或该字段格式非法");
                continue;
            }
            if ("".equals(moduleName)) {
                ULLog.warn(TAG, "模板【" + templateName + "】缺少必配字段moduleName,或该字段格式非法");
                continue;
            }
            String rewardType = null;
            try {
                rewardType = templateObject.get("rewardType").asString();
            } catch (Exception e) {
                ULLog.warn(TAG, "模板【" + templateName + "】缺少必配字段rewardType,或该字段格式非法");
                continue;
            }
            if ("".equals(rewardType)) {
                ULLog.warn(TAG, "模板【" + templateName + "】缺少必配字段rewardType,或该字段格式非法");
                continue;
            }
            JsonArray argsJson = null;
            try {
                // args must be a JSON array; a missing field or another type throws and skips the
                // template, and an empty array is rejected below.
                argsJson = templateObject.get("args").asArray();
            } catch (Exception e) {
                ULLog.warn(TAG, "模板【" + templateName + "】缺少必配字段args,或该字段格式非法");
                continue;
            }
            if (argsJson.size() == 0) {
                ULLog.warn(TAG, "模板【" + templateName + "】必配字段args长度不能为0");
                continue;
            }

            // moduleToTids lists the templates using each module. moduleToArgs below merges the
            // args of all those templates without duplicates.
            ArrayList<String> moduleTids = moduleToTids.get(moduleName);
            if (moduleTids == null) {
                moduleTids = new ArrayList<>();
                moduleTids.add(templateName);
                moduleToTids.put(moduleName, moduleTids);
            } else {
                if (!moduleTids.contains(templateName)) {
                    moduleTids.add(templateName);
                }
            }

            //配置参数
            ArrayList<String> argList = moduleToArgs.get(moduleName);
            if (argList == null) {
                argList = new ArrayList<>();
            }

            // String args keep their value, and any other JSON value is kept as its JSON text, so
            // the number 123 is stored as 123.
            for (JsonValue arg : argsJson) {
                String val = "";
                if (arg.isString()) {
                    val = arg.asString();
                } else {
                    val = arg.toString();
                }
                if (!argList.contains(val)) {
                    argList.add(val);
                }
            }
            moduleToArgs.put(moduleName, argList);

            // The first template wins for tidToModule and advConfigMap. These static maps are not
            // cleared here, so a second init keeps the earlier entries.
            if (!tidToModule.containsKey(templateName)) {
                tidToModule.put(templateName, moduleName);
            }

            //参数权重
            String exp = ULUtils.getString(templateObject, "exp", "");
            ArrayList<AdvTemplateItem> advItemSet = advListMap.get(templateName);
            if (!allValidTids.contains(templateName)) {
                allValidTids.add(templateName);
            }
            JsonArray weightsArray = ULUtils.getArray(templateObject, "argWeights", new JsonArray());
            JsonArray weightValArray = new JsonArray();
            for (int i = 0; i < argsJson.size(); i++) {
                JsonValue arg = argsJson.get(i);
                String val = ULUtils.asString(arg, "");
                // Every arg has weight 1 when argWeights is absent or empty. Once argWeights is
                // given, a missing or non-integer entry gives weight 0 (INVALID_WEIGHT). Example:
                // args [a, b, c] with argWeights [5, 2] get weights 5, 2, 0.
                int w = 1;
                if (weightsArray.size() != 0) {
                    try {
                        w = weightsArray.get(i).asInt();
                    } catch (Exception e) {
                        w = INVALID_WEIGHT;
                    }
                }
                weightValArray.add(w);
                AdvTemplateItem advItem = new AdvTemplateItem(templateName, moduleName, rewardType, val, w, exp);
                if (advItemSet == null) {
                    advItemSet = new ArrayList<>();
                    advItemSet.add(advItem);
                    advListMap.put(templateName, advItemSet);
                } else {
                    if (!advItemSet.contains(advItem)) {
                        advItemSet.add(advItem);
                    }
                }
                // moduleName + "_" + arg is the advKey shared by advKeyToTids, tidToAdvKeys, cdMap,
                // advToSlots and advObjectMap. Objects are stored under the same form below, so
                // both places must change together.
                String advKey = moduleName + "_" + val;
                ArrayList<String> advKeyTids = advKeyToTids.get(advKey);
                if (advKeyTids == null) {
                    advKeyTids = new ArrayList<>();
                    advKeyTids.add(templateName);
                    advKeyToTids.put(advKey, advKeyTids);
                } else {
                    if (!advKeyTids.contains(templateName)) {
                        advKeyTids.add(templateName);
                    }
                }

                ArrayList<String> advKeyList = tidToAdvKeys.get(templateName);
                if (advKeyList == null) {
                    advKeyList = new ArrayList<>();
                    advKeyList.add(advKey);
                    tidToAdvKeys.put(templateName, advKeyList);
                } else {
                    if (!advKeyList.contains(advKey)) {
                        advKeyList.add(advKey);
                    }
                }
                // Templates that set rcd lower the shared cdMap entry to the smaller value. For
                // example, templates A (rcd 5000) and B (rcd 3000) on the same module and arg
                // leave 3000. Templates without rcd leave the entry as it is.
                JsonValue rcdVal = templateObject.get("rcd");
                if (rcdVal != null) {
                    long rcd = ULUtils.asLong(rcdVal, 0L);
                    Number cd = cdMap.get(advKey);
                    if (cd != null) {
                        rcd = Math.min(rcd, cd.longValue());
                    }
                    cdMap.put(advKey, rcd);
                }
            }

            // Keeps the raw args next to the computed weights, one weight per arg in the same
            // order.
            AdvTemplateConfig advConfig = new AdvTemplateConfig(templateName, moduleName, rewardType, exp, argsJson, weightValArray);
            if (!advConfigMap.containsKey(templateName)) {
                advConfigMap.put(templateName, advConfig);
            }
        }

        //广告位配置

        ArrayList<String> localTids = new ArrayList<>();
        // Second pass: each slot's schemes become AdvScheme objects, and the slot's tids are
        // indexed under the slot id and under each sub id.
        for (JsonObject.Member member : advSlotsJson) {
            String key = member.getName();
            JsonValue value = member.getValue();
            JsonObject advSlotObject = ULUtils.asObject(value, null);
            JsonArray schemes = null;
            try {
                schemes = advSlotObject.get("schemes").asArray();
            } catch (Exception e) {
                ULLog.warn(TAG, "广告位【" + key + "】缺少必配字段schemes,或该字段格式非法");
                continue;
            }
            if (schemes.size() == 0) {
                ULLog.warn(TAG, "广告位【" + key + "】缺少必配字段schemes,或该字段格式非法");
                continue;
            }
            // subAids lists further slot ids that share this slot's schemes and rcd. A missing or
            // non-array value throws inside the try and leaves subAidsJson null.
            JsonValue subAidsVal = advSlotObject.get("subAids");
            JsonArray subAidsJson = null;
            try {
                subAidsJson = subAidsVal.asArray();
            } catch (Exception e) {
                // subAids 为可选字段
            }
            // openAdv enforces the rcd per id, so each sub id keeps its own last-open time even
            // though all of them share the value.
            JsonValue rcdVal = advSlotObject.get("rcd");
            if (rcdVal != null) {
                long rcd = ULUtils.asLong(rcdVal, 0L);
                slotRcdMap.put(key, rcd);
            }

            if (subAidsJson != null && subAidsJson.size() > 0) {
                for (JsonValue subKey : subAidsJson) {
                    String subkey = ULUtils.asString(subKey, "");
                    if (rcdVal != null) {
                        long rcd = ULUtils.asLong(rcdVal, 0L);
                        slotRcdMap.put(subkey, rcd);
                    }
                }
            }

            ArrayList<AdvScheme> optionList = new ArrayList<>();
            for (JsonValue schemeItem : schemes) {
                JsonObject schemeItemObject = schemeItem.asObject();
                JsonArray tids = null;
                try {
                    tids = schemeItemObject.get("tids").asArray();
                } catch (Exception e) {
                    ULLog.warn(TAG, "广告位【" + key + "】缺少必配字段tids,或该字段格式非法");
                    continue;
                }
                if (tids.size() == 0) {
                    ULLog.warn(TAG, "广告位【" + key + "】必配字段tids长度不能位0");
                    continue;
                }
                // isBlackList defaults to false, the scheme's exp to empty and its weight to 1.
                boolean blackList = ULUtils.getBoolean(schemeItemObject, "isBlackList", false);
                JsonArray tidWeightObj = ULUtils.getArray(schemeItemObject, "tidWeights", new JsonArray());
                JsonArray weightArray = new JsonArray();
                for (int i = 0; i < tids.size(); i++) {
                    String tid = "";
                    try {
                        tid = tids.get(i).asString();
                    } catch (Exception e) {
                        ULLog.warn(TAG, "广告位【" + key + "】存在数据格式非法模板配置,请检查cop配置");
                        continue;
                    }
                    // Tid weights default to 100 each when tidWeights is absent or empty. Once it
                    // is given, a missing or non-integer entry becomes 0. For example, tids [t1,
                    // t2] with tidWeights [70] get 70 and 0.
                    int tw = 100;
                    if (tidWeightObj.size() != 0) {
                        try {
                            tw = tidWeightObj.get(i).asInt();
                        } catch (Exception e) {
                            tw = INVALID_WEIGHT;
                        }
                    }
                    weightArray.add(tw);

                    // localTids collects every tid any scheme names; the object pass below builds
                    // objects only for templates in this list.
                    if (!localTids.contains(tid)) {
                        localTids.add(tid);
                    }


                    // slotToTids is keyed by slot id, sub ids included.
                    ArrayList<String> slotTids = slotToTids.get(key);
                    if (slotTids == null) {
                        slotTids = new ArrayList<>();
                        slotTids.add(tid);
                        slotToTids.put(key, slotTids);
                    } else {
                        if (!slotTids.contains(tid)) {
                            slotTids.add(tid);
                        }
                    }

                    // Each sub id gets the same tids as its parent, so advToSlots below links
                    // advKeys to the sub ids as well.
                    if (subAidsJson != null && subAidsJson.size() > 0) {
                        for (JsonValue subKey : subAidsJson) {
                            String subkey = ULUtils.asString(subKey, "");
                            ArrayList<String> subSlotTids = slotToTids.get(subkey);
                            if (subSlotTids == null) {
                                subSlotTids = new ArrayList<>();
                                subSlotTids.add(tid);
                                slotToTids.put(subkey, subSlotTids);
                            } else {
                                if (!subSlotTids.contains(tid)) {
                                    subSlotTids.add(tid);
                                }
                            }
                        }
                    }
                }
                String exp = ULUtils.getString(schemeItemObject, "exp", "");
                int w = ULUtils.getInt(schemeItemObject, "weight", 1);
                AdvScheme scheme = new AdvScheme(tids, weightArray, exp, w, blackList);
                optionList.add(scheme);
            }
            // Each sub id gets its own AdvSlot built on the same optionList instance, so a slot
            // and its sub slots hold the same AdvScheme objects. An id that is already present
            // keeps its earlier slot.
            AdvSlot slot = new AdvSlot(key, optionList);
            if (!slotMap.containsKey(key)) {
                slotMap.put(key, slot);
            }
            if (subAidsJson != null && subAidsJson.size() > 0) {
                for (JsonValue subKey : subAidsJson) {
                    String subkey = ULUtils.asString(subKey, "");
                    AdvSlot subSlot = new AdvSlot(subkey, optionList);
                    if (!slotMap.containsKey(subkey)) {
                        slotMap.put(subkey, subSlot);
                    }
                }
            }
        }
        // Inverts slot-to-tids and tid-to-advKeys into advKey-to-slots. For example, slot S uses
        // tid T whose advKeys are [M_a, M_b], so M_a maps to [S] and M_b maps to [S].
        for (Map.Entry<String, ArrayList<String>> entry : slotToTids.entrySet()) {
            String slotName = entry.getKey();
            ArrayList<String> tids = entry.getValue();
            for (String tid : tids) {
                ArrayList<String> advKeys = tidToAdvKeys.get(tid);
                if (advKeys == null) {
                    //模板没有广告，无妨
                    continue;
                } else {
                    for (String advKey : advKeys) {
                        ArrayList<String> advKeySlots = advToSlots.get(advKey);
                        if (advKeySlots == null) {
                            advKeySlots = new ArrayList<>();
                            advKeySlots.add(slotName);
                            advToSlots.put(advKey, advKeySlots);
                        } else {
                            if (!advKeySlots.contains(slotName)) {
                                advKeySlots.add(slotName);
                            }
                        }
                    }
                }
            }
        }

        // Third pass, over templates in HashMap order; that order decides which template creates
        // an object that several templates share.
        ArrayList<String> moduleNames = new ArrayList<>();
        for (Map.Entry<String, ArrayList<AdvTemplateItem>> entry : advListMap.entrySet()) {
            String tid = entry.getKey();

            //有广告位引用本地模板才有效
            if (!localTids.contains(tid)) {
                ULLog.warn(TAG, "initAdv: tid " + tid + " no advId use");
                continue;
            }

            // The module class is looked up by name under cn.norrovia.module.sdk and needs a public
            // constructor taking the arg string. If the class is missing, the whole template is
            // dropped.
            String className = ULConfig.MODULE_PACKAGE_PREFIX + tidToModule.get(tid);
            Class<?> clazz = null;
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException classNotFoundException) {
                ULLog.warn(TAG, "initAdv: class " + className + "not found ,continue");
                continue;
            }
            ArrayList<AdvTemplateItem> advItems = entry.getValue();
            for (AdvTemplateItem advItem : advItems) {
                String advKey = advItem.getModuleName() + "_" + advItem.getArg();
                // There is one object per advKey. Another template with the same module and arg
                // reuses it and is only linked in tidToAdvObjects, which is keyed by template
                // name.
                if (advObjectMap.containsKey(advKey)) {
                    ULLog.warn(TAG, "initAdv: class " + className + " already init,continue");
                    Object advObject = advObjectMap.get(advKey);
                    ArrayList<ULAdvObjectBase> objs = tidToAdvObjects.get(tid);
                    if (objs == null) {
                        objs = new ArrayList<>();
                        objs.add((ULAdvObjectBase) advObject);
                        tidToAdvObjects.put(tid, objs);
                    } else {
                        if (!objs.contains(advObject)) {
                            objs.add((ULAdvObjectBase) advObject);
                        }
                    }
                    continue;
                }
                try {
                    // The constructor gets only the arg string, and the object reports its own
                    // module name, type and advKey. Any exception from lookup or construction is
                    // logged and skips just that item.
                    Constructor<?> objectCons = clazz.getConstructor(String.class);
                    Object object = objectCons.newInstance(advItem.getArg());
                    advObjectMap.put(advKey, object);

                    // moduleToAdvObjects and initModuleClasses group by getModuleName, while
                    // typeToLiveObjects and nativeObjectsByType group by getAdvType.
                    String moduleName = ((ULAdvObjectBase) object).getModuleName();
                    // moduleNames collects the modules that got at least one object in this run,
                    // for initModuleClasses.
                    if (!moduleNames.contains(moduleName)) {
                        moduleNames.add(moduleName);
                    }

                    ArrayList<ULAdvObjectBase> advObjectList = moduleToAdvObjects.get(moduleName);
                    if (advObjectList == null) {
                        advObjectList = new ArrayList<>();
                        advObjectList.add((ULAdvObjectBase) object);
                        moduleToAdvObjects.put(moduleName, advObjectList);
                    } else {
                        if (!advObjectList.contains(object)) {
                            advObjectList.add((ULAdvObjectBase) object);
                        }
                    }

                    ArrayList<ULAdvObjectBase> objs = tidToAdvObjects.get(tid);
                    if (objs == null) {
                        objs = new ArrayList<>();
                        objs.add((ULAdvObjectBase) object);
                        tidToAdvObjects.put(tid, objs);
                    } else {
                        if (!objs.contains(object)) {
                            objs.add((ULAdvObjectBase) object);
                        }
                    }
                    // Native objects are also indexed by type for native-specific lookups.
                    if (object instanceof ULAdvNativeObjectBase) {
                        String advType = ((ULAdvObjectBase) object).getAdvType();
                        ArrayList<ULAdvNativeObjectBase> nativeObjects = nativeObjectsByType.get(advType);
                        if (nativeObjects == null) {
                            nativeObjects = new ArrayList<>();
                            nativeObjects.add((ULAdvNativeObjectBase) object);
                            nativeObjectsByType.put(advType, nativeObjects);
                        } else {
                            if (!nativeObjects.contains(object)) {
                                nativeObjects.add((ULAdvNativeObjectBase) object);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ULLog.warn(TAG, "initModuleClass: create obj error:" + e.getMessage());
                }
            }
        }

        // Built from advObjectMap after all objects exist, so an object shared by several
        // templates still appears once under its type.
        for (Map.Entry<String, Object> obj : advObjectMap.entrySet()) {
            ULAdvObjectBase object = (ULAdvObjectBase) obj.getValue();
            ArrayList<ULAdvObjectBase> advObjectList = typeToLiveObjects.get(object.getAdvType());
            if (advObjectList == null) {
                advObjectList = new ArrayList<>();
                advObjectList.add(object);
                typeToLiveObjects.put(object.getAdvType(), advObjectList);
            } else {
                if (!advObjectList.contains(object)) {
                    advObjectList.add(object);
                }
            }
        }
        // Each slot refreshes only after the objects for its tids exist.
        for (Map.Entry<String, AdvSlot> entry : slotMap.entrySet()) {
            AdvSlot slot = entry.getValue();
            slot.refresh();
        }
        initModuleClasses(moduleNames);

        // The monitor starts after every map is filled, and initialized is set last.
        AdvMonitor advMonitor = AdvMonitor.getInstance();
        advMonitor.init();
        advMonitor.start();
        initialized = true;
    }

    /**
     * Builds the stat key names only once: later calls return at once because statKeys is already
     * filled. For each base key, statCounts gets a 0 entry and statKeys gets five names. With one
     * template T1 there are 12×4 type keys, 4 all keys and 4 tid keys, which makes 56 base keys
     * and 280 names.
     */
    private static void buildStatKeys(JsonObject templatesJson) {
        if (statKeys.size() != 0) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>();
        AdvType[] types = AdvType.values();
        AdvEventType[] events = AdvEventType.values();
        for (AdvType type : types) {
            String t = type.name();
            for (AdvEventType e : events) {
                keys.add(String.format("%s%s%s%s", TYPE_KEY_PREFIX, t, KEY_SEPARATOR, e.name()));
            }
        }
        for (AdvEventType e : events) {
            keys.add(String.format("%s%s%s%s", TYPE_KEY_PREFIX, "all", KEY_SEPARATOR, e.name()));
        }

        // Template names come from the raw config, before any validation.
        for (int i = 0; i < templatesJson.names().size(); i++) {
            String key = templatesJson.names().get(i);
            for (AdvEventType e : events) {
                keys.add(String.format("%s%s%s%s", TID_KEY_PREFIX, key, KEY_SEPARATOR, e.name()));
            }
        }

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            statCounts.put(key, 0L);
            for (AdvCountPrefix prefix : AdvCountPrefix.values()) {
                // nil means no prefix. For example, atypevideo.sc yields atypevideo.sc,
                // datypevideo.sc, watypevideo.sc, matypevideo.sc and yatypevideo.sc.
                String _key = prefix == AdvCountPrefix.nil ? key : prefix.name() + key;
                statKeys.add(_key);
            }
        }
    }

    /**
     * Replaces both default messages with the string resources ul_adv_result_msg_failed and
     * ul_adv_video_play_failed_msg of the SDK application.
     */
    public static void loadLocalizedMessages() {
        failMsg = ULApplication.getSdkApplication().getString(ULResource.getStringId(ULApplication.getSdkApplication(), "ul_adv_result_msg_failed"));
        videoNotFinishedMsg = ULApplication.getSdkApplication().getString(ULResource.getStringId(ULApplication.getSdkApplication(), "ul_adv_video_play_failed_msg"));
    }

    /**
     * Creates one instance per module with its public no-argument constructor, separate from the
     * per-arg ad objects.
     */
    private static void initModuleClasses(ArrayList<String> moduleNames) {
        for (String moduleName : moduleNames) {
            String className = ULConfig.MODULE_PACKAGE_PREFIX + moduleName;
            Class<?> clazz = null;
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                ULLog.warn(TAG, "initModuleClass: class " + className + "not found ,continue");
                continue;
            }
            // The class entry is stored before construction. A module whose constructor throws
            // keeps its class entry, gets no moduleObjectMap entry, and is logged as already
            // initialized on a later call.
            if (!moduleClassMap.containsKey(moduleName)) {
                moduleClassMap.put(moduleName, clazz);

                try {
                    Constructor<?> objectCons = clazz.getConstructor();
                    Object object = objectCons.newInstance();
                    moduleObjectMap.put(moduleName, object);
                } catch (Exception e) {
                    e.printStackTrace();
                    ULLog.warn(TAG, "initModuleClass: create obj error:" + e.getMessage());
                }
            } else {
                ULLog.warn(TAG, "initModuleClass: class " + className + " already init,continue");
            }
        }
    }

    /**
     * Builds the id from the device user id, an underscore and the cop_channel_id config value.
     * Returns true only when that exact string is in the a_sdk_adv_black_list config array; an
     * absent or empty list gives false.
     */
    public static boolean isInBlackList() {
        String appRelId = ULUtils.getConfigString("cop_channel_id", "");
        String userId = ULUserId.get(NorroVia.getApplication()) + "_" + appRelId;
        JsonObject config = ULUtils.getConfig();
        JsonArray value = ULUtils.getArray(config, "a_sdk_adv_black_list", null);
        boolean inBlackList = false;
        if (value != null && !value.isEmpty()) {
            List<String> uids = ULUtils.toStringList(value);
            if (uids != null && uids.contains(userId)) {
                inBlackList = true;
            }
        }
        return inBlackList;
    }

    /**
     * Returns the flag saved by saveRiskStatus, which is false until a risk hit has been recorded.
     */
    public static boolean isRiskUser() {
        return ULSharedPrefs.getInstance().getBoolean(NorroVia.getApplication(), ADV_CONFIG_NAME, RISK_USER_STATUS_KEY, false);
    }

    /**
     * 类型是否有可展示广告
     *
     * @param adType 广告类型
     * @return true：有
     */
    public static boolean hasShowableAdv(String adType) {
        // Only isShowing counts here; findShowableAdv also accepts a native object whose native
        // view is showing.
        ArrayList<ULAdvObjectBase> advObjects = typeToLiveObjects.get(adType);
        if (advObjects != null && advObjects.size() > 0) {
            for (int i = 0; i < advObjects.size(); i++) {
                if (advObjects.get(i).isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    //==============================callback#action=======================================

    public static void onAdvClick(String advKey, String tag, JsonObject msg, JsonObject data) {
        // The slot comes from the advId field of data. An unknown slot ends the callback silently,
        // with no event, stat or report; the close, failure, show, show-error and reward callbacks
        // behave the same way.
        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        ULEventBus.getInstance().post("eventOnAdvClick", data);
        slotObj.onClick(tag, data);
        // cc counts one click for every template that lists advKey, plus the type and all totals.
        reportAdvStatus(advKey, AdvEventType.cc.name());
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String title = ULUtils.getString(msg, "title", "");
            // Titles are cut to their first six characters for the report, so a nine-character
            // title keeps six.
            String newTitle = title.length() > 6 ? title.substring(0, 6) : title;
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", object.getChannelName());
            _msg.set("advType", object.getAdvTypeName());
            _msg.set("reportType", AdvReportType.clicked.name());
            _msg.set("advParam", object.getAdvParam());
            _msg.set("nativeTitle", newTitle);
            reportAdvEvent(data, _msg);
        }
    }

    /**
     * Same as onAdvCloseWithObject without a native message, so a banner hide report carries an
     * empty title.
     */
    public static void onAdvClose(String advKey, JsonObject data) {
        onAdvCloseWithObject(advKey, null, data);
    }

    /**
     * The type name is read from the closed object.
     */
    public static void onAdvCloseWithObject(String advKey, JsonObject msg, JsonObject data) {
        // The close bookkeeping runs before the slot lookup, so the risk check, the cool-down
        // start and the splash unlock happen even when advId names no slot.
        ULAdvObjectBase object = (ULAdvObjectBase) advObjectMap.get(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            if (AdvType.video.name().equals(advType)) {
                long nowTime = System.currentTimeMillis();
                //视频计算风控行为
                if (!isRiskUser()) {
                    int window = ULUtils.getConfigInt("i_sdk_adv_video_adv_risk_action_duration", 0);
                    int maxAction = ULUtils.getConfigInt("i_sdk_adv_video_adv_risk_action_max_count", 0);
                    if (window > 0 && maxAction > 0 && nowTime - lastVideoShowTime < window) {
                        riskActionCount++;
                        if (riskActionCount >= maxAction) {
                            AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "onAdvObjectLifeCycleClose", "hit risk"));
                            saveRiskStatus(true);
                        }
                    }
                }
            }
            // Starts the per-type cool-down that checkCoolDown enforces, keyed by getAdvType.
            lastCoolDownMap.put(advType, System.currentTimeMillis());
            JsonObject _msg = new JsonObject();
            _msg.set("type", advType);
            _msg.set("locked", false);
            // Releases the hot-splash lock that onAdvShow posted for this type.
            ULEventBus.getInstance().post("eventChangeHotSplashLock", _msg);
        }

        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        // reportBannerHideTime ignores objects that are not banners.
        reportBannerHideTime(advKey, data, msg);
        slotObj.onClose(data);
    }

    public static void onAdvFailed(String advKey, String tag, JsonObject data) {
        // The tag also serves as the failure reason in the report.
        onAdvFailedWithReason(advKey, tag, tag, data);
    }

    public static void onAdvFailedWithReason(String advKey, String tag, String message, JsonObject data) {
        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        // fc counts a failure. The report and the splash unlock follow only when the object
        // exists.
        slotObj.onFailed(tag, data);
        reportAdvStatus(advKey, AdvEventType.fc.name());
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", object.getChannelName());
            _msg.set("advType", object.getAdvTypeName());
            _msg.set("reportType", AdvReportType.failed.name());
            _msg.set("failReason", message);
            _msg.set("advParam", object.getAdvParam());
            reportAdvEvent(data, _msg);
            String advType = object.getAdvType();
            JsonObject _data = new JsonObject();
            _data.set("type", advType);
            _data.set("locked", false);
            ULEventBus.getInstance().post("eventChangeHotSplashLock", _data);
        }
    }


    /**
     * 上报广告加载请求
     *
     * @param advKey 广告对象标识
     */
    public static void onLoadAdvRequest(String advKey) {
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            String advParam = object.getAdvParam();
            String channelName = object.getChannelName();
            String title = object.getAdvTypeName();
            // An empty display name falls back to the raw type; the three load reports do the
            // same.
            if (title == null || "".equals(title)) {
                title = advType;
            }
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", channelName);
            _msg.set("advType", title);
            _msg.set("reportType", AdvReportType.loadAdvRequest.name());
            _msg.set("advParam", advParam);
            reportAdvEvent(null, _msg);
        }
    }

    /**
     * 上报广告加载失败
     *
     * @param advKey    广告对象标识
     * @param failReason 失败原因
     */
    public static void onLoadAdvFailed(String advKey, String failReason) {
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            String advParam = object.getAdvParam();
            String channelName = object.getChannelName();
            String title = object.getAdvTypeName();
            if (title == null || "".equals(title)) {
                title = advType;
            }
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", channelName);
            _msg.set("advType", title);
            _msg.set("reportType", AdvReportType.loadAdvFailed.name());
            _msg.set("advParam", advParam);
            _msg.set("failReason", failReason);
            reportAdvEvent(null, _msg);
        }
    }

    /**
     * 上报广告加载成功
     *
     * @param advKey 广告对象标识
     */
    public static void onLoadAdvSuccess(String advKey) {
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            String advParam = object.getAdvParam();
            String channelName = object.getChannelName();
            String title = object.getAdvTypeName();
            if (title == null || "".equals(title)) {
                title = advType;
            }
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", channelName);
            _msg.set("advType", title);
            _msg.set("reportType", AdvReportType.loadAdvSuccess.name());
            _msg.set("advParam", advParam);
            reportAdvEvent(null, _msg);
        }
    }

    /**
     * Banner and video shows record their time, for hide durations and for risk checks. Every
     * known object also locks the hot splash for its type until a close or failure unlocks it.
     */
    public static void onAdvShow(String advKey, String tag, JsonObject data) {
        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        ULEventBus.getInstance().post("eventOnAdvShow", data);
        slotObj.onShow(tag, data);
        reportAdvStatus(advKey, AdvEventType.sc.name());
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            if (AdvType.banner.name().equals(advType)) {
                lastBannerShowTime = System.currentTimeMillis();
            }
            if (AdvType.video.name().equals(advType)) {
                lastVideoShowTime = System.currentTimeMillis();
            }
            JsonObject _data = new JsonObject();
            _data.set("type", advType);
            _data.set("locked", true);
            ULEventBus.getInstance().post("eventChangeHotSplashLock", _data);
        }
    }

    /**
     * 上报分支广告请求
     *
     * @param advKey 广告对象标识
     */
    public static void onAdvShowFailed(String advKey, JsonObject data) {
        // Counts rc without checking advId or the slot, and reports the object as a
        // branchAdvRequest.
        reportAdvStatus(advKey, AdvEventType.rc.name());
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", object.getChannelName());
            _msg.set("advType", object.getAdvTypeName());
            _msg.set("reportType", AdvReportType.branchAdvRequest.name());
            _msg.set("advParam", object.getAdvParam());
            reportAdvEvent(data, _msg);
        }
    }

    /**
     * Unlike onAdvFailedWithReason, this calls onShowError on the slot and posts no splash unlock.
     */
    public static void onAdvShowError(String advKey, String failReason, JsonObject data) {
        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        slotObj.onShowError(data);
        reportAdvStatus(advKey, AdvEventType.fc.name());
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            String title = object.getAdvTypeName();
            if (title == null || "".equals(title)) {
                title = advType;
            }
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", object.getChannelName());
            _msg.set("advType", title);
            _msg.set("reportType", AdvReportType.failed.name());
            _msg.set("failReason", failReason);
            _msg.set("advParam", object.getAdvParam());
            reportAdvEvent(data, _msg);
        }
    }

    /**
     * Posts eventOnAdvReward and reports success. No stat count is added for rewards.
     */
    public static void onAdvRewarded(String advKey, String tag, JsonObject msg, JsonObject data) {
        String slot = ULUtils.getString(data, "advId", "");
        AdvSlot slotObj = slotMap.get(slot);
        if (slotObj == null) {
            return;
        }
        ULEventBus.getInstance().post("eventOnAdvReward", data);
        slotObj.onReward(tag, data);
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String title = ULUtils.getString(msg, "title", "");
            String newTitle = title.length() > 6 ? title.substring(0, 6) : title;
            JsonObject _msg = new JsonObject();
            _msg.set("channelName", object.getChannelName());
            _msg.set("advType", object.getAdvTypeName());
            _msg.set("reportType", AdvReportType.success.name());
            _msg.set("advParam", object.getAdvParam());
            _msg.set("nativeTitle", newTitle);
            reportAdvEvent(data, _msg);
        }
    }

    /**
     * Passes the type to every slot, whatever tids each slot uses.
     */
    public static void notifySlotsLocked(String advType) {
        for (Map.Entry<String, AdvSlot> entry : slotMap.entrySet()) {
            AdvSlot slot = entry.getValue();
            slot.notifyAdvType(advType);
        }
    }

    /**
     * Sends one slot's state as {slotId: state} with empty userData; an unknown id sends nothing.
     */
    public static void reportSlotState(String slotId) {
        AdvSlot slot = slotMap.get(slotId);
        if (slot == null) {
            return;
        }
        JsonObject data = new JsonObject();
        data.set(slotId, slot.getState());
        sendAdvStates(data, "");
    }

    /**
     * Reports the hide time for the first banner found showing, using its own advKey and open
     * data; for a native object, its native data supplies the title.
     */
    public static void reportBannerHide() {
        ULAdvObjectBase object = findShowableAdv(AdvType.banner.name());
        if (object == null) {
            return;
        }
        JsonObject _msg = object instanceof ULAdvNativeObjectBase ? ((ULAdvNativeObjectBase) object).getNativeData() : null;
        reportBannerHideTime(object.getAdvKey(), object.getOpenData(), _msg);
    }

    /**
     * Restarts the banner timer only while some banner object is showing.
     */
    public static void markBannerShow() {
        ULAdvObjectBase object = findShowableAdv(AdvType.banner.name());
        if (object == null) {
            return;
        }
        lastBannerShowTime = System.currentTimeMillis();
    }

    //==============================input=====================================


    public static void openAdv(JsonValue data) {
        // Checks run in this order: request report, slot lookup, busy slot, slot rcd. Each
        // rejection replies with failMsg through sendOpenAdvResult, which stays silent for module
        // checks and the splash slot.
        requestCount++;
        JsonObject options = ULUtils.asObject(data, null);
        String tag = ULUtils.getString(options, "advId", "");
        AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "openAdv", tag));
        // Module-check requests skip the total-request report but go through every other check.
        if (!ULUtils.getBoolean(options, "isModuleCheck", false)) {
            JsonObject _msg = new JsonObject();
            _msg.set("reportType", AdvReportType.totalAdvRequest.name());
            _msg.set("advType", getAdvTypeName(tag));
            reportAdvEvent(options, _msg);
        }

        AdvSlot slot = slotMap.get(tag);
        if (slot == null) {
            ULLog.warn(TAG, "广告位[" + tag + "]对应的advSlot不存在");
            // A missing splash slot ends the splash screen instead of sending a reply.
            if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
                ULSplashActivity.finishSplash();
                return;
            }
            sendOpenAdvResult(options, 0, failMsg);
            return;
        }
        AdvExecution _cur = slot.getCurrent();
        if (null != _cur) {
            // A slot that already has a current execution accepts a new open only when that object
            // can refresh.
            ULAdvObjectBase adv = getAdvObject(_cur.getAdvKey());
            if (!adv.canRefresh()) {
                ULLog.warn(TAG, "广告位[" + tag + "]已有广告请求中或正在展示");
                sendOpenAdvResult(options, 0, failMsg);
                return;
            }

            ULLog.info(TAG, String.format("广告位[%s]已有广告请求中或正在展示，但支持直接刷新广告，放通", tag));
        }

        // For example, with rcd 30000, a last accepted open at 100000 and now at 120000, the gap
        // of 20000 is under 30000, so the open is rejected. The time is stored only when a request
        // passes, so rejected taps do not extend the wait.
        Number rcd = slotRcdMap.get(tag);
        if (rcd != null) {
            Number lastClickVal = slotLastClickMap.get(tag);
            long now = System.currentTimeMillis();
            if (lastClickVal != null && now - lastClickVal.longValue() < rcd.longValue()) {
                ULLog.warn(TAG, "广告位[" + tag + "]in cd");
                sendOpenAdvResult(options, 0, failMsg);
                return;
            }
            slotLastClickMap.put(tag, now);
        }
        slot.open(requestCount, data);
    }

    public static void pauseSound() {
        NorroViaManager.JsonRpcCall("/c/pauseSound", new JsonObject());
    }

    /**
     * advType must be the same string that getAdvType returns, because onAdvCloseWithObject
     * keys lastCoolDownMap that way. Both cool-downs are milliseconds stored as strings. A value
     * that is not an integer counts as 0, which means no cool-down.
     */
    public static boolean checkCoolDown(String advType) {
        ULLog.info(TAG, String.format("advType=%s", advType));
        long nowTime = System.currentTimeMillis();
        String preCoolDownStr = ULUtils.getConfigString(String.format("s_sdk_adv_%s_pre_cool_down", advType), "0");
        long preCoolDown = 0;
        try {
            // Integer.parseInt also rejects values outside the int range, so those count as 0 as
            // well.
            preCoolDown = Integer.parseInt(preCoolDownStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // For example, with a pre cool-down of 3000 and the start set at 50000, a call at 51000
        // sees 1000 and is refused.
        long preDuration = nowTime - preCoolDownStart;
        if (preDuration < preCoolDown) {
            String msg = String.format("前置cd未过不能请求[%s]广告,cd=%s,duration=%s", advType, preCoolDown, preDuration);
            ULLog.warn(TAG, msg);
            AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "adCoolDownControl", msg));
            return false;
        }

        String coolDownStr = ULUtils.getConfigString(String.format("s_sdk_adv_%s_cool_down", advType), "0");
        long coolDown = 0;
        try {
            coolDown = Integer.parseInt(coolDownStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Long lastCoolDown = lastCoolDownMap.get(advType);
        if (lastCoolDown != null) {
            // For example, with a close at 10000 and a cool-down of 5000, a call at 14000 is
            // refused because 15000 > 14000, and calls from 15000 on pass. A type that has never
            // closed skips this check.
            if (lastCoolDown + coolDown > nowTime) {
                String msg = String.format("cd未过不能请求[%s]广告,cd=%s,duration=%s", advType, coolDown, nowTime - lastCoolDown);
                ULLog.warn(TAG, msg);
                AdvEventLog.getInstance().record(AdvEventLog.getInstance().build(TAG, "adCoolDownControl", msg));
                return false;
            }
        }
        ULLog.info(TAG, "通过冷却拦截");
        return true;
    }

    /**
     * Flattens one report into a fixed thirteen-column row for ULAccountTask.reportAdvData. The
     * first column is always TYPE_CLICK (3) and the twelfth is empty. Callers fill options; data
     * supplies only advId and tag.
     */
    public static void reportAdvEvent(JsonObject data, JsonObject options) {
        String channelName = ULUtils.getString(options, "channelName", "");
        String advType = ULUtils.getString(options, "advType", "");
        String reportType = ULUtils.getString(options, "reportType", "");
        String advParam = ULUtils.getString(options, "advParam", "");
        String failReason = ULUtils.getString(options, "failReason", "");
        String nativeTitle = ULUtils.getString(options, "nativeTitle", "");
        String showTime = ULUtils.getString(options, "showTime", "");
        String tag = ULUtils.getString(data, "advId", "");
        // The group is the s_sdk_common_base_adv_info entry whose group list holds the advId, or
        // empty.
        String fixGroup = findAdvGroup(tag);
        String fixTag = ULUtils.getString(data, "tag", "");
        // tag falls back to advId when it is absent or empty.
        if ("".equals(fixTag) && !"".equals(tag)) {
            fixTag = tag;
        }
        // Only the success report type, which onAdvRewarded sends, sets the click-success column
        // to 1.
        String clickSuccess = (AdvReportType.success.name().equals(reportType)) ? "1" : "";
        ULAccountTask.reportAdvData(new String[]{String.valueOf(TYPE_CLICK), channelName, advType, reportType, failReason, fixGroup, tag, fixTag, nativeTitle, advParam, showTime, "", clickSuccess});
    }

    /**
     * advKey has the form moduleName_arg, the key used by advKeyToTids and advObjectMap. Every
     * template listing the key gets a "tid<template>.<event>" count, then the
     * type count and the "all" count go up. Each count goes to AdvStatStorage under the d, w, m
     * and y prefixes and to statCounts unprefixed.
     */
    private static void reportAdvStatus(String advKey, String event) {
        ArrayList<String> tids = advKeyToTids.get(advKey);
        if (tids != null && tids.size() > 0) {
            for (String tid : tids) {
                String key = String.format("%s%s%s%s", TID_KEY_PREFIX, tid, KEY_SEPARATOR, event);
                recordStat(key, 1);
                addStatCount(key, 1);
                notifySlotsByAdv(advKey);
            }
        }

        // The type and all totals are counted whenever the object exists, even when no template
        // lists the advKey.
        ULAdvObjectBase advObject = (ULAdvObjectBase) advObjectMap.get(advKey);
        if (advObject != null) {
            String type = advObject.getAdvType();
            String globalType = String.format("%s%s%s%s", TYPE_KEY_PREFIX, type, KEY_SEPARATOR, event);
            recordStat(globalType, 1);
            addStatCount(globalType, 1);

            String globalGlobalType = String.format("%s%s%s%s", TYPE_KEY_PREFIX, "all", KEY_SEPARATOR, event);
            recordStat(globalGlobalType, 1);
            addStatCount(globalGlobalType, 1);
            notifySlotsByAdv(advKey);
        }
    }

    /**
     * Only banner objects report. The duration is whole seconds since
     * lastBannerShowTime. Nothing is reported before any banner was shown, or when the duration is
     * under 1 s or over 12 h (43200 s). lastBannerShowTime is not reset here, so a second hide
     * measures from the same show.
     */
    public static void reportBannerHideTime(String advKey, JsonObject data, JsonObject options) {
        ULAdvObjectBase object = getAdvObject(advKey);
        if (object != null) {
            String advType = object.getAdvType();
            if (AdvType.banner.name().equals(advType)) {
                if (lastBannerShowTime == 0) {
                    return;
                }
                long nowTime = System.currentTimeMillis();
                long duration = (nowTime - lastBannerShowTime) / 1000;
                if (duration <= 0 || duration > 60 * 60 * 12) {
                    return;
                }
                String title = ULUtils.getString(options, "title", "");
                String newTitle = title.length() > 6 ? title.substring(0, 6) : title;
                JsonObject _msg = new JsonObject();
                _msg.set("channelName", object.getChannelName());
                _msg.set("advType", object.getAdvTypeName());
                _msg.set("reportType", AdvReportType.hide.name());
                _msg.set("advParam", object.getAdvParam());
                _msg.set("nativeTitle", newTitle);
                _msg.set("showTime", String.valueOf(duration));
                reportAdvEvent(data, _msg);
            }
        }
    }

    public static void reportAdvFailedClick(String advKey) {
        reportAdvStatus(advKey, AdvEventType.fc.name());
    }

    /**
     * Replies on /c/clickAdvResult unless the request was a module check or came from the splash
     * slot.
     */
    public static void sendClickAdvResult(JsonValue data, int code, String msg) {
        JsonObject options = ULUtils.asObject(data, null);
        //开机后台检查模块
        if (ULUtils.getBoolean(options, "isModuleCheck", false)) {
            return;
        }

        String tag = ULUtils.getString(options, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String fixTag = ULUtils.getString(options, "tag", "");
        String userData = ULUtils.getString(options, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("advId", tag);
        jsonObject.add("tag", fixTag);
        jsonObject.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/clickAdvResult", jsonObject);
    }

    /**
     * Refreshes only the slots that advToSlots links to the advKey; ids without a slot object are
     * skipped.
     */
    public static void notifySlotsByAdv(String advKey) {
        ArrayList<String> slots = advToSlots.get(advKey);
        if (slots != null) {
            for (String s : slots) {
                AdvSlot slotObj = slotMap.get(s);
                if (slotObj != null) {
                    slotObj.refresh();
                }
            }
        }
    }

    /**
     * Unlike most result senders, this one has no module-check exit; only the splash slot is
     * silenced.
     */
    public static void sendClickNativeAdvResult(JsonObject data, int code, String msg) {
        String tag = ULUtils.getString(data, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String fixTag = ULUtils.getString(data, "tag", "");
        String nativeType = ULUtils.getString(data, "nativeType", "");
        String userData = ULUtils.getString(data, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("advId", tag);
        jsonObject.add("nativeType", nativeType);
        jsonObject.add("userData", userData);
        jsonObject.add("tag", fixTag);
        NorroViaManager.JsonRpcCall("/c/clickNativeAdvResult", jsonObject);
    }

    /**
     * Evaluates a condition over event counts; a null or empty exp is true. Tokens that are stat
     * key names become numbers first: d, w, m and y keys read AdvStatStorage, and the others read
     * statCounts, which adds a 0 entry when one is missing. All other tokens stay as text.
     */
    public static boolean evaluateExpression(String exp) {
        if (exp == null || exp.isEmpty()) {
            return true;
        }
        ArrayList<String> reversedParsedTokens = parseExpression(exp);
        ArrayList<String> parsedTokens = new ArrayList<>();
        //处理变量值
        for (String token : reversedParsedTokens) {
            if (statKeys.contains(token)) {
                // The first letter tells the four prefixed forms from the unprefixed ones, which
                // start with the a of atype or the t of tid.
                String prefix = token.substring(0, 1);
                String _token = token;
                switch (prefix) {
                    case "d":
                    case "w":
                    case "m":
                    case "y":
                        _token = String.valueOf(AdvStatStorage.getInstance().getCount(token));
                        break;
                    default:
                        Long val = statCounts.get(_token);
                        if (val == null) {
                            val = 0L;
                            statCounts.put(_token, val);
                        }
                        _token = String.valueOf(val);
                }
                parsedTokens.add(_token);
            } else {
                parsedTokens.add(token);
            }
        }

        //开始运算
        Stack<Integer> valueStack = new Stack<>();
        Stack<Boolean> or = new Stack<>();
        Stack<String> preAnds = new Stack<>();

        // Walks the list from its end, which is the order in which parseExpression pushed the
        // tokens onto its output stack.
        for (int i = parsedTokens.size() - 1; i >= 0; i--) {
            String token = parsedTokens.get(i);
            // All-digit tokens are operands and go onto the value stack.
            if (token.matches("^[0-9]*$")) {
                valueStack.push(Integer.valueOf(token));
                continue;
            }
            String op = token;
            // An arithmetic operator pops two operands, treating a missing one as 0, and pushes
            // the result back as a new operand.
            if (Arrays.asList(AdvExpression.ARITHMETIC_OPERATORS).contains(op)) {
                int a = valueStack.size() > 0 ? valueStack.pop() : 0;
                int b = valueStack.size() > 0 ? valueStack.pop() : 0;
                int res = AdvExpression.calculate(a, b, op);
                valueStack.push(res);
                continue;
            }

            // A comparison first folds a pending logic operator over the top two results, then
            // pushes its own result.
            if (Arrays.asList(AdvExpression.COMPARE_OPERATORS).contains(op)) {
                boolean c = false;
                if (or.size() > 1 && preAnds.size() > 0) {
                    boolean b = or.pop();
                    boolean a = or.pop();
                    String aa = preAnds.pop();
                    c = AdvExpression.logic(b, a, aa);
                    or.push(c);
                }

                int a = valueStack.size() > 0 ? valueStack.pop() : 0;
                int b = valueStack.size() > 0 ? valueStack.pop() : 0;
                c = AdvExpression.compare(a, b, op);
                or.push(c);
                continue;
            }

            // A logic operator combines the top two results at once when two exist; otherwise it
            // waits in preAnds until a later comparison or the end.
            if (Arrays.asList(AdvExpression.LOGIC_OPERATORS).contains(op)) {
                if (or.size() > 1) {
                    boolean a = or.pop();
                    boolean b = or.pop();
                    boolean c = AdvExpression.logic(a, b, op);
                    or.push(c);
                    continue;
                }
                preAnds.push(op);
                continue;
            }

        }

        // A last pending logic operator joins the final two results. With no result at all the
        // condition counts as true; otherwise the top result is returned.
        if (preAnds.size() > 0 && or.size() > 1) {
            String aa = preAnds.pop();
            boolean b = or.pop();
            boolean a = or.pop();
            boolean c = AdvExpression.logic(b, a, aa);
            or.push(c);
        }
        if (or.empty()) {
            return true;
        }
        return or.pop();
    }

    /**
     * Splits exp into tokens, reading from the last character to the first and skipping spaces.
     * Characters outside AdvExpression.OPERATOR_CHARS build an operand, and adjacent operator
     * characters join into one token, two at most. Operands go straight to hstack while operators
     * wait in sstack, with a closing parenthesis kept as a marker. Popping hstack at the end gives
     * the token list.
     */
    private static ArrayList<String> parseExpression(String exp) {
        ArrayList<String> parsedTokens = new ArrayList<>();

        Stack<String> sstack = new Stack<>();
        Stack<String> hstack = new Stack<>();

        String op = "";
        String linkOp = "";
        int i = exp.length() - 1;
        // i runs down to -1 so that an operand at the very start of exp is still flushed.
        while (i >= -1) {
            if (i == -1) {
                if (!op.isEmpty()) {
                    hstack.push(op);
                }
                break;
            }
            String currentChar = exp.substring(i, i + 1);
            if (" ".equals(currentChar)) {
                i--;
                continue;
            }

            if (Arrays.asList(AdvExpression.OPERATOR_CHARS).contains(currentChar)) {
                if (!op.isEmpty()) {
                    hstack.push(op);
                    op = "";
                }

                // A pending closing parenthesis is parked in sstack as the marker that the
                // matching opening parenthesis stops at.
                if (")".equals(linkOp)) {
                    sstack.push(linkOp);
                    linkOp = "";
                }

                if ("(".equals(linkOp)) {
                    boolean valid = true;
                    while (valid) {
                        if (!sstack.empty()) {
                            String a = sstack.pop();
                            if (!")".equals(a)) {
                                hstack.push(a);
                            } else {
                                break;
                            }
                        } else {
                            valid = false;
                        }
                    }
                    linkOp = "";
                }
                // Characters are prepended because the scan runs backwards, which restores their
                // left-to-right order.
                if (linkOp.length() < 2) {

                    linkOp = String.format("%s%s", currentChar, linkOp);
                } else {
                    sstack.push(linkOp);
                    linkOp = "";
                }
            } else {
                // An operand character ends any pending operator, which goes to sstack after an
                // opening parenthesis has drained its group.
                if (!linkOp.isEmpty()) {
                    if ("(".equals(linkOp)) {
                        boolean valid = true;
                        while (valid) {
                            if (!sstack.empty()) {
                                String a = sstack.pop();
                                if (!")".equals(a)) {
                                    hstack.push(a);
                                } else {
                                    break;
                                }
                            } else {
                                valid = false;
                            }
                        }
                    }
                    sstack.push(linkOp);
                    linkOp = "";
                }
                op = String.format("%s%s", currentChar, op);
            }
            i--;
        }

        // Leftover operators go after all operands, and popping hstack reverses the order in which
        // they were pushed.
        while (!sstack.empty()) {
            hstack.push(sstack.pop());
        }
        while (!hstack.empty()) {
            parsedTokens.add(hstack.pop());
        }
        return parsedTokens;
    }

    /**
     * Replies on /c/closeAdvResult unless the request was a module check or came from the splash
     * slot.
     */
    public static void sendCloseAdvResult(JsonValue data, int code, String msg) {
        JsonObject options = ULUtils.asObject(data, null);
        //开机后台检查模块
        if (ULUtils.getBoolean(options, "isModuleCheck", false)) {
            return;
        }
        String tag = ULUtils.getString(options, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String fixTag = ULUtils.getString(options, "tag", "");
        fixTag = tag;
        String userData = ULUtils.getString(options, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("advId", tag);
        jsonObject.add("tag", fixTag);
        jsonObject.add("userData", userData);

        NorroViaManager.JsonRpcCall("/c/closeAdvResult", jsonObject);
    }

    /**
     * For a known slot the click is posted on ULEventBus and reported as successful at once,
     * without waiting for the ad object.
     */
    public static void clickNativeAdv(JsonValue data) {
        JsonObject options = ULUtils.asObject(data, null);
        String tag = ULUtils.getString(options, "advId", "");
        AdvSlot slot = slotMap.get(tag);
        int code = 0;
        String msg = "";
        if (slot == null) {
            msg = SLOT_NOT_FOUND_MSG;
        } else {
            ULEventBus.getInstance().post("eventClickNativeAdv", data);
            code = 1;
            msg = CLICK_SUCCESS_MSG;
        }
        sendClickNativeAdvResult(options, code, msg);
    }

    /**
     * Replies on /c/closeAllAdvByTypeResult with the requested type and userData; it has no
     * module-check or splash exit.
     */
    public static void sendCloseAllByTypeResult(JsonValue data, int code, String msg) {
        JsonObject options = ULUtils.asObject(data, null);
        String type = ULUtils.getString(options, "type", "");
        String userData = ULUtils.getString(options, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("type", type);
        jsonObject.add("userData", userData);

        NorroViaManager.JsonRpcCall("/c/closeAllAdvByTypeResult", jsonObject);
    }

    /**
     * Non-native objects are closed through their slot; closeNativeAdv handles native ones.
     */
    public static void closeAdv(JsonValue data) {
        JsonObject options = ULUtils.asObject(data, null);
        String tag = ULUtils.getString(options, "advId", "");
        AdvSlot slot = slotMap.get(tag);
        if (slot == null) {
            sendCloseAdvResult(data, 0, SLOT_NOT_FOUND_MSG);
            return;
        }
        AdvExecution _cur = slot.getCurrent();
        ULAdvObjectBase object;
        if (_cur == null) {
            sendCloseAdvResult(data, 0, SLOT_NO_AD_MSG);
            return;
        }
        object = AdvManager.getAdvObject(_cur.getAdvKey());
        // A native current object gets the same reply as an empty slot and is left open.
        if (object instanceof ULAdvNativeObjectBase) {
            sendCloseAdvResult(data, 0, SLOT_NO_AD_MSG);
            return;
        }

        slot.close(data);
    }

    public static void sendCloseNativeAdvResult(JsonObject data, int code, String msg) {
        String tag = ULUtils.getString(data, "advId", "");
        String fixTag = ULUtils.getString(data, "tag", "");
        String nativeType = ULUtils.getString(data, "nativeType", "");
        String userData = ULUtils.getString(data, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("nativeType", nativeType);
        jsonObject.add("advId", tag);
        jsonObject.add("userData", userData);
        jsonObject.add("tag", fixTag);

        NorroViaManager.JsonRpcCall("/c/closeNativeAdvResult", jsonObject);
    }

    /**
     * An unknown type or one without slots replies NO_SHOW_MSG with code 0; otherwise the reply is
     * success even if no slot held an ad.
     */
    public static void closeAllAdvByType(JsonValue data) {
        JsonObject options = ULUtils.asObject(data, null);
        String type = ULUtils.getString(options, "type", "");
        int code = 0;
        String msg = "";
        ArrayList<String> slots = typeToSlotIds.get(type);
        if (slots == null || slots.size() == 0) {
            msg = NO_SHOW_MSG;
        } else {
            // Iterates over a copy, so the loop is unaffected if closing edits typeToSlotIds, as
            // removeFromTypeSlots does.
            for (String slot : new ArrayList<>(slots)) {
                AdvSlot slotObj = slotMap.get(slot);
                if (slotObj == null) {
                    continue;
                }
                AdvExecution _cur = slotObj.getCurrent();
                if (_cur == null) {
                    continue;
                }
                ULAdvObjectBase object = getAdvObject(_cur.getAdvKey());
                if (object != null) {
                    // add appends another advId member instead of replacing the earlier one.
                    // minimal-json's get returns the last member of a name, so each close reads
                    // the current slot id.
                    options.add("advId", slot);
                    if (object instanceof ULAdvNativeObjectBase) {
                        ((ULAdvNativeObjectBase) object).closeNative(options);
                    } else {
                        slotObj.close(options);
                    }
                }
            }
            code = 1;
            msg = CLOSE_SUCCESS_MSG;
        }
        sendCloseAllByTypeResult(data, code, msg);
    }

    /**
     * Replies on /c/openAdvResult unless the request was a module check or came from the splash
     * slot.
     */
    public static void sendOpenAdvResult(JsonObject data, int code, String msg) {
        //开机后台检查模块
        if (ULUtils.getBoolean(data, "isModuleCheck", false)) {
            return;
        }

        String tag = ULUtils.getString(data, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String userData = ULUtils.getString(data, "userData", "");

        String fixTag = ULUtils.getString(data, "tag", "");
        JsonObject result = new JsonObject();
        result.add("code", code);
        result.add("msg", msg);
        result.add("advId", tag);
        result.add("userData", userData);
        result.add("tag", fixTag);
        // Only successful replies carry the position-style type from toPositionType and the
        // request's rewardType.
        if (code == 1) {
            String type = ULUtils.getString(data, "type", "");
            String rewardType = ULUtils.getString(data, "rewardType", "");
            result.add("type", toPositionType(type));
            result.add("rewardType", rewardType);
        }

        NorroViaManager.JsonRpcCall("/c/openAdvResult", result);
    }

    /**
     * Success means only that the close was posted on ULEventBus for a known slot.
     */
    public static void closeNativeAdv(JsonValue data) {
        JsonObject options = ULUtils.asObject(data.asObject(), null);
        String tag = ULUtils.getString(options, "advId", "");
        AdvSlot slot = slotMap.get(tag);
        int code = 0;
        String msg = "";
        if (slot == null) {
            msg = SLOT_NOT_FOUND_MSG;
        } else {
            ULEventBus.getInstance().post("eventCloseNativeAdv", data);
            code = 1;
            msg = CLOSE_SUCCESS_MSG;
        }
        sendCloseNativeAdvResult(options, code, msg);
    }


    /**
     * Sends the native data under nativeData. As in sendOpenAdvResult, type and rewardType are
     * added only for code 1.
     */
    public static void sendOpenNativeAdvResult(JsonObject data, String nativeType, int code, String msg, JsonObject childData) {
        String tag = ULUtils.getString(data, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String userData = ULUtils.getString(data, "userData", "");
        String fixTag = ULUtils.getString(data, "tag", "");

        JsonObject result = new JsonObject();
        result.add("code", code);
        result.add("msg", msg);
        result.add("nativeType", nativeType);
        result.add("nativeData", childData);
        result.add("advId", tag);
        result.add("userData", userData);
        result.add("tag", fixTag);
        if (code == 1) {
            String type = ULUtils.getString(data, "type", "");
            String rewardType = ULUtils.getString(data, "rewardType", "");
            result.add("type", toPositionType(type));
            result.add("rewardType", rewardType);
        }

        NorroViaManager.JsonRpcCall("/c/openNativeAdvResult", result);
    }

    /**
     * Clears the slot's current execution and the object's showing flag only when that object is a
     * splash ad; openAdv treats a slot without a current execution as free.
     */
    public static void resetSplashAdv(String tag) {
        AdvSlot slot = slotMap.get(tag);
        if (slot == null) {
            return;
        }
        AdvExecution _cur = slot.getCurrent();
        if (null == _cur) {
            return;
        }
        ULAdvObjectBase object = getAdvObject(_cur.getAdvKey());
        if (object != null && AdvType.splash.name().equals(object.getAdvType())) {
            object.setShowing(false);
            slot.setCurrent(null);
        }
    }

    /**
     * Replies on /c/rewardAdvResult unless the request was a module check or came from the splash
     * slot.
     */
    public static void sendRewardAdvResult(JsonValue data, int code, String msg) {
        JsonObject options = ULUtils.asObject(data, null);
        //开机后台检查模块
        if (ULUtils.getBoolean(options, "isModuleCheck", false)) {
            return;
        }

        String tag = ULUtils.getString(options, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String userData = ULUtils.getString(options, "userData", "");
        String fixTag = ULUtils.getString(options, "tag", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("advId", tag);
        jsonObject.add("userData", userData);
        jsonObject.add("tag", fixTag);


        NorroViaManager.JsonRpcCall("/c/rewardAdvResult", jsonObject);
    }

    /**
     * Replies on /c/sdkCloseAdvResult with the same exits as the other close reply.
     */
    public static void sendSdkCloseAdvResult(JsonValue data, int code, String msg) {
        JsonObject options = ULUtils.asObject(data, null);
        //开机后台检查模块
        if (ULUtils.getBoolean(options, "isModuleCheck", false)) {
            return;
        }

        String tag = ULUtils.getString(options, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(tag)) {
            return;
        }
        String fixTag = ULUtils.getString(options, "tag", "");
        fixTag = tag;
        String userData = ULUtils.getString(options, "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", code);
        jsonObject.add("msg", msg);
        jsonObject.add("advId", tag);
        jsonObject.add("tag", fixTag);
        jsonObject.add("userData", userData);

        NorroViaManager.JsonRpcCall("/c/sdkCloseAdvResult", jsonObject);
    }

    /**
     * The list stays in the map even when it becomes empty, and closeAllAdvByType treats an empty
     * list like a missing one.
     */
    public static void removeFromTypeSlots(String type, String tag) {
        ArrayList<String> list = typeToSlotIds.get(type);
        if (list != null) {
            list.remove(tag);
        }
    }

    public static void resumeSound() {
        NorroViaManager.JsonRpcCall("/c/resumeSound", new JsonObject());
    }

    /**
     * Keyed like tidToAdvObjects, by template name. Returns null rather than an empty list when
     * there are no objects.
     */
    public static ArrayList<String> getSlotAdvIds(String tag) {
        ArrayList<String> advIds = new ArrayList<>();
        ArrayList<ULAdvObjectBase> objs = tidToAdvObjects.get(tag);
        if (objs != null && objs.size() > 0) {
            for (int i = 0; i < objs.size(); i++) {
                advIds.add(objs.get(i).getAdvKey());
            }
        } else {
            return null;
        }
        return advIds;
    }

    /**
     * Sets the start of the pre-cool-down window that checkCoolDown measures for every type.
     */
    public static void setPreCoolDownStart(long preCoolDownStart) {
        AdvManager.preCoolDownStart = preCoolDownStart;
    }

    /**
     * Type names as getAdvType returns them; buildStatKeys makes an atype key for each value and
     * event.
     */
    public enum AdvType {
        splash,
        inter,
        video,
        interVideo,
        banner,
        textBanner,
        embed,
        url,
        feed,
        template,
        icon,
        crossPromotion
    }

    public enum AdvClickState {
        show,
        click
    }

    /**
     * Event suffixes of stat keys. onAdvShowFailed counts rc, onAdvShow counts sc and onAdvClick
     * counts cc. onAdvFailedWithReason, onAdvShowError and reportAdvFailedClick count fc.
     */
    public enum AdvEventType {
        rc,
        sc,
        cc,
        fc
    }

    /**
     * Prefixes for stored counts; nil stands for the unprefixed in-memory key.
     */
    public enum AdvCountPrefix {
        nil,
        d,//天
        w,//周
        m,//月
        y//年
    }

    /**
     * Values of the reportType column sent by reportAdvEvent.
     */
    public enum AdvReportType {
        totalAdvRequest,
        branchAdvRequest,
        success,
        failed,
        clicked,
        playStart,
        playCompletion,
        loadAdvRequest,
        loadAdvSuccess,
        loadAdvFailed,
        close,
        hide
    }

    public enum CoolDownType {
        rcd,
        scd,
        ecd
    }

    /**
     * Names sent in open results in place of embed, inter and interVideo; toAdvType maps them
     * back.
     */
    public enum AdvPosition {
        interstitial,
        embedded,
        fullscreen
    }

    /**
     * In memory only; a missing key starts at 0.
     */
    public static void addStatCount(String key, long count) {
        Long val = statCounts.get(key);
        if (val == null) {
            val = 0L;
        }
        statCounts.put(key, val + count);
    }

    /**
     * Other types pass through unchanged, and null gives an empty string.
     */
    public static String toPositionType(String type) {
        if (type == null) {
            return "";
        }
        if (AdvType.embed.name().equals(type)) {
            return AdvPosition.embedded.name();
        }
        if (AdvType.inter.name().equals(type)) {
            return AdvPosition.interstitial.name();
        }
        if (AdvType.interVideo.name().equals(type)) {
            return AdvPosition.fullscreen.name();
        }
        return type;
    }

    /**
     * An unknown advKey gets priority 3.
     */
    public static int getAdvPriority(String advKey) {
        ULAdvObjectBase _obj = (ULAdvObjectBase) advObjectMap.get(advKey);
        if (_obj != null) {
            return _obj.getPriority();
        }
        return 3;
    }

    /**
     * Adds the count to AdvStatStorage under the d, w, m and y forms of the key; the unprefixed
     * form lives only in statCounts.
     */
    public static void recordStat(String key, long count) {
        AdvStatStorage.getInstance().addCount(AdvCountPrefix.d.name() + key, count);
        AdvStatStorage.getInstance().addCount(AdvCountPrefix.w.name() + key, count);
        AdvStatStorage.getInstance().addCount(AdvCountPrefix.m.name() + key, count);
        AdvStatStorage.getInstance().addCount(AdvCountPrefix.y.name() + key, count);
    }

    /**
     * Returns null for an unknown advKey.
     */
    public static ULAdvObjectBase getAdvObject(String advKey) {
        return (ULAdvObjectBase) advObjectMap.get(advKey);
    }

    /**
     * Persists the flag in shared preferences, so isRiskUser reads it back after a restart.
     */
    public static void saveRiskStatus(boolean riskUser) {
        ULSharedPrefs.getInstance().putBoolean(NorroVia.getApplication(), ADV_CONFIG_NAME, RISK_USER_STATUS_KEY, riskUser);
    }

    /**
     * Returns the first object of the matching type that is showing, or whose native view is
     * showing. The search follows the list order built in init.
     */
    public static ULAdvObjectBase findShowableAdv(String type) {
        for (Map.Entry<String, ArrayList<ULAdvObjectBase>> entry : typeToLiveObjects.entrySet()) {
            if (!entry.getKey().equals(type)) {
                continue;
            }
            ArrayList<ULAdvObjectBase> objects = entry.getValue();
            for (ULAdvObjectBase advObject : objects) {
                if (advObject.isShowing()) {
                    return advObject;
                }
                if (advObject instanceof ULAdvNativeObjectBase) {
                    if (((ULAdvNativeObjectBase) advObject).isNativeShowing()) {
                        return advObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first slot whose current execution uses advKey; when several match, HashMap
     * order decides.
     */
    public static AdvSlot findSlotByAdv(String advKey) {
        for (Map.Entry<String, AdvSlot> entry : slotMap.entrySet()) {
            AdvSlot _slot = entry.getValue();
            AdvExecution _cur = _slot.getCurrent();
            if (null == _cur) {
                continue;
            }
            if (advKey.equals(_cur.getAdvKey())) {
                return _slot;
            }
        }
        return null;
    }

    /**
     * Adds the slot id once per type and creates the list on first use.
     */
    public static void addTypeSlot(String type, String tag) {
        ArrayList<String> slots = typeToSlotIds.get(type);
        if (slots == null) {
            slots = new ArrayList<>();
            slots.add(tag);
            typeToSlotIds.put(type, slots);
        } else {
            if (!slots.contains(tag)) {
                slots.add(tag);
            }
        }
    }

    /**
     * Unknown slot ids report state 3 alongside the slots' own getState values.
     */
    public static void queryAdvStates(JsonValue data) {
        JsonObject options = ULUtils.asObject(data, null);
        String userData = ULUtils.getString(options, "userData", "");
        JsonArray list = ULUtils.getArray(options, "advIds", new JsonArray());
        JsonObject state = new JsonObject();
        for (JsonValue item : list) {
            String tag = ULUtils.asString(item, "");
            AdvSlot slot = slotMap.get(tag);
            state.set(tag, slot == null ? 3 : slot.getState());
        }
        sendAdvStates(state, userData);
    }

    public static void sendAdvStates(JsonObject data, String userData) {
        JsonObject result = new JsonObject();
        result.add("states", data);
        result.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/getAdvStateResult", result);
    }

    /**
     * Returns the type of the template's first object, or null when the template has no objects.
     */
    public static String getAdvType(String tid) {
        ArrayList<ULAdvObjectBase> objs = tidToAdvObjects.get(tid);
        if (objs != null && objs.size() > 0) {
            return objs.get(0).getAdvType();
        }
        return null;
    }

    /**
     * Returns the first group in s_sdk_common_base_adv_info, in config order, whose group array
     * lists advId. Entries without a non-empty group array are skipped, and no match gives an
     * empty string.
     */
    public static String findAdvGroup(String advId) {
        JsonObject allAdvInfo = ULUtils.getConfigObject("s_sdk_common_base_adv_info", null);
        String result = "";
        if (allAdvInfo == null) {
            return result;
        }

        for (JsonObject.Member member : allAdvInfo) {
            String groupName = member.getName();
            JsonValue value = member.getValue();
            JsonObject groupObject = ULUtils.asObject(value, null);
            JsonArray groupList = ULUtils.getArray(groupObject, "group", null);
            if (groupList == null) {
                continue;
            }
            if (groupList.size() <= 0) {
                continue;
            }
            for (JsonValue item : groupList) {
                String groupAdvId = ULUtils.asString(item, "");
                if (groupAdvId.equals(advId)) {
                    return groupName;
                }
            }
        }
        return result;
    }

    /**
     * Returns that group's object from the same config, or null when the config is absent.
     */
    public static JsonObject getAdvInfo(String tag) {
        JsonObject allAdvInfo = ULUtils.getConfigObject("s_sdk_common_base_adv_info", null);
        if (allAdvInfo == null) {
            return null;
        }
        String advGroup = findAdvGroup(tag);
        return ULUtils.getObject(allAdvInfo, advGroup, null);
    }

    /**
     * Returns the type field of the advId's group, or an empty string when the config or the group
     * is missing.
     */
    public static String getAdvTypeName(String tag) {
        JsonObject allAdvInfo = ULUtils.getConfigObject("s_sdk_common_base_adv_info", null);
        if (allAdvInfo == null) {
            return "";
        }
        String advGroup = findAdvGroup(tag);
        JsonObject advInfo = ULUtils.getObject(allAdvInfo, advGroup, null);
        if (advInfo == null) {
            return "";
        }
        return ULUtils.getString(advInfo, "type", "");
    }

    /**
     * Reverses toPositionType; null gives an empty string and other names pass through unchanged.
     */
    public static String toAdvType(String positionType) {
        if (positionType == null) {
            return "";
        }
        if (AdvPosition.embedded.name().equals(positionType)) {
            return AdvType.embed.name();
        } else if (AdvPosition.interstitial.name().equals(positionType)) {
            return AdvType.inter.name();
        } else if (AdvPosition.fullscreen.name().equals(positionType)) {
            return AdvType.interVideo.name();
        }
        return positionType;
    }

    /**
     * Templates not in advConfigMap default to show.
     */
    public static String getAdvShowMode(String tid) {
        AdvTemplateConfig advConfig = advConfigMap.get(tid);
        if (advConfig == null) return AdvClickState.show.name();
        return advConfig.getShowMode();
    }
}
