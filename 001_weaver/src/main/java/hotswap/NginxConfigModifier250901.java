/*
 * Skips container deployments; otherwise applies the CORS-options and CalDAV patch through
 * NginxUtil.
 */
package hotswap;

import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxConfigModifier250901 implements UpgradeHook {

	@Override
	public void triggerHook() {
		if (ContainerUtil.isContainerDeploy()) {
			return;
		}

		NginxUtil.applyCorsOptionsAndCaldavPatch();
	}
}
