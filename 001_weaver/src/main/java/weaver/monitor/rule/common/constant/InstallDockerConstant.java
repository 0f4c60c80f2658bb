/*
 * Names docker.properties and the keys for the image registry URL, user and password, read through
 * getValue; DOCKERPORT is a fixed port number kept beside them.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;

import weaver.monitor.util.PropUtil;

public class InstallDockerConstant {
    public static final String DOCKER_CONFIG = InstallConstant.PACKAGE_PATH + "config" + File.separator + "docker.properties";

    public static final String HARBOR_URL = "harborUrl";

    public static final String HARBOR_USER = "harborUser";

    public static final String HARBOR_PASSWORD = "harborPassword";

    public static final Integer DOCKERPORT = 22000;

    public static String getValue(String key) {
        return PropUtil.getProperties(DOCKER_CONFIG, key);
    }
}
