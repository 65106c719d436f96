/*
 * Opens the more-game web page when the channel config holds its url, and always answers the game
 * through the OPEN_UL_MORE_GAME_RESULT rpc. The answer has code 1 after ULWebActivity is started,
 * or code 0 when the url is missing.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/** The more-game page, from the channel config's s_sdk_adv_ul_more_game_url. */
public class ULMoreGame {

    public static void open(JsonValue data) {
        String userData = ULUtils.getJsonString(ULUtils.toJsonObject(data, null), "userData", "");
        String url = ULUtils.getJsonString(ULUtils.getChannelConfig(), "s_sdk_adv_ul_more_game_url", "");
        JsonObject result = new JsonObject();
        if (TextUtils.isEmpty(url)) {
            result.set("code", 0);
            result.set("msg", "url为空");
        } else {
            Activity activity = NorroViaManager.getActivity();
            Intent intent = new Intent(activity, ULWebActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
            result.set("code", 1);
            result.set("msg", "success");
        }
        // userData from the request is echoed back in either case, so the game can match the reply
        // to its call.
        result.set("userData", userData);
        NorroViaManager.JsonRpcCall(RpcPaths.OPEN_UL_MORE_GAME_RESULT, result);
    }
}
