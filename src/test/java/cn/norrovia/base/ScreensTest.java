/*
 * Drives the SDK's own activities under Robolectric and checks what they show and what they start.
 * The settings tests send the open command through the game and take the intent the game started.
 * They build the activity from that intent, click its buttons, and read either the next started
 * intent or the reply the SDK posts. Config edits and event-bus listeners made before opening
 * decide which rows are visible. The web page, splash and file-provider tests build their activity
 * or resolve a URI directly, and SdkTestBase clears SDK statics afterwards so these edits do not
 * leak into the next test.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.module.sdk.ULStubAdvVideo;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

/** The SDK's own screens: settings (job 11), web page (22), splash (23), and the file provider (24). */
public class ScreensTest extends SdkTestBase {

    /**
     * Resolves the id from the resource name with ULResource, then finds that view in the given
     * activity.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(ULResource.getId(activity, name));
    }

    /**
     * The open command must make the game start ULAdvancedSettingActivity. The activity is then
     * built from that very intent, so any extras the SDK put in it reach onCreate.
     * getNextStartedActivity takes the intent off the shadow queue, so it can be read only once.
     */
    private Activity openSettings() {
        send("/c/openAdvancedSetting", "{}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ULAdvancedSettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ULAdvancedSettingActivity.class, intent).setup().get();
    }

    /**
     * Clicks the named view and drains the main looper so posted work runs, then returns the next
     * intent the activity started, or null if the click started nothing.
     */
    private static Intent clickAndGetStarted(Activity activity, String button) {
        view(activity, button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsScreenButtonsOpenAgreementsListsPermissionsAndWipe() {
        startGame();
        // setVersion opens the reply gate, so openAdvancedSettingResult and wipeAccountResult
        // reach the replies list.
        setVersion();
        Activity settings = openSettings();
        assertEquals(1, lastReply("/c/openAdvancedSettingResult").get("code").asInt());
        // With no listener for the identity-check event, the modify-info row stays hidden; the
        // next test shows the opposite case.
        assertEquals(View.GONE, view(settings, "ul_advanced_setting_identity_check_modify_info").getVisibility());
        // The uid row shows "UID:" followed by the id ULUserId gives for the game.
        assertEquals("UID:" + ULUserId.get(game), ((TextView) view(settings, "ul_advanced_setting_uid")).getText().toString());

        // Each agreement row starts an activity carrying its own page in the "url" extra; the five
        // rows give five different pages.
        assertEquals("https://example.com/privacy-policy.html",
                clickAndGetStarted(settings, "ul_advanced_setting_privacy_policy").getStringExtra("url"));
        assertEquals("https://example.com/user-agreement.html",
                clickAndGetStarted(settings, "ul_advanced_setting_user_agreement").getStringExtra("url"));
        assertEquals("https://example.com/child-protection.html",
                clickAndGetStarted(settings, "ul_advanced_setting_children_privacy_protection_guide").getStringExtra("url"));
        assertEquals("https://example.com/collection-list.html",
                clickAndGetStarted(settings, "ul_advanced_setting_personal_info_collection_list").getStringExtra("url"));
        assertEquals("https://example.com/shared-list.html",
                clickAndGetStarted(settings, "ul_advanced_setting_shared_personal_info_list").getStringExtra("url"));
        // Permission management leaves the SDK and opens the system app-details settings screen,
        // so only the intent's action is checked.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                clickAndGetStarted(settings, "ul_advanced_setting_permission_management").getAction());
        // Wipe account answers through the reply channel rather than by starting an activity, so
        // the looper is drained and the reply is read.
        view(settings, "ul_advanced_setting_wipe_account").performClick();
        idle();
        assertEquals(1, lastReply("/c/wipeAccountResult").get("code").asInt());
        // Quit finishes the settings activity directly, without a looper drain.
        view(settings, "ul_advanced_setting_btn_quit").performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsScreenHidesWhatConfigAndChannelSayAndShowsIdentityWhenAModuleAnswers() {
        startGame();
        // Channel ids in this list hide the system-function rows, such as permission management
        // and wipe account; both rows are hidden below, so the running channel is in the list.
        config().set("a_sdk_common_hide_system_function_cop_channel_ids", new JsonArray().add("9").add("2001"));
        // An empty url for the collection list hides that row, while the shared list keeps its url
        // and stays visible.
        config().get("o_sdk_personal_info_collection_list").asObject().get("list").asObject().set("url", "");
        // Any listener registered for this event counts as a module answering, so the empty body
        // is enough to make the modify-info row visible. It must be registered before
        // openSettings, while the activity is still uncreated.
        ULEventBus.getInstance().addListener("eventJudgeIdentityCheckInit", 0, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
            }
        });
        Activity settings = openSettings();
        assertEquals(View.VISIBLE, view(settings, "ul_advanced_setting_identity_check_modify_info").getVisibility());
        assertEquals(View.GONE, view(settings, "ul_advanced_setting_permission_management").getVisibility());
        assertEquals(View.GONE, view(settings, "ul_advanced_setting_wipe_account").getVisibility());
        assertEquals(View.GONE, view(settings, "ul_advanced_setting_personal_info_collection_list").getVisibility());
        assertEquals(View.VISIBLE, view(settings, "ul_advanced_setting_shared_personal_info_list").getVisibility());
    }

    @Test
    public void webPageShowsTitleAndUrlBackWalksHistoryAndQuitCloses() {
        // Built straight from an Intent without starting the game; the page takes its title from
        // "name" and loads "url".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ULWebActivity.class)
                .putExtra("name", "Title").putExtra("url", "https://example.com/a");
        ULWebActivity page = Robolectric.buildActivity(ULWebActivity.class, intent).setup().get();
        // isVisible is a static flag that is true while the page is up; SdkTestBase resets it
        // after the test.
        assertTrue(ULWebActivity.isVisible());
        assertEquals("Title", ((TextView) view(page, "ul_web_activity_title")).getText().toString());
        WebView webView = (WebView) view(page, "ul_web_activity_web_view");
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());

        // Two history entries give the WebView somewhere to go back to. The first back press calls
        // goBack once and keeps the page open. The second press finds no history left and finishes
        // the page.
        shadowOf(webView).pushEntryToHistory("https://example.com/a");
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // A second instance is needed because the first one is already finishing; its quit button
        // finishes it directly.
        ULWebActivity second = Robolectric.buildActivity(ULWebActivity.class, intent).setup().get();
        view(second, "ul_web_activity_btn_quit").performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void splashWithoutItsSlotFinishesAtOnce() {
        startGame();
        ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
        // With no splash entry among the ad slots, the splash activity finishes during setup.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashShowsItsSlotAndFinishesWhenTheAdCloses() {
        // Adds a splash slot whose one scheme lists template T2. This is done before startGame,
        // and the unit shown for it is ULStubAdvBanner_b1.
        config().get("o_sdk_adv_show_list").asObject().get("advSlots").asObject()
                .add("splash", JsonValue.readFrom("{\"schemes\":[{\"tids\":[\"T2\"]}]}"));
        startGame();
        setVersion();
        ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
        // The banner object is cast to ULStubAdvVideo, so the banner shares that class's isShowing
        // and userClose controls.
        ULStubAdvVideo banner = (ULStubAdvVideo) AdvManager.getAdvObject("ULStubAdvBanner_b1");
        assertTrue(banner.isShowing());
        assertFalse(splash.isFinishing());
        idle();
        // The splash shows its ad without an openAdv command, so no openAdvResult reply is sent
        // even after the looper drains.
        assertTrue(replies("/c/openAdvResult").isEmpty());
        // Closing the ad is what finishes the splash; until then the splash stays open.
        banner.userClose();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Writes a file under filesDir, the root that the provider's "files" path serves.
        File file = new File(app.getFilesDir(), "save.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("saved".getBytes(StandardCharsets.UTF_8));
        }
        // The authority must match the provider the app declares. The URI path is the "files" root
        // name plus the file name, as the next assertion shows.
        Uri uri = FileProvider.getUriForFile(app, "cn.norrovia.base.ulfileprovider", file);
        assertEquals("content://cn.norrovia.base.ulfileprovider/files/save.txt", uri.toString());
        // Reading back through the content resolver shows the provider opens the file, not just
        // builds its URI.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("saved", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
