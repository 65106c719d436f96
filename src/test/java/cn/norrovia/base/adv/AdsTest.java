/*
 * Exercises the SDK ad flow end to end. Tests send openAdv and related commands through the game,
 * then drive the unit objects AdvManager holds: finish playing, click, close or fail. They read
 * the replies, the report rows ULAccountTask keeps, and the counters in AdvManager.statCounts and
 * AdvStatStorage. Slot-choice rules are checked by changing config or the static maps between
 * opens: slot and template cool-downs, type cool-downs, count expressions, the black list and risk
 * status, and fallback to the next unit. After a shown unit closes, reload advances the clock so
 * it can be loaded again before the next open.
 */
package cn.norrovia.base.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norrovia.base.SdkTestBase;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.module.sdk.ULStubAdvVideo;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 16: ads through the stand-in network, and the rules slot choice rests on. */
public class AdsTest extends SdkTestBase {

    /**
     * Every ad test needs both the started game and the open reply gate before open can read a
     * code.
     */
    private void startReady() {
        startGame();
        setVersion();
    }

    private int open(String slot) {
        // userData is "u-" plus the slot id, so the reply can be matched to this call.
        send("/c/openAdv", "{\"advId\":\"" + slot + "\",\"userData\":\"u-" + slot + "\"}");
        // Reads the latest openAdvResult, so if this open sent no reply, an earlier reply's code
        // is returned; -1 means none has arrived at all.
        JsonObject result = lastReply("/c/openAdvResult");
        return result == null ? -1 : result.get("code").asInt();
    }

    private static ULStubAdvVideo unit(String advKey) {
        return (ULStubAdvVideo) AdvManager.getAdvObject(advKey);
    }

    private static ULStubAdvVideo current(String slot) {
        // The slot must exist in AdvManager.slotMap or this line throws; a null execution means
        // nothing is current in that slot.
        AdvExecution execution = AdvManager.slotMap.get(slot).getCurrent();
        return execution == null ? null : unit(execution.getAdvKey());
    }

    /** Lets the monitor load the units that have shown. */
    private static void reload() {
        // idleFor advances the Robolectric clock by AdvManager.reloadTime and runs every task that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdvManager.reloadTime));
    }

    private static List<String> reportTypes() {
        List<String> types = new ArrayList<>();
        for (JsonValue row : ULAccountTask.getRows()) {
            // Index 3 of each report row holds the event type, as the checks on "totalAdvRequest",
            // "success" and "hide" show.
            types.add(row.asArray().get(3).asString());
        }
        return types;
    }

    @Test
    public void videoShowsThenAnswersRewardClickAndClose() {
        startReady();
        assertEquals(1, open("video"));
        JsonObject result = lastReply("/c/openAdvResult");
        assertEquals("video", result.get("type").asString());
        assertEquals("show", result.get("rewardType").asString());
        assertEquals("u-video", result.get("userData").asString());
        // requestSerialNum is absent because the open request carried none.
        assertNull(result.get("requestSerialNum"));

        ULStubAdvVideo video = current("video");
        // Order matters: finishPlaying before userClose earns the reward, which the next test
        // contrasts.
        video.finishPlaying();
        video.click();
        video.userClose();
        idle();
        assertEquals(1, lastReply("/c/rewardAdvResult").get("code").asInt());
        assertEquals(1, lastReply("/c/clickAdvResult").get("code").asInt());
        assertEquals(1, lastReply("/c/sdkCloseAdvResult").get("code").asInt());
        // Exactly one reward reply arrives, so the close does not answer the reward again.
        assertEquals(1, replies("/c/rewardAdvResult").size());
        assertNull(current("video"));
        assertTrue(reportTypes().containsAll(List.of("totalAdvRequest", "success", "clicked")));
        // AdvStatStorage records this show under datypevideo.sc, which is 1 after one show.
        assertEquals(1L, AdvStatStorage.getInstance().getCount("datypevideo.sc"));
    }

