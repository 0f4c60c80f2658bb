/*
 * Skips container deployments; otherwise applies the intauthclient mapping patch through
 * NginxUtil, with no further checks here.
 */
package hotswap;

import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxConfigModifier251201 implements UpgradeHook {

    @Override
    public void triggerHook() {
        if (ContainerUtil.isContainerDeploy()) {
            return;
        }
        NginxUtil.applyIntauthclientMappingPatch();
    }
}
