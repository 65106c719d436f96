/*
 * Holds what every ad unit shares: its template arg, the open data of its last show and a showing
 * flag, while each network's subclass supplies load, show, close and readiness. show records the
 * open data before handing it to onShowRequest, so any callback the subclass fires while showing
 * can already pass getOpenData to AdvManager.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;

/**
 * One ad unit of a network, made by AdvManager with its template arg. AdvSlot asks it to load,
 * show and close; it answers through AdvManager's onAdv* and onLoadAdv* callbacks, passing its
 * advKey and the open data it was shown with.
 */
public abstract class ULAdvObjectBase {
    /** The priority AdvManager gives a unit it does not know. */
    private static final int DEFAULT_PRIORITY = 3;

    private final String arg;
    private boolean showing;
    private JsonObject openData;

    public ULAdvObjectBase(String arg) {
        this.arg = arg;
    }

    /** Simple class name of the network's ULAdvBase module. */
    public abstract String getModuleName();

    /** An AdvManager.AdvType name. */
    public abstract String getAdvType();

    public abstract boolean isReady();

    public abstract void load();

    /** Shows with the slot's open data, which holds advId. */
    protected abstract void onShowRequest(JsonObject data);

    public abstract void close(JsonObject data);

    public void show(JsonObject data) {
        // Kept after the ad closes; only the next show replaces it.
        openData = data;
        onShowRequest(data);
    }

    public String getAdvTypeName() {
        return getAdvType();
    }

    public String getChannelName() {
        return getModuleName();
    }

    public String getAdvParam() {
        return arg;
    }

    /** Key of advObjectMap: the unit's class name and its arg. */
    public String getAdvKey() {
        // For example a subclass named Banner made with arg "a1" gets "Banner_a1"; two units of
        // one class with the same arg share a key.
        return getClass().getSimpleName() + "_" + arg;
    }

    public JsonObject getOpenData() {
        return openData;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /** Whether a slot that is showing this unit may be opened again. */
    public boolean canRefresh() {
        return false;
    }

    public int getPriority() {
        return DEFAULT_PRIORITY;
    }
}
