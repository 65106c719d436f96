/*
 * Adds the state of a native ad that the game draws itself. Each instance registers two bus
 * listeners at priority -1 that never consume, so every native unit hears every click and close
 * request. A unit acts only when isShownFor matches the request's advId to the advId in the open
 * data it was shown with. A click is reported to AdvManager; a close clears both showing flags and
 * reports the close.
 */
package cn.norrovia.base.adv;

import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

/**
 * A native unit: its data goes to the game, which draws it. The game's clicks and closes reach it
 * through eventClickNativeAdv and eventCloseNativeAdv for the slot it is showing in.
 */
public abstract class ULAdvNativeObjectBase extends ULAdvObjectBase {
    private boolean nativeShowing;

    public ULAdvNativeObjectBase(String arg) {
        super(arg);
        ULEventBus.getInstance().addListener("eventClickNativeAdv", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                // Matching needs nativeShowing, so a subclass must call setNativeShowing(true)
                // once its ad is up, or the game's clicks and closes are ignored.
                if (isShownFor(event.data)) {
                    AdvManager.onAdvClick(getAdvKey(), getAdvKey(), getNativeData(), getOpenData());
                }
            }
        });
        ULEventBus.getInstance().addListener("eventCloseNativeAdv", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                if (isShownFor(event.data)) {
                    closeNative(ULUtils.asObject((JsonValue) event.data, null));
                }
            }
        });
    }

    private boolean isShownFor(Object request) {
        // A request that is not a JSON object, or has no advId, gives an empty slot; with no open
        // data the right side is null, so nothing matches.
        String slot = ULUtils.getString(ULUtils.asObject((JsonValue) request, null), "advId", "");
        return nativeShowing && slot.equals(ULUtils.getString(getOpenData(), "advId", null));
    }

    /** The ad's content for the game: title, description, image and the like. */
    public abstract JsonObject getNativeData();

    public boolean isNativeShowing() {
        return nativeShowing;
    }

    protected void setNativeShowing(boolean nativeShowing) {
        this.nativeShowing = nativeShowing;
    }

    /** Takes the native ad off and ends its slot's execution. */
    public void closeNative(JsonObject options) {
        nativeShowing = false;
        setShowing(false);
        AdvManager.onAdvClose(getAdvKey(), getOpenData());
    }
}
