/*
 * Starts ULWebActivity for a game request, with the url and name extras, and reports through the
 * callback. It calls onFailed when the url is empty or missing, and otherwise onSuccess right
 * after startActivity, before the page has loaded.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/** Opens a page of the game's request in ULWebActivity. */
public class ULWebView {

    public interface Callback {
        void onSuccess();

        void onFailed();
    }

    /** data holds url and, as the page title, name. Without a url nothing opens. */
    public static void open(JsonValue data, Callback callback) {
        // callback must not be null, since both paths call it; exactly one of its methods runs per
        // call.
        JsonObject info = ULUtils.toJsonObject(data, null);
        String url = ULUtils.getJsonString(info, "url", "");
        if (TextUtils.isEmpty(url)) {
            callback.onFailed();
            return;
        }
        Activity activity = NorroViaManager.getActivity();
        Intent intent = new Intent(activity, ULWebActivity.class);
        intent.putExtra("name", ULUtils.getJsonString(info, "name", ""));
        intent.putExtra("url", url);
        activity.startActivity(intent);
        callback.onSuccess();
    }
}
