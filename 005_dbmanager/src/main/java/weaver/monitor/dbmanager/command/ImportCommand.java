/*
 * Imports data into the platform database from a backup directory or from a single file. For H2 it
 * first has the platform stopped. If the service reports the database needs initialising, it
 * initialises it after confirmation. The user then picks a subdirectory of the backup path, newest
 * first, or types a path. A directory goes through `importDataByDir` and can be followed by a
 * platform start. A file goes through `importDataByFile`, with an optional table clear.
 */
package weaver.monitor.dbmanager.command;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class ImportCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);


    @Override
    public void execute() throws Exception {
        // Only the H2 setup requires stopping the platform. For other databases, import proceeds
        // without checking the process.
        if (config.isUseH2()) {
            ConsoleOutput.println(AnsiUtil.info("正在检查运维平台进程是否停止..."));
            if (EmonitorRuntimeHelper.isRunning()) {
                if (!InputUtil.getBoolInput(AnsiUtil.warning("导入H2数据需要先停止运维平台服务，是否现在停止？"))) {
                    ConsoleOutput.println(AnsiUtil.info("导入数据操作已取消"));
                    return;
                }
            }
            // This runs whether or not the platform was running, once the user has not cancelled.
            EmonitorRuntimeHelper.stopEmonitor();
        }
        // The prompt differs by backend: for H2 a missing database file triggers it, otherwise
        // missing key tables do. Declining cancels the whole import.
        if (service.isNeedInitDatabase()) {
            if (config.isUseH2()) {
                if (!InputUtil.getBoolInput("检测到运维平台数据库文件" + Config.getInstance().getEmonitorDbPath() + "不存在，是否需要初始化数据库？")) {
                    ConsoleOutput.println(AnsiUtil.info("导入数据操作已取消"));
                    return;
                }
            } else {
                if (!InputUtil.getBoolInput("检测到运维平台数据库中关键表不存在，是否需要初始化数据库？")) {
                    ConsoleOutput.println(AnsiUtil.info("导入数据操作已取消"));
                    return;
                }
            }
            service.initDatabase();
        }

        String path;
        // 获取备份目录下的子目录列表
        List<File> backupDateDirs = CollectionUtil.newArrayList(new File(Config.getInstance().getEmonitorBackupPath())
                .listFiles(File::isDirectory));
        // With no subdirectories in the backup path, the user must type a path.
        if (backupDateDirs.isEmpty()) {
             path = InputUtil.getPathInput("请输入要导入的文件/文件夹路径：");
        }else {
            // The sort is descending by modification time, so entry 1 is the most recently changed
            // directory.
            backupDateDirs.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
            ConsoleOutput.println(AnsiUtil.blue("检查到可恢复的备份目录:"));
            for (int i = 0; i < backupDateDirs.size(); i++) {
                File bakDir = backupDateDirs.get(i);
                ConsoleOutput.printf("%d. %s - %s  - 创建时间:%s%n", i + 1, bakDir.getName(),bakDir.getAbsolutePath(),DateUtil.formatDateTime(new Date(bakDir.lastModified())));
            }
            ConsoleOutput.println("0. 其他目录");
            // The valid range is 0 to size. 0 means a typed path, and choice n maps to index n-1;
            // for example, choice 2 selects the second-newest directory.
            int choice = InputUtil.getIntInput("请选择要导入的备份目录: ",0,backupDateDirs.size());
            if (choice == 0) {
                path = InputUtil.getPathInput("请输入要导入的文件/文件夹路径：");
            } else {
                path = backupDateDirs.get(choice - 1).getAbsolutePath();
            }
        }

        File file = new File(path);
        // Only directory imports end with the restart prompt and the admin/admin login hint. A
        // file import returns without either.
        if (file.isDirectory()) {
            service.importDataByDir(file.getAbsolutePath());
            if (InputUtil.getBoolInput("数据导入完成,是否需要启动运维平台服务？")) {
                // Connections opened during the import are closed before the platform is started.
                DBUtil.closeConnections();
                if (EmonitorRuntimeHelper.startEmonitor()) {
                    ConsoleOutput.println(AnsiUtil.success("运维平台已启动，请使用admin/admin登录，登录后在右上角可重新设置密码"));
                }
            } else {
                ConsoleOutput.println(AnsiUtil.success("请启动运维平台服务使用admin/admin登录，登录后在右上角可重新设置密码"));
            }

            return;
        }
        // The clear-tables question is asked before the import call. Answering yes empties the
        // tables before loading the file.
        service.importDataByFile(file.getAbsolutePath(), InputUtil.getBoolInput("是否需要清空表后导入？"));

    }

    @Override
    public String getName() {
        return "导入数据";
    }

    @Override
    public String getDescription() {
        return "从文件导入数据库数据";
    }


}
