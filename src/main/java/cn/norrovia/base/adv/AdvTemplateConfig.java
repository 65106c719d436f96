/*
 * Keeps only a template's exp, which AdvSlot checks before using the template, and its reward
 * type, from which getShowMode picks click or show.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonArray;

/** A template of o_sdk_adv_show_list: what AdvSlot reads of it beside its items. */
public class AdvTemplateConfig {
    private final String rewardType;
    private final String exp;

    public AdvTemplateConfig(String tid, String moduleName, String rewardType, String exp, JsonArray args,
                             JsonArray weights) {
        this.rewardType = rewardType;
        this.exp = exp;
    }

    public String getExp() {
        return exp;
    }

    /** click when the template rewards on click, else show. */
    public String getShowMode() {
        // Any reward type other than exactly click, null included, gives show.
        return AdvManager.AdvClickState.click.name().equals(rewardType)
                ? AdvManager.AdvClickState.click.name() : AdvManager.AdvClickState.show.name();
    }
}
