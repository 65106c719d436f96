/*
 * STAND-IN. A native (feed) unit of the stand-in ad network ULStubAdv. It loads at once; its data
 * names the unit it came from, and the game's clicks and closes reach it through the base class.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvNativeObjectBase;

import com.eclipsesource.json.JsonObject;

public class ULStubAdvNative extends ULAdvNativeObjectBase {
    private boolean ready;

    public ULStubAdvNative(String arg) {
        super(arg);
    }

    @Override
    public String getModuleName() {
        return ULStubAdv.class.getSimpleName();
    }

    @Override
    public String getAdvType() {
        return AdvManager.AdvType.feed.name();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void load() {
        AdvManager.onLoadAdvRequest(getAdvKey());
        ready = true;
        AdvManager.onLoadAdvSuccess(getAdvKey());
    }

    @Override
    protected void onShowRequest(JsonObject data) {
        ready = false;
        setShowing(true);
        setNativeShowing(true);
        AdvManager.onAdvShow(getAdvKey(), getAdvKey(), data);
    }

    @Override
    public void close(JsonObject data) {
        closeNative(data);
    }

    @Override
    public JsonObject getNativeData() {
        JsonObject nativeData = new JsonObject();
        nativeData.set("title", "Stand-in ad " + getAdvParam());
        nativeData.set("adKey", getAdvKey());
        return nativeData;
    }
}
