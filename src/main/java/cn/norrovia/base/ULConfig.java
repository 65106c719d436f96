/*
 * Holds static SDK configuration parsed from the assets file cConfig.json, together with the
 * module list and the SDK version derived from it. loadConfig must run before the getters.
 * getModuleList and getSdkVersion cache their first result for good, so calling them earlier would
 * fix the defaults permanently.
 */
package cn.norrovia.base;

import android.content.Context;

import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;

/** 配置文件 */
public class ULConfig {
    //读取Assets文件夹下面的配置文件
    private static final String CONFIG_FILE_NAME = "cConfig.json";
    private static String configText = "";
    //配置文件内容
    private static JsonObject config;
    //SDK模块列表
    private static String[] moduleList;

    private static String sdkVersion;

    public static final String VERSION_NAME = "v0.0.1_alpha";

    private static final String TAG = "ULConfig";

    /**
     * 预处理模块包前缀
     */
    public static final String MODULE_CHECK_PACKAGE_PREFIX = "cn.norrovia.module.modulecheck." ;
    public static final String MODULE_CHECK_CODE = "MC";

    //默认的模块
    public static final String DEFAULT_MODULES = "ULAccountTask,ULCdk,ULDefaultModule," +
                                                 "ULAdvancedSetting,ULFloatModule,NorroViaAdModule";

    //模块目录名称前缀
    public static final String MODULE_PACKAGE_PREFIX = "cn.norrovia.module.sdk.";

    //联运的Application的位置和后缀
    public static final String APPLICATION_PACKAGE_PREFIX = "cn.norrovia.module.application.";
    public static final String APPLICATION_CLASS_SUFFIX = "Application";

    /** 获取配置文件内容 */
    public static JsonObject getConfig() {
        return config;
    }

    /** 获取模块列表 */
    public static String[] getModuleList() {
        if (moduleList == null) {
            String str = ULUtils.getString(config, "moduleList", "");
            // Above six characters, the first seven are dropped and the default modules are
            // appended. For example, "abcdefgX,Y" becomes "X,Y," plus the defaults, which splits
            // into eight names starting with X and Y.
            if (str.length() > 6) {
                // 完整模块名称
                moduleList = (str.substring(7, str.length()) + ",").
                        concat(DEFAULT_MODULES).
                        split(",");
            } else {
                // 直接使用默认的几个功能模块
                ULLog.error(TAG, "出包列表中只有common模块");
                // Six entries, with no channel-specific modules.
                moduleList = DEFAULT_MODULES.split(",");
            }
        }
        return moduleList;
    }

    /** 加载模块配置文件内容 */
    public static void loadConfig(Context context) {
        // Decoded as UTF-8, and try-with-resources closes the reader. On any failure the exception
        // is logged, and config keeps its earlier value, which is null if no load ever succeeded.
        try (InputStreamReader is = new InputStreamReader(context.getResources().getAssets().open(CONFIG_FILE_NAME), "UTF-8")) {
            config = JsonObject.readFrom(is);
        } catch (Exception e) {
            e.printStackTrace();
            ULLog.error(TAG, "getConfigInfo: Read File Failed!");
        }
    }

    /** 获取sdk版本号 */
    public static String getSdkVersion() {
        if (sdkVersion == null) {
            // A missing key yields the string "null", not a null reference.
            sdkVersion = ULUtils.getString(config, "sdkVersion", "null");
        }
        return sdkVersion;
    }
}
