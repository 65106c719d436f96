/*
 * Drives the privacy agreement dialog through its paths: the link list, disagree then view again,
 * a second disagree, a stored agreement, the switch turned off, and the showPrivacy command. Each
 * test calls startGame first, which brings up the game activity and, unless skipped, the agreement
 * dialog on it. The view and click helpers find dialog views by resource name and drain the main
 * looper after each click, so later assertions see the updated screen. Replies to the game are
 * only read after setVersion, which is why tests that check replies call it first.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norrovia.base.listener.PrivacyPolicyListener;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgreementTest extends SdkTestBase {

    /**
     * Resolves a resource id by name and looks it up in the game activity, so it returns null once
     * the dialog is gone.
     */
    private View view(String name) {
        return game.findViewById(ULResource.getId(game, name));
    }

    /**
     * Idling after the click lets posted UI work and callbacks finish before the caller asserts.
     */
    private void click(String name) {
        view(name).performClick();
        idle();
    }

    @Test
    public void eachAgreementLinkOpensItsPage() {
        startGame();
        LinearLayout list = (LinearLayout) view("ul_agreement_list_view");
        List<String> links = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            links.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // The order of the three links follows the order of the configured agreement list, which
        // showPrivacy also indexes by type.
        assertEquals(Arrays.asList("《隐私政策》", "《用户协议》", "《儿童个人信息保护规则及监护人须知》"), links);

        TextView child = (TextView) list.getChildAt(2);
        ((Spanned) child.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(child);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(ULWebActivity.class.getName(), page.getComponent().getClassName());
        // The page name is the link text without the enclosing brackets.
        assertEquals("儿童个人信息保护规则及监护人须知", page.getStringExtra("name"));
        assertEquals("https://example.com/child-protection.html", page.getStringExtra("url"));
    }

    @Test
    public void agreeAfterViewingAgainStoresHidesAndStartsUserIdAndCop() {
        startGame();
        // The first disagree does not end the game: it swaps the agree button for a view-again
        // button.
        click("ul_agreement_btn_disagree");
        assertFalse(view("ul_agreement_btn_agree").isShown());
        assertTrue(view("ul_agreement_btn_view_again").isShown());
        click("ul_agreement_btn_view_again");
        assertTrue(view("ul_agreement_btn_agree").isShown());
        assertFalse(view("ul_agreement_btn_view_again").isShown());

        click("ul_agreement_btn_agree");
        // Agreeing both stores the agreement and removes the dialog, so both buttons are no longer
        // found.
        assertTrue(AgreementManager.getInstance().isPrivacyAgreed(game));
        assertNull(view("ul_agreement_btn_agree"));
        assertNull(view("ul_agreement_btn_view_again"));
        assertTrue(ULCopManager.initialized);
        // setVersion is needed before the channel info reply is released; its copInfo carries the
        // game id and the same user id the device was given.
        setVersion();
        JsonObject copInfo = lastReply("/c/channelInfoResult").get("copInfo").asObject();
        assertEquals("1001", copInfo.get("copGameId").asString());
        assertEquals(ULUserId.get(game), copInfo.get("userId").asString());
        assertFalse(game.isFinishing());
    }

    @Test
    public void aNewActivityGetsTheNoticeAndItsAgreeIsReported() {
        startGame();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> outcomes = new ArrayList<>();
        // The listener records each outcome so the test can check that one agree yields exactly
        // one accepted call and no rejected call.
        AgreementManager.getInstance().showPrivacyPolicy(next, new PrivacyPolicyListener() {
            @Override
            public void onAccepted() {
                outcomes.add("accepted");
            }

            @Override
            public void onRejected() {
                outcomes.add("rejected");
            }
        });
        idle();
        View agree = next.findViewById(ULResource.getId(next, "ul_agreement_btn_agree"));
        assertTrue(agree.isShown());
        agree.performClick();
        idle();
        assertEquals(Arrays.asList("accepted"), outcomes);
    }

    @Test
    public void secondDisagreeRejectsAndEndsTheGame() {
        startGame();
        click("ul_agreement_btn_disagree");
        // Think-again brings the agree button back; only a disagree after that is final and
        // finishes the game without starting ULCopManager.
        click("ul_agreement_btn_think_again");
        assertTrue(view("ul_agreement_btn_agree").isShown());
        click("ul_agreement_btn_disagree");
        assertNull(view("ul_agreement_btn_agree"));
        assertFalse(AgreementManager.getInstance().isPrivacyAgreed(game));
        assertFalse(ULCopManager.initialized);
        assertTrue(game.isFinishing());
    }

    @Test
    public void storedAgreementSkipsTheDialog() {
        // Storing the agreed flag under the same preference file and key that the dialog writes
        // makes startGame skip the dialog and go straight to ULCopManager.
        ULSharedPrefs.getInstance().putBoolean(RuntimeEnvironment.getApplication(), "ul_privacy_policy_sp",
                "isAgreePrivacyPolicy", true);
        startGame();
        assertNull(view("ul_agreement_btn_agree"));
        assertTrue(ULCopManager.initialized);
    }

    @Test
    public void switchOffSkipsTheDialog() {
        config().set("s_sdk_agreement_switch", "0");
        startGame();
        assertNull(view("ul_agreement_btn_agree"));
        assertTrue(ULCopManager.initialized);
        // With the switch off the dialog is skipped, but nothing is stored as agreed.
        assertFalse(AgreementManager.getInstance().isPrivacyAgreed(game));
    }

    @Test
    public void showPrivacyOpensTheAgreementOfThatType() {
        startGame();
        setVersion();
        // Type "1" indexes the agreement list, so it opens its second entry, the user agreement;
        // code 1 and the echoed type and userData come back in the result.
        send("/c/showPrivacy", "{\"type\":\"1\",\"userData\":\"u\"}");
        JsonObject result = lastReply("/c/showPrivacyResult");
        assertEquals(1, result.get("code").asInt());
        assertEquals("1", result.get("type").asString());
        assertEquals("u", result.get("userData").asString());
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals("用户协议", page.getStringExtra("name"));
        assertEquals("https://example.com/user-agreement.html", page.getStringExtra("url"));
    }

    @Test
    public void showPrivacyRefusesBadTypesMissingUrlsAndSwitchOff() {
        startGame();
        setVersion();
        // Adding a fourth entry without a url makes type "3" a valid index that still has no page
        // to open.
        config().get("a_sdk_agreement_list").asArray().add(new JsonObject().add("name", "no url"));
        // An empty type, an index past the list ("9") and the entry without a url each answer code
        // 0.
        for (String type : new String[]{"", "9", "3"}) {
            send("/c/showPrivacy", "{\"type\":\"" + type + "\"}");
            assertEquals(type, 0, lastReply("/c/showPrivacyResult").get("code").asInt());
        }
        config().set("s_sdk_agreement_switch", "0");
        send("/c/showPrivacy", "{\"type\":\"0\"}");
        assertEquals(0, lastReply("/c/showPrivacyResult").get("code").asInt());
        // None of the refused requests started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
