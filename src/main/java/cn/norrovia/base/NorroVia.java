/*
 * Static hub that an Application subclass calls through its lifecycle. onAttachBaseContext
 * installs MultiDex when it is on the classpath, turns on logging, loads the config and builds the
 * module list from class names in the config. init then stores the Application, starts tracking
 * the current activity and ties user-id setup to acceptance of the privacy policy, then calls
 * onInit on each module. The other lifecycle methods forward to every loaded module in list order.
 * onAttachBaseContext must run before init, or init and every forwarder walk an empty list.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import cn.norrovia.base.interfaces.ApplicationModule;
import cn.norrovia.base.listener.PrivacyPolicyListener;
import cn.norrovia.statistics.ULStatisticsManager;
import cn.norrovia.utils.ULDeviceInit;
import cn.norrovia.utils.ULOAID;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NorroVia {
    private static final String LOG_TAG = "NorroVia";
    /**
     * Filled only by loadModules, in the order the config lists the names; every forwarder walks
     * it in that order.
     */
    private static List<ApplicationModule> moduleList = new ArrayList<>();
    /**
     * Set only by the tracker when an activity is created or resumed, and never cleared, so it
     * holds the last such activity even after that activity is destroyed; null until the first
     * activity is created.
     */
    private static Activity currentActivity = null;

    public static Application getApplication() {
        return application;
    }

    /**
     * Null until init runs; the privacy-policy callbacks read it through getApplication.
     */
    private static Application application = null;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }


    public static void onAttachBaseContext(Context base) {
        // Runs first so that classes in secondary dex files can be found by the config and module
        // lookups that follow.
        installMultiDex(base);
        // The prefs switch is applied before the config loads, so ULConfig.loadConfig can already
        // log when it is on.
        boolean debug = ULSharedPrefs.getInstance().getBoolean(base, "ul_mc_config", "isLogcatOpen", false);
        ULLog.setEnabled(debug);
        ULConfig.loadConfig(base);
        JsonObject config = ULConfig.getConfig();
        // Either source turns logging on: with prefs true and config debug false, debug stays
        // true; the config can't turn off logging that prefs enabled.
        debug = ULUtils.getBoolean(config, "debug", false) || debug;
        ULLog.setEnabled(debug);
        // Needs the config loaded above, because it reads the module names from ULConfig.
        loadModules();
        for (ApplicationModule module : moduleList) {
            module.onAttachBaseContext(base);
        }
    }

    /**
     * Base statistics start unconditionally; device init is skipped when ULUtils has no context
     * yet.
     */
    public static void initStatistics(){
        ULStatisticsManager.initBase();
        Context context = ULUtils.getContext();
        if (context == null) {
            return;
        }
        ULDeviceInit.init(context);
    }

    /**
     * Example: an entry "Foo" loads "cn.norrovia.module.application.ApplicationFoo". Classes that are
     * missing or fail to instantiate are skipped silently.
     */
    private static void loadModules() {
        String[] moduleNames = ULConfig.getModuleList();
        int moduleNum = moduleNames.length;
        for (int i = 0; i < moduleNum; i++) {
            String className = ULConfig.APPLICATION_PACKAGE_PREFIX + ULConfig.APPLICATION_CLASS_SUFFIX + moduleNames[i];
            try {
                Class<?> clazz = Class.forName(className);
                if (clazz != null) {
                    // Needs a public no-arg constructor; a class that doesn't implement
                    // ApplicationModule throws ClassCastException here, which the catch also
                    // skips.
                    ApplicationModule mAppModule = (ApplicationModule) clazz.newInstance();
                    moduleList.add(mAppModule);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Reflection keeps the MultiDex library optional: if the class or method is missing, or
     * install fails, the four listed exceptions are swallowed and startup continues.
     */
    private static void installMultiDex(Context context) {
        Class<?> multidexClass;
        try {
            multidexClass = Class.forName("androidx.multidex.MultiDex");
            Method method = multidexClass.getMethod("install", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);

        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException e) {
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ApplicationModule module : moduleList) {
            module.onConfigurationChanged(newConfig);
        }
    }

    public static void onLowMemory() {
        for (ApplicationModule module : moduleList) {
            module.onLowMemory();
        }
    }

    private static void registerActivityTracker(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * The application is stored before the privacy listener is added, because that listener's
     * callbacks call getApplication.
     */
    public static void init(Application application) {
        NorroVia.application = application;
        registerActivityTracker(application);
        initUserIdentity();
        for (ApplicationModule module : moduleList) {
            module.onInit();
        }
    }

    private static void initUserIdentity() {
        // On accept, a user id is created only when none is stored yet. On reject, the current
        // activity is finished and the process is killed.
        AgreementManager.getInstance().addSecondaryListener(new PrivacyPolicyListener() {
            @Override
            public void onAccepted() {
                boolean isUserIdEmpty = ULUserId.isUserIdEmpty(getApplication());
                if (isUserIdEmpty) {
                    ULLog.log(LOG_TAG, "userId为空，初始化userId");
                    if (ULUserId.shouldUseRandomId()) {
                        ULLog.log(LOG_TAG, "使用随机生成的userId，直接初始化userId和cop");
                        ULUserId.get(getApplication());
                    } else {
                        ULLog.log(LOG_TAG, "不使用随机生成的userId，直接，初始化OAID,再初始化userId，最后初始化cop");
                        // Along this path ULUserId.get runs only after OAID init reports that it
                        // has finished.
                        ULOAID.init(getApplication(), new ULOAID.OnInitListener() {
                            @Override
                            public void onFinished() {
                                ULLog.log(LOG_TAG, "OAID初始化结束，初始化userId及cop");
                                ULUserId.get(getApplication());
                            }
                        });
                    }
                } else {
                    ULLog.log(LOG_TAG, "userId不为空，直接初始化cop");
                }
            }

            @Override
            public void onRejected() {
                getCurrentActivity().finish();
                // Killing the process ends the whole app, not just the finished activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static void onTerminate() {
        for (ApplicationModule module : moduleList) {
            module.onTerminate();
        }
    }

    /**
     * The trim level is passed to each module unchanged.
     */
    public static void onTrimMemory(int level) {
        for (ApplicationModule module : moduleList) {
            module.onTrimMemory(level);
        }
    }
}
