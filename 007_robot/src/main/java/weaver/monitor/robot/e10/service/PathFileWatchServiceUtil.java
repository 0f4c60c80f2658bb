package weaver.monitor.robot.e10.service;

import java.io.File;

import org.apache.commons.lang.SystemUtils;

import weaver.monitor.netty.util.WatchFileChangeUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

public class PathFileWatchServiceUtil {

    /**
     * Windows always returns false before anything else runs. The JNotify library copy must
     * succeed before any watch is added, and the path must be an existing directory.
     */
    public boolean startJNotify(String path) {
        if (SystemUtils.IS_OS_WINDOWS) {
            SystemMigrationLogger.info("windows环境不进行文件监控，2025.11.05在群里，李雷，韩梅要求关闭windows环境的文件监控功能");
            return false;
        }
        //先拷贝JNotify动态库文件
        boolean copyFlag = WatchFileChangeUtil.copyJNotifyDllLib();
        if (!copyFlag) {
            SystemMigrationLogger.info("拷贝Jnotify类库失败:");
            return false;
        }
        if (null != path && path.length() >= 1 && new File(path).isDirectory()) {
            try {
                JNotifyService.addWatchMethod(path);
                SystemMigrationLogger.info("监控该文件夹下文件开始:" + path);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("开启路径JNotify监控异常:" + e.toString());
                return false;
            }
        } else {
            SystemMigrationLogger.info("传入的需要监控的路径异常，请核对服务器上是否有该路径:" + path);
            return false;
        }
    }

    /**
     * Always returns true, whatever closing does.
     */
    public boolean cloeseJNotify() {
        JNotifyService.closeJNotify();
        return true;
    }

    //对前端构建目录下各子目录中的version目录进行监控
    public boolean frontVersionFileWatch(String buildPath) {
        File dirBuild = new File(buildPath);
        // Missing or empty build directories are rejected.
        if (!dirBuild.exists() || !dirBuild.isDirectory() || null == dirBuild.listFiles() || dirBuild.listFiles().length < 1) {
            SystemMigrationLogger.info("主节点上该路径不存在，或者路径下没有前端文件夹:" + buildPath);
            return false;
        }
        File[] dirFiles = dirBuild.listFiles();
        // Only immediate subdirectories are checked, each for a "version" child, e.g.
        // build/app1/version. Plain files are skipped, and true is returned even if nothing gets
        // watched.
        for (File fi : dirFiles) {
            if (fi.isDirectory()) {
                String versionPath = fi.getAbsolutePath() + File.separator + "version";
                if (new File(versionPath).exists() && new File(versionPath).isDirectory()) {
                    RuntimeFileMonitorService.extractedFileWatch("front", "e10-front", IPUtil.getInnerIp(), versionPath);
                } else {
                    SystemMigrationLogger.info("该文件夹下没有version目录，不进行监控:" + versionPath);

                }
            }
        }
        return true;
    }


}
