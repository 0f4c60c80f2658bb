/*
 * Restores the database from the newest backup directory whose name parses as a date. After
 * confirmation, for H2 it stops a running platform and moves the current database file aside. It
 * then initialises a fresh database, imports the backup directory, closes connections and starts
 * the platform without asking.
 */
package weaver.monitor.dbmanager.command;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.List;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.DateValidator;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class RestoreCommand implements Command {

    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {

        // 获取符合格式要求的日期文件夹列表
        List<File> backupDateDirs = CollectionUtil.newArrayList(new File(Config.getInstance().getEmonitorBackupPath())
                .listFiles(file -> file.isDirectory() && DateValidator.isValidDate(file.getName())));
        // Subdirectories whose names do not pass `DateValidator` are ignored. If none remain,
        // nothing is changed.
        if (backupDateDirs.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.error("没有备份文件可恢复"));
            return;
        }
        // 找到日期最新的一个
        backupDateDirs.sort((o1, o2) -> DateUtil.parse(o2.getName()).compareTo(DateUtil.parse(o1.getName())));
        File latestBackupDir = backupDateDirs.get(0);
        // This confirmation comes before any stop, move or initialisation, so declining leaves
        // everything untouched.
        if (!InputUtil.getBoolInput("找到最新的备份日期为" + latestBackupDir.getName() + "，是否确认恢复？")) {
            ConsoleOutput.println(AnsiUtil.error("恢复操作已取消"));
            return;
        }

        // The process check and file move apply only to H2.
        if (Config.getInstance().isUseH2()){
            ConsoleOutput.println(AnsiUtil.info("正在检查运维平台进程是否停止..."));
            if (EmonitorRuntimeHelper.isRunning()){
                if (!InputUtil.getBoolInput(AnsiUtil.warning("恢复数据库需要先停止运维平台服务，是否现在停止？"))){
                    ConsoleOutput.println(AnsiUtil.info("恢复数据库操作已取消"));
                    return;
                }
                // Here the stop is requested only when the platform is running and the user
                // agreed.
                EmonitorRuntimeHelper.stopEmonitor();
            }

            File dbFile = new File(Config.getInstance().getEmonitorDbPath());
            // The old file is renamed with `.bak` and a `yyyyMMddHHmmss` timestamp, overwriting
            // any same-named target. It is kept rather than deleted, and `initDatabase` then
            // starts without it.
            if (dbFile.exists()){
                FileUtil.move(dbFile, new File(Config.getInstance().getEmonitorDbPath() + ".bak" +
                        DateUtil.formatDateTime(DateUtil.date()).replace(":", "").replace("-", "").replace(" ", "")),true);
            }


        }

        // 初始化数据库
        service.initDatabase();

        // For a non-H2 database, `initDatabase` above ran against the existing database, with no
        // copy taken first.
        ConsoleOutput.println(AnsiUtil.info("开始恢复数据库..."));
        service.importDataByDir(latestBackupDir.getAbsolutePath());
        ConsoleOutput.println(AnsiUtil.info("数据库恢复完成,正在重新启动运维平台服务,请稍等..."));
        // 关闭数据库连接后启动运维平台
        DBUtil.closeConnections();
        // A success message is printed only when `startEmonitor` returns true. Nothing is printed
        // on false.
        if (EmonitorRuntimeHelper.startEmonitor()) {
            ConsoleOutput.println(AnsiUtil.success("运维平台已启动，请使用admin/admin登录，登录后在右上角可重新设置密码"));
        }
    }

    @Override
    public String getName() {
        return "恢复数据库";
    }

    @Override
    public String getDescription() {
        return "从备份文件恢复数据库";
    }
}
