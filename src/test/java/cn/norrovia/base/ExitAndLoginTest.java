/*
 * Covers exiting the game with and without the third-party exit dialog, and signing in through the
 * channel. Every test first calls startGame and setVersion so replies flow to the game. Exit
 * either finishes the activity and posts the module dispose event, or shows a dialog whose buttons
 * decide; sign-in stores a channel user id that userIsLogin and getChannelUserId later return.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

/** Job 8 (exitGame) and job 9 (sign-in and the channel user id). */
public class ExitAndLoginTest extends SdkTestBase {

    @Test
    public void withoutThirdExitTheGameExitsAndItsReplyWaitsForSetVersion() {
        startGame();
        setVersion();
        // Collects each dispose event so the test can check that exit posts exactly one.
        final List<Object> disposed = new ArrayList<>();
        ULEventBus.getInstance().addListener("eventDisposeModule", 0, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                disposed.add(event.data);
            }
        });
        send("/c/exitGame", "{}");
        assertTrue(game.isFinishing());
        assertEquals(1, disposed.size());
        // The exitGame reply is held back after exiting and only released by the next setVersion,
        // where it answers code 1.
        assertTrue(replies("/c/exitGame").isEmpty());
        setVersion();
        assertEquals(1, lastReply("/c/exitGame").get("code").asInt());
    }

    /**
     * Shared setup for the two dialog tests: with b_sdk_third_exit on, exitGame shows an alert
     * instead of finishing the game.
     */
    private AlertDialog thirdExit() {
        config().set("b_sdk_third_exit", true);
        startGame();
        setVersion();
        send("/c/exitGame", "{}");
        assertFalse(game.isFinishing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thirdExitConfirmedExitsTheGame() {
        thirdExit().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void thirdExitCancelledResumesTheGame() {
        thirdExit().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(game.isFinishing());
        // Cancelling leaves the game running with the channel info still marked ready.
        assertTrue(NorroViaManager.channelInfoReady);
    }

    @Test
    public void signInKeepsTheChannelUserIdAcrossRestarts() throws Exception {
        startGame();
        setVersion();
        send("/c/userIsLogin", "{}");
        // Before any login, userIsLogin answers code 0.
        assertEquals(0, lastReply("/c/userIsLoginResult").get("code").asInt());

        send("/c/userLogin", "{\"userData\":\"L\"}");
        JsonObject login = lastReply("/c/userLoginResult");
        // The channel user id after login is the device user id with a "stub_" prefix, and
        // userLogin echoes userData.
        String channelUserId = "stub_" + ULUserId.get(game);
        assertEquals(1, login.get("code").asInt());
        assertEquals(channelUserId, login.get("channelUserId").asString());
        assertEquals("L", login.get("userData").asString());
        send("/c/userIsLogin", "{}");
        assertEquals(channelUserId, lastReply("/c/userIsLoginResult").get("channelUserId").asString());

        Field inMemory = NorroViaManager.class.getDeclaredField("channelUserId");
        inMemory.setAccessible(true);
        // Clearing the static field by reflection shows that getChannelUserId still returns the
        // same id afterwards, so it is kept beyond the in-memory value.
        inMemory.set(null, "");
        assertEquals(channelUserId, NorroViaManager.getChannelUserId());
    }

    @Test
    public void signInStopsAtTheDailyLoginLimit() {
        startGame();
        setVersion();
        // Four logins in one day: the third still answers code 1 and the fourth answers 0, as the
        // daily count is used up.
        for (int i = 0; i < 4; i++) {
            send("/c/userLogin", "{}");
        }
        List<JsonObject> results = replies("/c/userLoginResult");
        assertEquals(1, results.get(2).get("code").asInt());
        assertEquals(0, results.get(3).get("code").asInt());
    }
}
