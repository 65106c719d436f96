/*
 * Runs openPay through the channel module and checks the pay rows kept by ULAccountTask, then
 * tests the channel's login limit, force login and anti-addiction checks.
 * ULStubChannel.setBillingAnswer picks the outcome each pay ends with, and each pay writes a
 * requestPay row followed by an outcome row. Pay results reach the game as payResult replies, so
 * most tests call startReady, which makes replies flow at once.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.module.sdk.ULStubChannel;
import cn.norrovia.utils.ULSharedPrefs;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 7 (openPay) and job 21 (the channel helpers). */
public class PayTest extends SdkTestBase {

    /**
     * The channel module instance created by startGame.
     */
    private ULStubChannel channel() {
        return (ULStubChannel) NorroViaManager.moduleInstances.get("ULStubChannel");
    }

    private void startReady() {
        startGame();
        setVersion();
    }

    /**
     * Sends a pay with userData "u" and returns the latest payResult.
     */
    private JsonObject pay(String payId) {
        send("/c/openPay", "{\"payId\":\"" + payId + "\",\"userData\":\"u\"}");
        return lastReply("/c/payResult");
    }

    /** The pay rows (type "2") of the account task, in order. */
    private static List<JsonArray> payRows() {
        List<JsonArray> rows = new ArrayList<>();
        for (JsonValue row : ULAccountTask.getRows()) {
            if ("2".equals(row.asArray().get(0).asString())) {
                rows.add(row.asArray());
            }
        }
        return rows;
    }

    private static List<String> reportTypes() {
        List<String> types = new ArrayList<>();
        for (JsonArray row : payRows()) {
            // Index 4 of a pay row holds the report type, such as requestPay, success or failed.
            types.add(row.get(4).asString());
        }
        return types;
    }

    @Test
    public void unpaidBillingAnswersFailedAndCancelledPayAnswersZero() {
        startReady();
        // With no answer set, billing fails: code -1 with a fail message.
        JsonObject failed = pay("1");
        assertEquals(-1, failed.get("code").asInt());
        assertEquals("支付失败", failed.get("msg").asString());
        assertEquals("u", failed.get("userData").asString());
        ULStubChannel.setBillingAnswer(ULModuleBaseSdk.PayEvent.payCancel);
        JsonObject cancelled = pay("1");
        assertEquals(0, cancelled.get("code").asInt());
        assertEquals("支付取消", cancelled.get("msg").asString());
        // Each pay answers once, so two pays give two results.
        assertEquals(2, replies("/c/payResult").size());
    }

    @Test
    public void paidBillingAnswersOneAndRecordsThePrice() {
        startReady();
        NorroViaManager.setChannelUserId("c9");
        ULStubChannel.setBillingAnswer(ULModuleBaseSdk.PayEvent.paySuccess);
        assertEquals(1, pay("1").get("code").asInt());
        List<JsonArray> rows = payRows();
        // Rows hold type, module, two fields left empty here, report type, pay id, order id and
        // channel user id; the request row has no price.
        assertEquals("[\"2\",\"ULStubChannel\",\"\",\"\",\"requestPay\",\"1\",\"\",\"c9\"]", rows.get(0).toString());
        // The success row carries the price "6.0" and the order id.
        assertEquals("[\"2\",\"ULStubChannel\",\"\",\"6.0\",\"success\",\"1\",\"stub-P001-1\",\"c9\"]",
                rows.get(1).toString());
    }

    @Test
    public void unknownPayIdFailsWithAToast() {
        startReady();
        assertEquals(-1, pay("404").get("code").asInt());
        assertEquals("商品信息不存在", ShadowToast.getTextOfLatestToast());
        // The outcome row of an unknown pay id records price "0.0".
        assertEquals("0.0", payRows().get(1).get(3).asString());
    }

    @Test
    public void payPolicyTwoGoesToTheOperatorPayOnly() {
        startGame();
        // This pay is sent before setVersion, and its result comes once the version is set.
        send("/c/openPay", "{\"payId\":\"2\",\"userData\":\"d1\"}");
        setVersion();
        JsonObject result = lastReply("/c/payResult");
        assertEquals(-1, result.get("code").asInt());
        assertEquals("支付失败", result.get("msg").asString());
        assertEquals("2", result.get("payId").asString());
        assertEquals("d1", result.get("userData").asString());
        assertEquals(1, replies("/c/payResult").size());
        // A pay id with policy 2 goes only to the operator pay, so the channel writes no pay rows
        // and the result is a failure.
        assertTrue(payRows().isEmpty());
    }

    @Test
    public void aFailedPayIsOfferedToTheNextChannelOnceAndStopDispatchSilencesIt() {
        startReady();
        // A second channel instance is created, and it is the one that takes the failed pay, shown
        // by a second request and failed pair.
        new ULStubChannel();
        assertEquals(-1, pay("1").get("code").asInt());
        assertEquals(List.of("requestPay", "failed", "requestPay", "failed"), reportTypes());
        // Despite two attempts, the game gets one result.
        assertEquals(1, replies("/c/payResult").size());

        // With isStopDispatch set, the pay gets no result.
        send("/c/openPay", "{\"payId\":\"1\",\"isStopDispatch\":true}");
        assertEquals(1, replies("/c/payResult").size());
    }

    @Test
    public void productInfoLeavesOutOperatorProductsAndPayPolicyReadsTheString() {
        startReady();
        assertTrue(channel().getProductInfo().get("1") != null);
        // Operator products (policy 2) are left out of the channel's product info.
        assertEquals(null, channel().getProductInfo().get("2"));
        assertEquals(2, ULModuleBaseSdk.getPayPolicy("2"));
        assertEquals(1, ULModuleBaseSdk.getPayPolicy("1"));
        // An unknown pay id reads as policy 1.
        assertEquals(1, ULModuleBaseSdk.getPayPolicy("404"));
    }

    @Test
    public void loginLimitCountsPerDay() {
        startReady();
        ULStubChannel channel = channel();
        // Three logins are allowed in a day; the fourth check fails, and force login is then off.
        for (int i = 0; i < 3; i++) {
            assertTrue(channel.checkLoginLimit());
            channel.recordLoginCount();
        }
        assertFalse(channel.checkLoginLimit());
        assertFalse(channel.shouldForceLogin());

        // A first-login time two days back starts a new day, so checking passes again and
        // recording sets the count back to 1.
        ULSharedPrefs.getInstance().putLong(game, "login_limit", "last_day_first_login_time",
                System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertTrue(channel.checkLoginLimit());
        channel.recordLoginCount();
        assertEquals(1, ULSharedPrefs.getInstance().getInt(game, "login_limit", "login_count", 0));

        // A max count of 0 blocks every login, and -1 removes the limit.
        config().set("i_sdk_common_login_max_count", 0);
        assertFalse(channel.checkLoginLimit());
        config().set("i_sdk_common_login_max_count", -1);
        assertTrue(channel.checkLoginLimit());
        config().set("i_sdk_common_force_login", 0);
        assertFalse(channel.shouldForceLogin());
    }

    @Test
    public void forceLoginAndAntiAddictionDialogs() {
        startReady();
        channel().showForceLoginDialog(game, null, null);
        assertEquals("请先登录后再开始游戏",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With force login on, the check answers false and shows a dialog whose positive button
        // finishes the game; with it off, the check answers true.
        assertFalse(channel().checkAntiAddictionDialog(game));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
        config().set("i_sdk_common_force_login", 0);
        assertTrue(channel().checkAntiAddictionDialog(game));
    }
}
