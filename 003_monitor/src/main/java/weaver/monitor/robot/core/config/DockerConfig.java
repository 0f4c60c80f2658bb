/*
 * At Spring startup, init sets UTF-8 system properties, turns on fastjson safe mode and, unless
 * PlatformConfigHelper.isXC() is true, adds two @reboot entries to /etc/crontab: one runs
 * cmd/restartStatus.sh under the app path, the other starts startup.sh under the resin home. A
 * systemSetting.properties file in the app conf directory holds two flags, restart=1 and
 * correctCrontabDuplicates=1, so that the append and a later dedup pass over /etc/crontab each run
 * once across restarts. createRestartStatussh runs before the append so that the script the entry
 * points at exists and is executable.
 */
package weaver.monitor.robot.core.config;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.parser.ParserConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * docker 中的配置类
 */
@Configuration
public class DockerConfig {
    /**
     * Called once by Spring after the bean is built; every failure inside is caught or printed, so
     * startup continues.
     */
    @PostConstruct
    public void init() {
        System.out.println("开始初始化配置");
        System.setProperty("sun.jnu.encoding","UTF-8");
        System.setProperty("file.encoding","UTF-8");
        // 开启 fastjson 安全模式，异常忽略
        try {
            // Wrapped so that a fastjson failure cannot stop the rest of init.
            ParserConfig.getGlobalInstance().setSafeMode(true);
        }catch (Exception e){

        }

        // When isXC() is true, the script, the crontab entries and the dedup pass are all skipped.
        if(!PlatformConfigHelper.isXC()){
            try {
                File containerFile = new File(RuntimeUtil.getAppConfPath(), "systemSetting.properties");
                //首先，确保文件restartStatus.sh文件存在，包括目录及对应的权限
                createRestartStatussh();

                String restart = null;
                // An existing file means an earlier start: check its restart flag. A missing file
                // means the first start: create it with restart=1, then append.
                if (containerFile.exists()) {
                    //配置文件已存在，根据 restart 参数判断是否已写入 crontab
                    restart = PropUtil.getProperties(containerFile.getAbsolutePath(), "restart");
                    // A missing key gives null, which is not "1", so the entries are appended.
                    if (!"1".equals(restart)) {
                        File file = new File("/etc/crontab");
                        // Appends three lines: the two @reboot entries and a line holding one
                        // space. The flag is set only after the append, so if the append throws,
                        // the next start tries again.
                        FileUtil.appendLines(Arrays.asList("@reboot root " + " " + RuntimeUtil.getAppPath() + "/cmd/restartStatus.sh","@reboot root nohup "+MonitroConfig.init().resinHome+"/bin/startup.sh &"," "), file.getPath(), StandardCharsets.UTF_8);
                        PropUtil.setProperties(containerFile.getAbsolutePath(), "restart", "1");
                    }
                } else {
                    //第一次启动，配置文件不存在，先创建配置文件
                    FileWriter fw = null;
                    try {
                        // Creates the properties file and writes restart=1 before the crontab
                        // append, so if the append below fails it is not retried on later starts.
                        fw = new FileWriter(containerFile.getAbsolutePath());

                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write("restart=1");
                        bw.flush();
                        bw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File file = new File("/etc/crontab");
                    FileUtil.appendLines(Arrays.asList("@reboot root " + " " + RuntimeUtil.getAppPath() + "/cmd/restartStatus.sh","@reboot root nohup "+MonitroConfig.init().resinHome+"/bin/startup.sh &"," "), file.getPath(), StandardCharsets.UTF_8);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Rebuilt here because the earlier variable lives only inside the try; this part runs
            // even if that block failed.
            File containerFile = new File(RuntimeUtil.getAppConfPath(), "systemSetting.properties");
            String correctCrontabDuplicates = PropUtil.getProperties(containerFile.getAbsolutePath(), "correctCrontabDuplicates");
            // A missing key also differs from "1", so the dedup pass runs once and is then marked
            // done.
            if (!"1".equals(correctCrontabDuplicates)) {
                correctCrontabDuplicates();
                //矫正完毕之后，第二次就不需要再执行了
                PropUtil.setProperties(containerFile.getAbsolutePath(), "correctCrontabDuplicates", "1");
            }
        }

    }

    /**
     * 矫正/etc/crontab中的重复重启命令
     * 删除重复的 restartStatus.sh 和 startup.sh 记录，但不校验文件存在性
     */
    private void correctCrontabDuplicates() {
        try {
            File crontabFile = new File("/etc/crontab");

            if (!crontabFile.exists()) {
                System.out.println("crontab文件不存在，跳过矫正");
                return;
            }

            // 读取整个crontab文件内容
            List<String> lines = FileUtil.readLines(crontabFile, StandardCharsets.UTF_8);
            // The sets only mark whether a line of each kind has been kept; because isEmpty is
            // checked, every later match is dropped even if its text differs from the first.
            Set<String> seenRestartLines = new HashSet<>();
            Set<String> seenStartupLines = new HashSet<>();
            List<String> correctedLines = new ArrayList<>();
            int originalRestartCount = 0;
            int originalStartupCount = 0;
            for (String line : lines) {
                String trimmedLine = line.trim();
                // 检查是否是restartStatus.sh行
                if (trimmedLine.contains("restartStatus.sh")) {
                    originalRestartCount++;
                    // 只保留第一次出现的restartStatus.sh记录
                    if (seenRestartLines.isEmpty()) {
                        correctedLines.add(line);
                        seenRestartLines.add(trimmedLine);
                        System.out.println("保留 restartStatus.sh 记录: " + line);
                    } else {
                        System.out.println("跳过重seenRestartLines = {HashSet@8976}  size = 1复的 restartStatus.sh 记录: " + line);
                    }
                }
                // 检查是否是startup.sh行
                else if (trimmedLine.contains("startup.sh")) {
                    originalStartupCount++;
                    // 只保留第一次出现的startup.sh记录
                    if (seenStartupLines.isEmpty()) {
                        correctedLines.add(line);
                        seenStartupLines.add(trimmedLine);
                        System.out.println("保留 startup.sh 记录: " + line);
                    } else {
                        System.out.println("跳过重复的 startup.sh 记录: " + line);
                    }
                }
                // 其他行直接保留
                else {
                    correctedLines.add(line);
                }
            }

            // 统计矫正后记录数
            int correctedRestartCount = 0;
            int correctedStartupCount = 0;
            // Recounts what survived; trimming does not affect contains, so these counts match the
            // kept lines above.
            for (String line : correctedLines) {
                if (line.contains("restartStatus.sh")) {
                    correctedRestartCount++;
                } else if (line.contains("startup.sh")) {
                    correctedStartupCount++;
                }
            }

            // 记录统计信息
            System.out.println("原文件中 restartStatus.sh 记录数: " + originalRestartCount);
            System.out.println("原文件中 startup.sh 记录数: " + originalStartupCount);
            System.out.println("矫正后 restartStatus.sh 记录数: " + correctedRestartCount);
            System.out.println("矫正后 startup.sh 记录数: " + correctedStartupCount);

            // 如果有重复记录被删除，写回crontab文件
            if (originalRestartCount > correctedRestartCount || originalStartupCount > correctedStartupCount) {
                System.out.println("发现重复记录，正在更新crontab...");
                // Overwrites the whole crontab with the kept lines, other lines in their original
                // order.
                FileUtil.writeLines(correctedLines, crontabFile, StandardCharsets.UTF_8);
                System.out.println("crontab已更新");
            } else {
                System.out.println("未发现重复记录，无需更新");
            }

        } catch (Exception e) {
            System.err.println("矫正crontab过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes a one-line script if none exists, then sets mode 755 on every call, even when the
     * file was already there.
     */
    private void createRestartStatussh(){
        String filePath = RuntimeUtil.getAppPath() + File.separator + "cmd" + File.separator + "restartStatus.sh";

        // A directory at that path counts as missing.
        boolean fileExists = checkFileExists(filePath);
        if(!fileExists){
            ensureFolderExists(filePath);
            FileWriter fw = null;
            try {
                fw = new FileWriter(filePath);

                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("echo 1 > /tmp/start.log");
                bw.flush();
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 赋予脚本执行权限
        UtilShell.getInstance();
        // Runs whether or not the write above succeeded.
        UtilShell.doLinuxShellByJava("chmod 755 "+filePath);
    }
    // 检查文件是否存在
    public static boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        // Returns true only for a regular file that exists.
        return file.exists() && file.isFile();
    }

    // 确保文件夹存在
    public static void ensureFolderExists(String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // getParentFile is null for a bare file name; the mkdirs result is ignored.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }
}
