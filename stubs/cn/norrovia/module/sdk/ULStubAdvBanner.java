/*
 * STAND-IN. A banner unit of the stand-in ad network ULStubAdv: the video unit's behaviour under
 * the banner type.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.AdvManager;

public class ULStubAdvBanner extends ULStubAdvVideo {
    public ULStubAdvBanner(String arg) {
        super(arg);
    }

    @Override
    public String getAdvType() {
        return AdvManager.AdvType.banner.name();
    }
}
