/*
 * Outside container deployments, passes a fallback /visitstatic/ location block, aliased to a
 * fixed data directory, to NginxUtil.applyVisitstaticLocationPatch.
 */
package hotswap;

import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxConfigModifier250320 implements UpgradeHook {

    @Override
    public void triggerHook() {
        if (ContainerUtil.isContainerDeploy()) {
            return;
        }

        String fallbackConfig = "location /visitstatic/ {\n" +
                "        alias /nfs/data/visitstatic/txproduction/;\n" +
                "    }";

        NginxUtil.applyVisitstaticLocationPatch(fallbackConfig);


    }


}
