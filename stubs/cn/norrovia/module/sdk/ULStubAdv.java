/*
 * STAND-IN. The module of a stand-in ad network; its units are ULStubAdvVideo, ULStubAdvBanner
 * and ULStubAdvNative. A real network starts its SDK here; this one has nothing to start.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.ULAdvBase;

public class ULStubAdv extends ULAdvBase {
}
