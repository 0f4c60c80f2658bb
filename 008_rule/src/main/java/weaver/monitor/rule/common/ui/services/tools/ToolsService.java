/*
 * Moves the lower-priority duplicate jars of a library directory into a target directory. When the
 * IP resolves to the master monitor machine, the work is done on the local file system. Otherwise
 * the two paths are forwarded as a secured "mvLib" POST to "e-monitor-robot-server" at that IP.
 * The method returns null on every path.
 */
package weaver.monitor.rule.common.ui.services.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.JarUtils;

public class ToolsService {

    private ToolsService() {
    }


    /**
     * Holder idiom: the JVM creates HOLDER only on the first getInstance() call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class ToolsServiceHolder {

        private static final ToolsService HOLDER = new ToolsService();

    }

    public static ToolsService getInstance() {
        return ToolsServiceHolder.HOLDER;
    }

    private static Logger logger = Logger.getLogger(ToolsService.class);

    public Object mvLib(String ip, String libPath, String targetPath) {
        if (MachineInfoManager.getInstance().isMasterMonitor(
                MachineInfoManager.getInstance().getMachineIdByIp(ip))) {
            File lib = new File(libPath);
            File target = new File(targetPath);
            if (!target.exists()) {
                target.mkdirs();
            }
            logger.info("Tools:mvLib:libPath:" + libPath + ",target:" + targetPath);

            // listFiles gives null when libPath is not a readable directory, so nothing is moved,
            // though targetPath may already have been created.
            File[] files = lib.listFiles();
            if (files == null) {
                return null;
            }
            List<String> all =
                    Arrays.stream(files).map(File::getName).collect(Collectors.toList());
            List<String> high = JarUtils.removeDuplicateJars(all);
            // jars not kept by removeDuplicateJars are moved to targetPath
            List<String> low = new ArrayList<>(all);
            // Set difference by name. If removeDuplicateJars keeps a-2.0.jar out of [a-1.0.jar,
            // a-2.0.jar], low becomes [a-1.0.jar].
            low.removeAll(high);
            low.forEach(name -> logger.info(name));

            // Each leftover jar keeps its name and is moved by rename from libPath into
            // targetPath.
            low.forEach(name -> new File(libPath, name).renameTo(new File(targetPath, name)));
        } else {
            Map<String,Object> rq = new HashMap<>();
            rq.put("libPath",libPath);
            rq.put("targetPath",targetPath);
            String respon = HttpClient.doPostSecurity("mvLib","e-monitor-robot-server",ip,rq);
            logger.info("Tools:mvlib,respon:{}",respon);
        }
        return null;
    }
}
