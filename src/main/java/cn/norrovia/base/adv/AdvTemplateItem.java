/*
 * Value object for one ad unit of a template. AdvSlot joins moduleName and arg with an underscore
 * to form the unit's adv key, orders items by weight, and puts rewardType into the data the unit
 * is shown with.
 */
package cn.norrovia.base.adv;

import java.util.Objects;

/** One arg of a template with its weight: one ad unit the template can show. */
public class AdvTemplateItem {
    private final String tid;
    private final String moduleName;
    private final String rewardType;
    private final String arg;
    private final int weight;
    private final String exp;

    public AdvTemplateItem(String tid, String moduleName, String rewardType, String arg, int weight, String exp) {
        this.tid = tid;
        this.moduleName = moduleName;
        this.rewardType = rewardType;
        this.arg = arg;
        this.weight = weight;
        this.exp = exp;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getRewardType() {
        return rewardType;
    }

    public String getArg() {
        return arg;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdvTemplateItem)) {
            return false;
        }
        AdvTemplateItem other = (AdvTemplateItem) o;
        // All six fields take part, so two items that differ only in weight or exp are unequal;
        // Objects.equals lets null fields match.
        return weight == other.weight && Objects.equals(tid, other.tid) && Objects.equals(moduleName, other.moduleName)
                && Objects.equals(rewardType, other.rewardType) && Objects.equals(arg, other.arg)
                && Objects.equals(exp, other.exp);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two consistent for
        // hash-based collections.
        return Objects.hash(tid, moduleName, rewardType, arg, weight, exp);
    }
}
