/*
 * Starts GameActivity under Robolectric, routes the game's replies into a list, and offers helpers
 * to send commands, drain the main looper and pick replies by cmd. Tests call startGame first,
 * usually setVersion next, then send commands and read replies. startGame and send both idle the
 * looper, so posted SDK work has run before any assertion. After each test, resetStatics walks the
 * listed SDK classes by reflection and empties, cancels or zeroes their static fields.
 */
package cn.norrovia.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norrovia.base.adv.AdvEventLog;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.AdvMonitor;
import cn.norrovia.base.adv.AdvSlot;
import cn.norrovia.example.GameActivity;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.module.application.ApplicationULStubChannel;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.module.sdk.ULStubChannel;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ul.event.bus.ULEventBus;

/**
 * Starts the game as a game does (ULApplication from the manifest, GameActivity calling
 * NorroViaManager.init) and collects the replies. The SDK keeps its state in static fields, which
 * outlive a Robolectric test, so they are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Raw JSON reply strings in arrival order, filled through GameActivity.replyListener.
     */
    protected final List<String> replies = new ArrayList<>();
    protected ActivityController<GameActivity> controller;
    protected GameActivity game;

    protected GameActivity startGame() {
        // The static reply listener is set before the activity is built, so replies sent while it
        // is being created are captured.
        GameActivity.replyListener = replies::add;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        idle();
        return game;
    }

    protected static void idle() {
        // Runs the tasks that are due now on the main looper; delayed tasks stay queued until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JsonObject config() {
        return ULConfig.getConfig();
    }

    protected void send(String cmd, String data) {
        // Builds the command envelope by string concatenation, so data must already be JSON text
        // such as "{}" or an object literal.
        game.send("{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        idle();
    }

    /** Replies are held until setVersion; this opens the gate. */
    protected void setVersion() {
        send("/c/setVersion", "{}");
    }

    /** The data of every reply with that cmd, in order. */
    protected List<JsonObject> replies(String cmd) {
        // Every stored reply is parsed again on each call and kept only when its cmd matches; only
        // the data object is returned.
        List<JsonObject> found = new ArrayList<>();
        for (String reply : replies) {
            JsonObject object = JsonValue.readFrom(reply).asObject();
            if (cmd.equals(object.get("cmd").asString())) {
                found.add(object.get("data").asObject());
            }
        }
        return found;
    }

    protected JsonObject lastReply(String cmd) {
        List<JsonObject> found = replies(cmd);
        // Returns null when no reply with that cmd has arrived; AdsTest.open turns that null into
        // -1.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @After
    public void resetStatics() throws Exception {
        // Only these classes are reset, so static state in any class left off this list carries
        // into the next test.
        for (Class<?> type : new Class<?>[]{NorroViaManager.class, NorroVia.class, ULConfig.class, AgreementManager.class,
                ULEventBus.class, AdvManager.class, AdvSlot.class, AdvMonitor.class, AdvEventLog.class,
                ULModuleBaseSdk.class, ULCopManager.class, ULAccountTask.class, ULNetworkReceiver.class,
                ULSplashActivity.class, ULWebActivity.class, ApplicationULStubChannel.class, ULStubChannel.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Instance fields and synthetic fields are left alone.
                if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Containers are emptied in place rather than replaced. This check comes before
                // the final check, so final Maps, Collections and JsonArrays are still cleared.
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof JsonArray) {
                    // JsonArray is handled separately from Collection and is emptied one element
                    // at a time from the front.
                    while (!((JsonArray) value).isEmpty()) {
                        ((JsonArray) value).remove(0);
                    }
                } else if (Modifier.isFinal(modifiers)) {
                    // Any other final field, such as a constant, keeps its value.
                    continue;
                } else if (value instanceof Timer) {
                    ((Timer) value).cancel();
                    // Timers and tasks are cancelled before the field is nulled, so no scheduled
                    // work fires into the next test.
                    field.set(null, null);
                } else if (value instanceof TimerTask) {
                    ((TimerTask) value).cancel();
                    field.set(null, null);
                } else if (field.getType() == boolean.class) {
                    field.set(null, false);
                } else if (field.getType() == int.class || field.getType() == long.class) {
                    // 0 is boxed as an Integer, and Field.set widens it for a long field.
                    field.set(null, 0);
                } else if (!field.getType().isPrimitive() && !field.getType().isEnum()) {
                    // Enum fields keep their values; every other reference field is nulled.
                    field.set(null, null);
                }
            }
        }
        // The loop nulled copInfo, so it is set to an empty object and the next test starts from a
        // non-null value.
        Field copInfo = ULCopManager.class.getDeclaredField("copInfo");
        copInfo.setAccessible(true);
        copInfo.set(null, new JsonObject());
        // Puts the billing answer back to payFailed, the value each test starts from.
        ULStubChannel.setBillingAnswer(ULModuleBaseSdk.PayEvent.payFailed);
    }
}
