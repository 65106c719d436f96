/*
 * Sends JSON commands to the SDK as the game would and checks the replies and their side effects.
 * Replies are held until setVersion, which releases them in order and then sends the channel info.
 * Some commands answer at once, start an activity, or return code 0 when a needed field is
 * missing; others only post an event for modules, and the listen helper records what those events
 * carry.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

public class JsonApiTest extends SdkTestBase {
    /**
     * Data of every event caught by listen, in the order posted.
     */
    private final List<Object> posted = new ArrayList<>();

    private void listen(String event) {
        ULEventBus.getInstance().addListener(event, 0, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent e) {
                posted.add(e.data);
            }
        });
    }

    /**
     * Reads the cmd field of every raw reply, in the order they were sent.
     */
    private List<String> cmds() {
        List<String> cmds = new ArrayList<>();
        for (String reply : replies) {
            cmds.add(JsonValue.readFrom(reply).asObject().get("cmd").asString());
        }
        return cmds;
    }

    @Test
    public void setVersionDeliversQueuedRepliesFirstThenChannelInfo() {
        startGame();
        send("/c/openUrlWithBrowser", "{\"url\":\"\",\"userData\":\"first\"}");
        send("/c/showPrivacy", "{\"type\":\"\"}");
        // Nothing is answered before setVersion; both results are held.
        assertTrue(replies.isEmpty());
        setVersion();
        List<String> cmds = cmds();
        assertEquals("/c/lifeCycle", cmds.get(0));
        // The two held results are released in send order, followed by channelInfoResult, after
        // the lifeCycle reply that comes first.
        assertEquals(Arrays.asList("/c/openUrlWithBrowserResult", "/c/showPrivacyResult", "/c/channelInfoResult"),
                cmds.subList(cmds.size() - 3, cmds.size()));
        JsonObject info = lastReply("/c/channelInfoResult");
        assertFalse(info.get("isMoreGame").asBoolean());
        assertFalse(info.get("isShowUrlAdIcon").asBoolean());
        assertTrue(info.get("isULMoreGame").asBoolean());
        // With no cop info set up, copInfo is an empty object.
        assertEquals(new JsonObject(), info.get("copInfo"));
        send("/c/userIsLogin", "{}");
        // cmds still holds the old list, so its size is the index of the one new reply in a fresh
        // list.
        assertEquals("/c/userIsLoginResult", cmds().get(cmds.size()));
    }

    @Test
    public void baseChannelInfoIsAnsweredBeforeSetVersion() {
        startGame();
        // This command is answered before setVersion, and the channel info stays not ready.
        send("/c/getBaseChannelInfo", "{}");
        JsonObject info = lastReply("/c/getBaseChannelInfoResult");
        assertEquals("NorroVia Game", info.get("gameName").asString());
        assertEquals("1001", info.get("gameId").asString());
        assertEquals("stub", info.get("channelName").asString());
        assertFalse(NorroViaManager.channelInfoReady);
    }

    @Test
    public void openUrlWithBrowserOpensTheUrlOrAnswersZero() {
        startGame();
        setVersion();
        // An empty url answers 0 and opens nothing.
        send("/c/openUrlWithBrowser", "{\"url\":\"\",\"userData\":\"a\"}");
        assertEquals(0, lastReply("/c/openUrlWithBrowserResult").get("code").asInt());
        assertNull(shadowOf(game).getNextStartedActivity());
        send("/c/openUrlWithBrowser", "{\"url\":\"https://example.com/x\",\"userData\":\"b\"}");
        JsonObject result = lastReply("/c/openUrlWithBrowserResult");
        assertEquals(1, result.get("code").asInt());
        assertEquals("b", result.get("userData").asString());
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/x", browser.getDataString());
    }

    @Test
    public void wipeAccountClearsTheChannelUserIdAndPermissionSettingOpensTheAppSettings() {
        startGame();
        setVersion();
        NorroViaManager.setChannelUserId("c1");
        send("/c/wipeAccount", "{}");
        assertEquals(1, lastReply("/c/wipeAccountResult").get("code").asInt());
        send("/c/userIsLogin", "{}");
        assertEquals(0, lastReply("/c/userIsLoginResult").get("code").asInt());
        // Wiping the account clears the stored channel user id, so userIsLogin answers 0 again.
        assertEquals("", NorroViaManager.getChannelUserId());

        send("/c/openPermissionSetting", "{}");
        assertEquals(1, lastReply("/c/openPermissionSettingResult").get("code").asInt());
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:cn.norrovia.base", settings.getDataString());
    }

    @Test
    public void ulWebViewOpensThePageOrAnswersZero() {
        startGame();
        setVersion();
        send("/c/ulWebView", "{\"url\":\"https://example.com/w\",\"name\":\"W\",\"userData\":\"u\"}");
        assertEquals(1, lastReply("/c/ulWebViewResult").get("code").asInt());
        assertEquals("u", lastReply("/c/ulWebViewResult").get("userData").asString());
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(ULWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("W", page.getStringExtra("name"));
        // Without a url, ulWebView answers 0 and opens nothing.
        send("/c/ulWebView", "{\"userData\":\"v\"}");
        assertEquals(0, lastReply("/c/ulWebViewResult").get("code").asInt());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void moreGameOpensTheConfiguredPageOrAnswersZero() {
        startGame();
        setVersion();
        send("/c/openUlMoreGame", "{\"userData\":\"m\"}");
        // The command is openUlMoreGame but its reply is openULMoreGameResult.
        JsonObject result = lastReply("/c/openULMoreGameResult");
        assertEquals(1, result.get("code").asInt());
        assertEquals("m", result.get("userData").asString());
        assertEquals("https://example.com/more-games.html", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        // An empty more-game url makes the command answer 0.
        config().set("s_sdk_adv_ul_more_game_url", "");
        send("/c/openUlMoreGame", "{}");
        assertEquals(0, lastReply("/c/openULMoreGameResult").get("code").asInt());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void userInfoMsgFallsBackToCodeZeroOnlyWhenNoModuleAnswers() {
        startGame();
        setVersion();
        send("/c/getUserInfoMsg", "{\"userData\":\"q\"}");
        // With no listener for the event, the SDK answers code 0 itself and echoes userData.
        assertEquals(0, lastReply("/c/getUserInfoMsgResult").get("code").asInt());
        assertEquals("q", lastReply("/c/getUserInfoMsgResult").get("userData").asString());
        listen("eventGetUserInfoMsg");
        send("/c/getUserInfoMsg", "{}");
        // Once a listener exists, the event is posted and the SDK sends no second reply, leaving
        // the count at 1.
        assertEquals(1, replies("/c/getUserInfoMsgResult").size());
        assertEquals(1, posted.size());
    }

    @Test
    public void shareOnlyPostsItsEventAndUnknownCommandsGoToTheModules() {
        startGame();
        setVersion();
        listen("eventOpenShare");
        listen("eventOnJsonAPI");
        send("/c/openShare", "{\"url\":\"https://example.com/s\"}");
        // openShare posts its data unchanged and neither replies nor opens a page.
        assertEquals("{\"url\":\"https://example.com/s\"}", posted.get(0).toString());
        assertTrue(replies("/c/ulWebViewResult").isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
        String unknown = "{\"cmd\":\"/c/somethingNew\",\"data\":{}}";
        // A command the SDK does not handle is posted whole, as the raw string, to eventOnJsonAPI.
        game.send(unknown);
        assertEquals(unknown, posted.get(1));
    }
}