    @Test
    public void videoClosedBeforeItsEndAnswersNoReward() {
        startReady();
        open("video");
        current("video").userClose();
        idle();
        // Closing without finishPlaying answers the reward with code 0.
        assertEquals(0, lastReply("/c/rewardAdvResult").get("code").asInt());
    }

    @Test
    public void unknownBusyAndNotReadySlotsAnswerZero() {
        startReady();
        // An unknown slot answers 0. A second video open while the first is still current also
        // answers 0, because the slot is busy.
        assertEquals(0, open("nowhere"));
        assertEquals(1, open("video"));
        assertEquals(0, open("video"));

        assertEquals(1, open("bonus"));
        current("bonus").userClose();
        // Clearing the last-click map removes the slot cool-down. The 0 below therefore comes from
        // no unit being ready, since no reload ran after the close, and msg carries the SDK's
        // not-ready text.
        AdvManager.slotLastClickMap.clear();
        assertEquals(0, open("bonus"));
        assertEquals("哎呀,广告走丢啦", lastReply("/c/openAdvResult").get("msg").asString());
    }

    @Test
    public void slotRcdAndTemplateRcdRefuseUntilTheyPass() {
        startReady();
        assertEquals(1, open("bonus"));
        current("bonus").userClose();
        // After reload the unit is loaded, yet bonus still answers 0 because its slot cool-down in
        // slotLastClickMap has not passed; clearing the map lets it open.
        reload();
        assertEquals(0, open("bonus"));
        AdvManager.slotLastClickMap.clear();
        assertEquals(1, open("bonus"));

        assertEquals(1, open("banner"));
        current("banner").userClose();
        reload();
        // The banner's refusal is a template cool-down kept in cdMap under the unit key, and
        // setting that entry to 0 lets the same unit open.
        assertEquals(0, open("banner"));
        AdvManager.cdMap.put("ULStubAdvBanner_b1", 0);
        assertEquals(1, open("banner"));
    }

    @Test
    public void typeCoolDownAndPreCoolDownRefuse() {
        startReady();
        // Cool-down config values are millisecond strings. 60000 keeps the video type refused
        // after a show, and "0" lifts the refusal at once.
        config().set("s_sdk_adv_video_cool_down", "60000");
        assertEquals(1, open("video"));
        current("video").userClose();
        reload();
        assertEquals(0, open("video"));
        config().set("s_sdk_adv_video_cool_down", "0");
        assertEquals(1, open("video"));

        // The pre-cool-down counts from the start time set here, so a banner opened within 60000
        // ms of it is refused even though no banner has shown yet.
        config().set("s_sdk_adv_banner_pre_cool_down", "60000");
        AdvManager.setPreCoolDownStart(System.currentTimeMillis());
        assertEquals(0, open("banner"));
    }

    @Test
    public void schemeAndTemplateExpsReadTheCountedStats() {
        startReady();
        // atypevideo.sc at 5 makes the bonus expression fail, so the open is refused and the slot
        // stays at STATE_NONE.
        AdvManager.statCounts.put("atypevideo.sc", 5L);
        assertEquals(0, open("bonus"));
        assertEquals(AdvManager.STATE_NONE, AdvManager.slotMap.get("bonus").getState());
        AdvManager.statCounts.put("atypevideo.sc", 0L);
        // Seeding dtidT4.sc with 1 lets T4 serve bonus, and the show adds one, making 2. After the
        // next close and reload, that count of 2 makes T4's expression fail, so bonus answers 0.
        AdvStatStorage.getInstance().addCount("dtidT4.sc", 1);
        AdvManager.slotLastClickMap.clear();
        assertEquals(1, open("bonus"));
        assertEquals(2L, AdvStatStorage.getInstance().getCount("dtidT4.sc"));
        current("bonus").userClose();
        reload();
        AdvManager.slotLastClickMap.clear();
        assertEquals(0, open("bonus"));
    }

