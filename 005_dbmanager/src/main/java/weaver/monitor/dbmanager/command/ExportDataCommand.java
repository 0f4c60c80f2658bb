/*
 * Exports all database data into a new timestamped directory under the backup path. It first makes
 * sure the platform is stopped, asking before it stops a running instance. It exports only if a
 * connection test succeeds.
 */
package weaver.monitor.dbmanager.command;

import cn.hutool.core.date.DateUtil;

import java.io.File;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class ExportDataCommand implements Command {

    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);
    @Override
    public void execute() throws Exception {
        ConsoleOutput.println(AnsiUtil.info("正在检查运维平台进程是否停止..."));
        // If the user declines to stop a running platform, the command returns before any files or
        // data are touched.
        if (EmonitorRuntimeHelper.isRunning() ) {
            if (!InputUtil.getBoolInput(AnsiUtil.warning("导出数据需要先停止运维平台服务，是否停止？"))) {
                ConsoleOutput.println(AnsiUtil.info("导出数据操作已取消"));
                return;
            }
        }
        // This is reached when the platform was not running or the user agreed, so the stop is
        // requested in both cases.
        EmonitorRuntimeHelper.stopEmonitor();
        // The separators are stripped from `DateUtil.now()` (`yyyy-MM-dd HH:mm:ss`), which gives a
        // name like `export` followed by `yyyyMMddHHmmss`.
        File exportPath = new File(config.getEmonitorBackupPath(),"export" + DateUtil.now().replace(":", "").replace(" ", "").replace("-", ""));
        if (!exportPath.exists()) {
            exportPath.mkdirs();
        }
        // The directory is created before the test, so it stays, empty, when the connection fails.
        if (service.testConnection()) {
            service.exportData(exportPath.getAbsolutePath());
        } else {
            ConsoleOutput.println(AnsiUtil.error("数据库连接失败，导出数据失败"));
        }
    }

    @Override
    public String getName() {
        return "导出数据";
    }

    @Override
    public String getDescription() {
        return "将数据库数据导出到文件";
    }
}
