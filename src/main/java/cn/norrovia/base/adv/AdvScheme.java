/*
 * Immutable description of one scheme. tids and tidWeights are matched by index, so a template
 * with no weight at its index counts as weight 0 and AdvSlot drops it. A scheme weight of 0 or
 * less keeps the whole scheme from being picked.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonArray;

/** One way of filling a slot: its templates with their weights, a condition and a weight. */
public class AdvScheme {
    private final JsonArray tids;
    private final JsonArray tidWeights;
    private final String exp;
    private final int weight;
    private final boolean isBlackList;

    public AdvScheme(JsonArray tids, JsonArray tidWeights, String exp, int weight, boolean isBlackList) {
        this.tids = tids;
        this.tidWeights = tidWeights;
        this.exp = exp;
        this.weight = weight;
        this.isBlackList = isBlackList;
    }

    public JsonArray getTids() {
        return tids;
    }

    public JsonArray getTidWeights() {
        return tidWeights;
    }

    public String getExp() {
        return exp;
    }

    public int getWeight() {
        return weight;
    }

    /** A black-list scheme serves only black-listed and risk users, the others only the rest. */
    public boolean isBlackList() {
        return isBlackList;
    }
}
