/*
 * Menu command that opens an interactive SQL console on the configured database. The service is
 * built from the shared `Config` instance when the command object is created.
 */
package weaver.monitor.dbmanager.command;

import weaver.monitor.dbmanager.core.Command;
import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.service.ServiceFactory;

public class DBConsoleCommand implements Command {
    private Config config = Config.getInstance();
    private DatabaseService service = ServiceFactory.createService(config);

    @Override
    public void execute() throws Exception {
        service.openDBConsole();
    }

    @Override
    public String getName() {
        return "数据库控制台";
    }

    @Override
    public String getDescription() {
        return "用于执行Sql的命令行控制台";
    }


}