    @Test
    public void blackListedAndRiskUsersGetTheBlackListScheme() {
        startReady();
        // A black-list entry is the user id, an underscore and the channel id; on a match, the
        // video slot serves v3.
        config().set("a_sdk_adv_black_list", new JsonArray().add(ULUserId.get(game) + "_2001"));
        open("video");
        assertEquals("ULStubAdvVideo_v3", current("video").getAdvKey());
        current("video").userClose();
        reload();

        config().remove("a_sdk_adv_black_list");
        // Once the list is removed, a saved risk status of true routes to the same v3 unit.
        AdvManager.saveRiskStatus(true);
        open("video");
        assertEquals("ULStubAdvVideo_v3", current("video").getAdvKey());
    }

    @Test
    public void aFailingUnitHandsOnToTheNextAndNoneLeftAnswersZero() {
        startReady();
        // With v1 failing, the slot hands over to v2 and still answers 1.
        unit("ULStubAdvVideo_v1").failShows(true);
        assertEquals(1, open("video"));
        assertEquals("ULStubAdvVideo_v2", current("video").getAdvKey());
        current("video").userClose();
        reload();

        unit("ULStubAdvVideo_v2").failShows(true);
        // With v1 and v2 both failing, no unit is left, so the open answers 0 and the slot has no
        // current unit. By now tidT1.fc has counted at least two failed shows.
        assertEquals(0, open("video"));
        assertNull(current("video"));
        assertTrue(AdvManager.statCounts.get("tidT1.fc") >= 2);
    }

    @Test
    public void closeAdvCloseAllByTypeAndAdvState() {
        startReady();
        open("video");
        // closeAdv answers 1 when something was open to close, and 0 on the repeat call.
        send("/c/closeAdv", "{\"advId\":\"video\"}");
        assertEquals(1, lastReply("/c/closeAdvResult").get("code").asInt());
        assertNull(current("video"));
        send("/c/closeAdv", "{\"advId\":\"video\"}");
        assertEquals(0, lastReply("/c/closeAdvResult").get("code").asInt());

        open("banner");
        // closeAllAdvByType follows the same rule for every slot of a type: 1 when something
        // closed, 0 when nothing was open.
        send("/c/closeAllAdvByType", "{\"type\":\"banner\"}");
        assertEquals(1, lastReply("/c/closeAllAdvByTypeResult").get("code").asInt());
        assertNull(current("banner"));
        send("/c/closeAllAdvByType", "{\"type\":\"banner\"}");
        assertEquals(0, lastReply("/c/closeAllAdvByTypeResult").get("code").asInt());

        // getAdvState answers one code per requested slot id under "states"; the unknown id gets
        // 3.
        send("/c/getAdvState", "{\"advIds\":[\"video\",\"banner\",\"nowhere\"],\"userData\":\"s\"}");
        JsonObject states = lastReply("/c/getAdvStateResult").get("states").asObject();
        assertEquals(1, states.get("video").asInt());
        assertEquals(0, states.get("banner").asInt());
        assertEquals(3, states.get("nowhere").asInt());
    }

    @Test
    public void nativeAdGivesItsDataAndAnswersClickAndClose() {
        startReady();
        // A native slot answers on openNativeAdvResult instead of openAdvResult, with the ad's
        // fields under nativeData.
        send("/c/openAdv", "{\"advId\":\"native\",\"userData\":\"n\"}");
        JsonObject opened = lastReply("/c/openNativeAdvResult");
        assertEquals(1, opened.get("code").asInt());
        assertEquals("feed", opened.get("type").asString());
        assertEquals("Stand-in ad n1", opened.get("nativeData").asObject().get("title").asString());

        // A native click answers both on its own cmd and on the common clickAdvResult.
        send("/c/clickNativeAdv", "{\"advId\":\"native\"}");
        assertEquals(1, lastReply("/c/clickNativeAdvResult").get("code").asInt());
        assertEquals(1, lastReply("/c/clickAdvResult").get("code").asInt());
        send("/c/closeNativeAdv", "{\"advId\":\"native\"}");
        assertEquals(1, lastReply("/c/closeNativeAdvResult").get("code").asInt());
        // closeNativeAdv clears the slot's current execution and ends the unit's showing state.
        assertNull(AdvManager.slotMap.get("native").getCurrent());
        assertFalse(((ULAdvNativeObjectBase) AdvManager.getAdvObject("ULStubAdvNative_n1")).isNativeShowing());
    }

