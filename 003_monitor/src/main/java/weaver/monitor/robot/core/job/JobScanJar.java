/*
 * A Quartz job, scheduled by its annotation every 10 seconds, that moves plugin folders from the
 * robot root's plugin/update directory into plugin/scanned under a numbered name. It then loads
 * each moved folder through LoaderRobotClassLoaderContainer. Only directories whose names start
 * with e-monitor-robot are picked up. For each one, the part of the name before the first @ is
 * kept, and getLastScannedPlugin looks for a matching scanned name. The new suffix is that name's
 * number plus one, or 1 when nothing matches.
 */
package weaver.monitor.robot.core.job;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilString;

/**
 * 扫描在resin路径下的插件更新文件夹，如果有更新文件夹，就转移并加载插件
 */
@AnnotationJob(
        jobGroupId = "monitor-robot-core",
        jobId = "jobScanJar",
        triggerGroupId = "monitor-robot-core",
        triggerId = "jobScanJar",
        type = ConstantSchedulerType.CRON,
        cron = "0/10 * * * * ?"
)
public class JobScanJar implements Job {


    private static Logger logger = LogManager.getLogger(JobScanJar.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("start load plugin");
        String updatePath = HelperRobot.getInstance().getRobotRootPath() + "/plugin/update/";
        logger.info("start load plugin,update path:{}", updatePath);
        File[] files = new File(updatePath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    if (pathname.getName().startsWith("e-monitor-robot")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // listFiles returns null when the update directory is missing or cannot be read, so a run
        // without it only logs and returns.
        if (files == null) {
            logger.info("start load plugin,update plugin null");
            return;
        }

        for (File file : files) {
            logger.info("start load plugin,update files:{}", file.getAbsoluteFile());
        }
        int len = files.length;
        if (len == 0) {
            return;
        } else {
            //在插件目录下建立存放已扫描插件的文件夹
            String scannedPath = HelperRobot.getInstance().getRobotRootPath() + "/plugin/scanned/";
            UtilFile.createDirs(scannedPath);
            logger.info("start load plugin,scanned path:{}", scannedPath);
            // Listed before the loop and again for each update folder, so each one is numbered
            // against the folders already moved.
            File[] scannedFiles = new File(scannedPath).listFiles();
            //将更新文件夹按版本号重命名转移到scanned目录，再加载插件
            for (File file : files) {
                String fileName = file.getName();
                // Strips any existing suffix: e-monitor-robot-x@3 becomes e-monitor-robot-x, and a
                // name without @ is kept whole.
                int atIndex = fileName.indexOf("@");
                if (atIndex > -1) {
                    fileName = fileName.substring(0, atIndex);
                }
                scannedFiles = new File(scannedPath).listFiles();
                String name = this.getLastScannedPlugin(scannedFiles, fileName);
                if (name != null) {
                    String[] nameSplit = name.split("@");
                    // For example, if the chosen scanned name is e-monitor-robot-x@2, nameSplit[1]
                    // is 2 and the folder is renamed to e-monitor-robot-x@3.
                    fileName = fileName + "@" + (UtilString.toInt(nameSplit[1]) + 1);
                } else {
                    fileName = fileName + "@1";
                }
                logger.info("start load plugin,rename to scanned path,fileName:{},file:{}", fileName, file.getAbsoluteFile());
                UtilFile.rename(file.getAbsolutePath(), scannedPath, fileName);

                String scannedFilePath = scannedPath + "/" + fileName;
                logger.info("start load plugin, end scannedFilePath:{}", scannedFilePath);
                // Loads only when a folder now exists at the new scanned path, so a rename that
                // did not take effect is skipped without an error.
                if (new File(scannedFilePath).exists()) {
                    LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(new File(scannedFilePath));
                }
            }
        }
    }

    /**
     * Returns null when no scanned entry matches. Otherwise it returns the first entry after
     * UtilString.sortPlugin orders the matches with argument 1, and the caller increments that
     * entry's number.
     */
    private String getLastScannedPlugin(File[] scannedFiles, String fileName) {
        List<String> pluginNameList = new ArrayList<>();
        for (File scannedFile : scannedFiles) {
            String scannedFileName = scannedFile.getName();
            // Matching on the name plus @ keeps e-monitor-robot-x from claiming
            // e-monitor-robot-xy@1.
            if (scannedFileName.startsWith(fileName + "@")) {
                pluginNameList.add(scannedFileName);
            }
        }
        if (pluginNameList.isEmpty()) {
            return null;
        }
        UtilString.sortPlugin(pluginNameList, 1);
        return pluginNameList.get(0);

    }
}
