/*
 * Chooses the database backend from configuration: a new H2Service when Config.isUseH2() is true,
 * otherwise a new MySQLService on each call.
 */
package weaver.monitor.dbmanager.service;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;

/**
 * 服务工厂类
 */
public class ServiceFactory {
    
    public static DatabaseService createService(Config config) {
        return config.isUseH2() ? new H2Service() : new MySQLService();
    }
}
