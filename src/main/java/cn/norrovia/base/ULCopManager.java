/*
 * Builds the cop identity once privacy is agreed. init reads the cop game and channel ids from
 * config, using empty strings when they are absent, adds the user id for the application, then
 * swaps the whole object in before raising the initialized flag.
 */
package cn.norrovia.base;

import android.app.Application;

import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;

/** Cop (operations platform) identity of this game, set up once privacy is agreed. */
public class ULCopManager {
    public static boolean initialized = false;
    private static JsonObject copInfo = new JsonObject();

    public static void init(Application application) {
        JsonObject info = new JsonObject();
        info.set("copGameId", ULUtils.getConfigString("cop_game_id", ""));
        info.set("copChannelId", ULUtils.getConfigString("cop_channel_id", ""));
        info.set("userId", ULUserId.get(application));
        // The object is replaced rather than filled in place, so a caller still holding the
        // earlier object keeps the empty one.
        copInfo = info;
        initialized = true;
    }

    /** Empty before init. */
    public static JsonObject getCopInfo() {
        return copInfo;
    }
}
