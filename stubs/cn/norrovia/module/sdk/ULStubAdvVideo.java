/*
 * STAND-IN. A video unit of the stand-in ad network ULStubAdv. It loads at once, shows when a slot
 * asks, and reports through AdvManager as a network does. The player's part (click, watching to
 * the end, closing) is done by calling click, finishPlaying and userClose; failShows makes its next
 * shows fail.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;

import com.eclipsesource.json.JsonObject;

public class ULStubAdvVideo extends ULAdvObjectBase {
    private boolean ready;
    private boolean failShows;

    public ULStubAdvVideo(String arg) {
        super(arg);
    }

    @Override
    public String getModuleName() {
        return ULStubAdv.class.getSimpleName();
    }

    @Override
    public String getAdvType() {
        return AdvManager.AdvType.video.name();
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
        if (failShows) {
            AdvManager.onAdvShowError(getAdvKey(), "stand-in show failure", data);
            return;
        }
        setShowing(true);
        AdvManager.onAdvShow(getAdvKey(), getAdvKey(), data);
    }

    @Override
    public void close(JsonObject data) {
        userClose();
    }

    public void failShows(boolean fail) {
        failShows = fail;
    }

    public void click() {
        AdvManager.onAdvClick(getAdvKey(), getAdvKey(), null, getOpenData());
    }

    public void finishPlaying() {
        AdvManager.onAdvRewarded(getAdvKey(), getAdvKey(), null, getOpenData());
    }

    public void userClose() {
        setShowing(false);
        AdvManager.onAdvClose(getAdvKey(), getOpenData());
    }
}
