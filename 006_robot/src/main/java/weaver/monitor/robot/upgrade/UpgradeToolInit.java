/*
 * Supplies the upgrade tool's plugin lifecycle hooks; init and clear are both empty, so loading or
 * clearing the plugin does nothing.
 */
package weaver.monitor.robot.upgrade;

import weaver.monitor.robot.core.plugin.PluginInit;

public class UpgradeToolInit implements PluginInit {
    public UpgradeToolInit() {
    }

    public void init() throws Exception {
    }

    public void clear() throws Exception {
    }
}
