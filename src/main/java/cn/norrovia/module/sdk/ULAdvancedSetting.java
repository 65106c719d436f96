/*
 * Registers three bus listeners at priority -1. A channel module that listens at a higher priority
 * runs first and, by consuming the event, keeps these defaults from running. Each default does its
 * work and then sends the matching result command through NorroViaManager.JsonRpcCall with code 1
 * and msg "success".
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.RpcPaths;
import cn.norrovia.base.ULAdvancedSettingActivity;
import cn.norrovia.utils.ULPermissions;

import com.eclipsesource.json.JsonObject;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

/**
 * Default module for the settings screen, and the default (-1) handling of account wipe and
 * permission settings that a channel module may take over at a higher priority.
 */
public class ULAdvancedSetting {

    public ULAdvancedSetting() {
        ULEventBus.getInstance().addListener("eventOpenAdvancedSetting", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                // The event data must be an Activity; anything else fails this cast.
                Activity activity = (Activity) event.data;
                activity.startActivity(new Intent(activity, ULAdvancedSettingActivity.class));
                reply(RpcPaths.OPEN_ADVANCED_SETTING_RESULT);
            }
        });
        ULEventBus.getInstance().addListener("eventWipeAccount", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                // The activity posted by wipeAccount is not used here; the stored channel user id
                // becomes empty.
                NorroViaManager.setChannelUserId("");
                reply(RpcPaths.WIPE_ACCOUNT_RESULT);
            }
        });
        ULEventBus.getInstance().addListener("eventOpenPermissionSetting", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                ULPermissions.openPermissionManagement((Activity) event.data);
                reply(RpcPaths.OPEN_PERMISSION_SETTING_RESULT);
            }
        });
    }

    public static void wipeAccount(Activity activity) {
        // Goes through the bus rather than wiping directly, so a channel's own handler can take
        // the wipe over.
        ULEventBus.getInstance().postEvent("eventWipeAccount", activity);
    }

    private static void reply(String cmd) {
        JsonObject result = new JsonObject();
        result.set("code", 1);
        result.set("msg", "success");
        NorroViaManager.JsonRpcCall(cmd, result);
    }
}
