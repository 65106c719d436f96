package cn.norrovia.base.adv;

/**
 * Base of an ad network's module class. AdvManager creates one per network, with the no-argument
 * constructor, once the network's ad units exist.
 */
public abstract class ULAdvBase {
}
