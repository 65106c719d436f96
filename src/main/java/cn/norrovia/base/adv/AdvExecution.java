/*
 * Pairs a unit's adv key with the data object it is shown with. The data is held by reference, so
 * later changes AdvSlot makes to it, such as setting type, are seen by every holder.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;

/** A unit chosen for a slot's request, with the open data it is shown with. */
public class AdvExecution {
    private final String advKey;
    private final JsonObject data;

    public AdvExecution(String advKey, JsonObject data) {
        this.advKey = advKey;
        this.data = data;
    }

    public String getAdvKey() {
        return advKey;
    }

    public JsonObject getData() {
        return data;
    }
}
