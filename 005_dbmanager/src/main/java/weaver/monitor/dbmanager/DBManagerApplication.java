/*
 * Entry point of the database backup and restore tool, with two modes. With no arguments it skips
 * picocli and shows the numbered menu. With arguments, picocli parses the first one into
 * `operation` and calls `run()`, which runs that one command directly. Both paths go through
 * `startInteractiveMode`, so the banner, work-path check, security check and platform info always
 * come before any command.
 */
package weaver.monitor.dbmanager;

import picocli.CommandLine;

import weaver.monitor.dbmanager.command.DBConsoleCommand;
import weaver.monitor.dbmanager.command.ExportDataCommand;
import weaver.monitor.dbmanager.command.ImportCommand;
import weaver.monitor.dbmanager.command.RestoreCommand;
import weaver.monitor.dbmanager.core.Banner;
import weaver.monitor.dbmanager.core.EmonitorInfo;
import weaver.monitor.dbmanager.core.Menu;
import weaver.monitor.dbmanager.core.ParameterExceptionHandler;
import weaver.monitor.dbmanager.core.Security;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper;
import weaver.monitor.dbmanager.util.log.AdvancedConditionalOutput;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

@CommandLine.Command(name = "dbmanager", version = "Database Manager 1.0", mixinStandardHelpOptions = true, description = "数据库备份恢复工具")
public class DBManagerApplication implements Runnable {
    /**
     * Filled only when picocli parses the arguments. On the no-argument path it stays null, and
     * that null is what selects the menu.
     */
    @CommandLine.Parameters(index = "0", description = "操作类型")
    private String operation;

    public static void main(String[] args) {
        // Output is initialised before anything is printed, including picocli's own error
        // messages.
        AdvancedConditionalOutput.initialize();
        if (args.length == 0) {
            // Calling this directly bypasses picocli, so `operation` is never set.
            new DBManagerApplication().startInteractiveMode();
        } else {
            // Parameter errors go to the custom handler. The exit code returned by `execute` is
            // not used.
            new CommandLine(new DBManagerApplication())
                    .setParameterExceptionHandler(new ParameterExceptionHandler())
                    .execute(args);
        }
    }

    private void startInteractiveMode() {
        Banner.print();
        EmonitorRuntimeHelper.verifyWorkPath();
        Security.verify();
        EmonitorInfo.printEmonitorInfo();

        if (operation != null) {
            try {
                // Lower-casing lets `RESTORE` or `Export` match. The database console has no case
                // here, so it is reachable only through the menu.
                switch (operation.toLowerCase()) {
                    case "restore" -> new RestoreCommand().execute();
                    case "export" -> new ExportDataCommand().execute();
                    case "import" -> new ImportCommand().execute();
                    default -> ConsoleOutput.println(AnsiUtil.error("未知操作类型: " + operation));
                }
            } catch (Exception e) {
                // `run()` cannot throw checked exceptions, so a failing command is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        } else {
            initializeMenu().show();
        }
    }

    /**
     * The keys 1 to 4 are the numbers the user types.
     */
    private Menu initializeMenu() {
        Menu menu = new Menu();
        menu.registerCommand(1, new RestoreCommand());
        menu.registerCommand(2, new ExportDataCommand());
        menu.registerCommand(3, new ImportCommand());
        menu.registerCommand(4, new DBConsoleCommand());
        return menu;
    }

    @Override
    public void run() {
        startInteractiveMode();
    }
}
