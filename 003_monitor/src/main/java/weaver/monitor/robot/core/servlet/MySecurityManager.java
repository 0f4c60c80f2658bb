package weaver.monitor.robot.core.servlet;

import java.security.Permission;

/**
 * Security manager installed by the robot at start. The robot runs without a policy file, so
 * every permission is granted: its plugins, scripts and System.exit keep working while a
 * security manager is in place.
 */
public class MySecurityManager extends SecurityManager {

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
