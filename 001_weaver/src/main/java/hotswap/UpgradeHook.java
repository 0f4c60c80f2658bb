package hotswap;

/**
 * An upgrade hook: a class shipped in an upgrade package's upgradeHook folder whose triggerHook runs
 * once during the upgrade.
 */
public interface UpgradeHook {

    void triggerHook();
}