    /** The SDK's classes read Robolectric's clock here, which moves only with the looper. */
    @Test
    @Config(instrumentedPackages = "cn.norrovia")
    public void bannerHideTimeIsReportedWhenTheGamePauses() {
        startReady();
        open("banner");
        // Five seconds of looper clock is the time shown. Pausing the game then writes a "hide"
        // row whose field 10 is the seconds shown, "5".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        JsonArray last = ULAccountTask.getRows().get(ULAccountTask.getRows().size() - 1).asArray();
        assertEquals("hide", last.get(3).asString());
        assertEquals("5", last.get(10).asString());
    }

    @Test
    public void expressionsCompareCalculateAndCombine() {
        startReady();
        // Stat names in expressions read AdvManager.statCounts, and names with the "d" prefix read
        // AdvStatStorage; here tidT1.sc is 2 and dtidT1.sc is 4.
        AdvManager.statCounts.put("tidT1.sc", 2L);
        AdvStatStorage.getInstance().addCount("dtidT1.sc", 4);
        // Covers every comparison operator with a stat name on either side, arithmetic that binds
        // before comparison, parentheses, and chained && and ||.
        String[] passing = {"", "tidT1.sc < 3", "dtidT1.sc >= 4", "3 > tidT1.sc", "2 <= 2", "2 == 2", "2 != 3",
                "1 + 2 == 3", "10 - 4 == 6", "8 / 2 == 4", "(1 + 2) * 3 == 9", "1 < 2 && 3 < 4", "1 > 2 || 3 < 4",
                "(1 > 2) || (3 < 4)", "1 < 2 && 2 < 3 && 3 < 4",
                "atypevideo.cc * 100 / atypevideo.sc < 50"};
        // Each of these has one false comparison, either alone or inside an && chain, so the whole
        // expression is false.
        String[] failing = {"tidT1.sc > 3", "dtidT1.sc < 4", "3 >= 4", "1 < 2 && 3 > 4", "(1 < 2) && (3 > 4)",
                "1 < 2 && 2 < 3 && 5 < 4"};
        for (String exp : passing) {
            assertTrue(exp, AdvManager.evaluateExpression(exp));
        }
        for (String exp : failing) {
            assertFalse(exp, AdvManager.evaluateExpression(exp));
        }
    }

    @Test
    public void storedCountsLastTheirPeriod() {
        startReady();
        AdvStatStorage storage = AdvStatStorage.getInstance();
        // Adds under one key accumulate, so two adds to the same key give 3, while the other key
        // keeps its own count.
        storage.addCount("dtidT1.cc", 2);
        storage.addCount("ytidT1.cc", 3);
        storage.addCount("dtidT1.cc", 1);
        assertEquals(3L, storage.getCount("dtidT1.cc"));
        assertEquals(3L, storage.getCount("ytidT1.cc"));
        // Writing an old period into the key's "#period" entry makes the stored count read as 0,
        // and the next add starts again from 1.
        game.getSharedPreferences("ul_adv_stat", 0).edit().putString("dtidT1.cc#period", "2020d1").commit();
        assertEquals(0L, storage.getCount("dtidT1.cc"));
        storage.addCount("dtidT1.cc", 1);
        assertEquals(1L, storage.getCount("dtidT1.cc"));
    }
}
