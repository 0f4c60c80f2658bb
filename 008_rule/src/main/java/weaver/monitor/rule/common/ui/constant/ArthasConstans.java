/*
 * Holds the arthas folder path under the web app root, fixed at class load.
 */
package weaver.monitor.rule.common.ui.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

public class ArthasConstans {
    public static final String ARTHAS_PATH = RuntimeUtil.getWebAppRootPath() + File.separator + "arthas";
}
