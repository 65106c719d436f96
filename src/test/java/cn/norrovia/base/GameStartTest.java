/*
 * Follows a game from application start through the activity's life to destroy. The Application
 * forwards its callbacks to the channel's application module, NorroVia.onAttachBaseContext reads
 * the saved logcat flag, and startGame creates the modules, starts ads and shows the agreement.
 * Activity lifecycle calls post matching events on ULEventBus and send lifeCycle replies; key
 * presses, connectivity broadcasts, memory pressure and onDestroy each lead to the checks below.
 * Several tests set system state through Robolectric shadows, and one replaces the security
 * manager to catch System.exit.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.module.application.ApplicationULStubChannel;
import cn.norrovia.module.modulecheck.MCULManager;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

public class GameStartTest extends SdkTestBase {

    @Test
    public void applicationLoadsModulesForwardsCallbacksAndTracksTheActivity() {
        Application app = RuntimeEnvironment.getApplication();
        app.onConfigurationChanged(new Configuration());
        app.onLowMemory();
        app.onTrimMemory(20);
        app.onTerminate();
        // The application module receives attachBaseContext and init at start, then each forwarded
        // callback in call order, with the trim level as its argument.
        assertEquals(Arrays.asList("attachBaseContext", "init", "configurationChanged", "lowMemory", "trimMemory 20",
                "terminate"), ApplicationULStubChannel.received);
        startGame();
        assertSame(game, ULApplication.getCurrentActivity());
    }

    @Test
    public void loggingFollowsTheSavedFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // This first line is not logged because the logcat flag is off until it is saved and
        // onAttachBaseContext is called again.
        ULLog.info("GameStartTest", "hidden");
        ULSharedPrefs.getInstance().putBoolean(app, "ul_mc_config", "isLogcatOpen", true);
        NorroVia.onAttachBaseContext(app);
        ULLog.info("GameStartTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("GameStartTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("GameStartTest").get(0).msg);
    }

    @Test
    public void initCreatesModulesStartsAdsAndShowsTheAgreement() {
        startGame();
        // The two configured modules plus the two default ones are created, keyed by name.
        assertEquals(new HashSet<>(Arrays.asList("ULStubChannel", "ULStubPay", "ULAccountTask", "ULAdvancedSetting")),
                NorroViaManager.moduleInstances.keySet());
        assertEquals(ULUserId.get(game), NorroViaManager.baseChannelInfo.get("uuid").asString());
        assertTrue(AdvManager.initialized);
        // The video ad slot is already ready right after start.
        assertEquals(AdvManager.STATE_READY, AdvManager.slotMap.get("video").getState());
        assertTrue(game.findViewById(ULResource.getId(game, "ul_agreement_btn_agree")).isShown());
    }

    @Test
    public void lifecycleCallsPostTheirEventsAndAnswerLifeCycle() {
        startGame();
        setVersion();
        final List<String> events = new ArrayList<>();
        List<String> names = Arrays.asList("eventOnPause", "eventOnStop", "eventOnRestart", "eventOnStart", "eventOnResume",
                "eventOnNewIntent", "eventOnActivityResult", "eventOnBackPressed", "eventOnConfigurationChanged",
                "onWindowFocusChanged");
        for (final String name : names) {
            ULEventBus.getInstance().addListener(name, 0, new ULEvent.Listener() {
                @Override
                public void onEvent(ULEvent event) {
                    events.add(name);
                }
            });
        }
        // Earlier replies, including lifeCycle replies from starting the game, are cleared so only
        // the calls below are counted.
        replies.clear();
        controller.pause().stop().restart().resume().newIntent(new Intent());
        Intent request = new Intent(game, ULWebActivity.class);
        // Starting for a result and then receiving it fires onActivityResult on the game.
        game.startActivityForResult(request, 7);
        shadowOf(game).receiveResult(request, 0, null);
        game.onBackPressed();
        game.onConfigurationChanged(new Configuration());
        controller.windowFocusChanged(true);
        idle();
        // Each call posts its event in order; the window focus event is named without the "event"
        // prefix used by the others.
        assertEquals(names, events);
        List<String> lifeCycles = new ArrayList<>();
        for (JsonObject reply : replies("/c/lifeCycle")) {
            lifeCycles.add(reply.get("lifeCycle").asString());
        }
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onActivityResult", "onBackPressed", "onConfigurationChanged", "onWindowFocusChanged"), lifeCycles);
    }

    @Test
    public void onlyVolumeKeyReleasesReachTheModuleCheck() {
        startGame();
        // A key press (down) is ignored; only releases are passed on.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The volume up (24) and volume down (25) releases are recorded, and the back key release
        // is not; clearing the static list keeps it from leaking into other tests.
        assertEquals(Arrays.asList("24", "25"), MCULManager.keys);
        MCULManager.keys.clear();
    }

    @Test
    public void onDestroyStopsTheMonitorAndTheReceiverBeforeExiting() throws Exception {
        startGame();
        // Turns System.exit into a SecurityException carrying the status, so the test process
        // survives and the status can be checked; checkPermission is left empty to allow
        // everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            NorroViaManager.onDestroy();
        } catch (SecurityException expected) {
            // onDestroy exits with status 0 as its last step.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restoring the security manager in finally matters even if the exit is not reached.
            System.setSecurityManager(null);
        }
        Field timer = NorroViaManager.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The monitor timer is cleared and the connectivity receiver unregistered before the exit.
        assertNull(timer.get(null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void noNetworkDialogComesBackUntilTheNetworkDoes() {
        startGame();
        // With this value at 1, losing the network shows a dialog.
        config().set("i_sdk_common_show_dialog_while_no_network", 1);
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection when the broadcast is handled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络不可用，请检查网络设置", shadowOf(first).getMessage().toString());

        // Pressing the button while still offline dismisses the dialog and shows a new one.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Once the network is connected, pressing the button shows no further dialog, so the
        // latest is still the second one.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowMemoryEmptiesTheCommandLogAndTheAdLog() throws Exception {
        startGame();
        // Starting the game has already filled both the command log and the ad event log.
        assertFalse(NorroViaManager.getLogs().isEmpty());
        assertTrue(AdvEventLog.getInstance().size() > 0);
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        // Available memory of 50 out of 1000 is 5%, low enough to trigger the clearing.
        low.totalMem = 1000;
        low.availMem = 50;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        // The clearing happens off the test thread, so the test polls every 100 ms for up to 8000
        // ms instead of checking once.
        long deadline = System.currentTimeMillis() + 8000;
        while ((!NorroViaManager.getLogs().isEmpty() || AdvEventLog.getInstance().size() > 0)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(NorroViaManager.getLogs().isEmpty());
        assertEquals(0, AdvEventLog.getInstance().size());
    }

    @Test
    public void initViewGivesEachViewTheNotchMarginsWhileTheSwitchIsOn() {
        startGame();
        View view = new View(game);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(10, 10);
        params.setMargins(7, 7, 7, 7);
        view.setLayoutParams(params);
        View bare = new View(game);
        // With the notch switch on, a view's margins are set to zero, and a view without layout
        // params is given params with width -2, wrap content.
        NorroViaManager.initView(view, bare);
        assertEquals(Arrays.asList(0, 0, 0, 0), margins(view));
        assertEquals(-2, bare.getLayoutParams().width);

        config().set("s_sdk_common_adapt_notch_switch", "0");
        params.setMargins(7, 7, 7, 7);
        NorroViaManager.initView(view);
        // With the switch "0", initView leaves the margins as they were.
        assertEquals(Arrays.asList(7, 7, 7, 7), margins(view));
    }

    /**
     * Returns the margins in the order top, left, bottom, right.
     */
    private static List<Integer> margins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return Arrays.asList(params.topMargin, params.leftMargin, params.bottomMargin, params.rightMargin);
    }
}
