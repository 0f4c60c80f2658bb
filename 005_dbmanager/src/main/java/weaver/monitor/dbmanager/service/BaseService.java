/*
 * Default DatabaseService in which every data operation reports false and the service name is
 * null, so a subclass overrides what it supports. Only initDatabase does real work: it calls
 * EmonitorBaseDbHelper.initMonitorDbData between two progress messages. isNeedInitDatabase
 * defaults to false.
 */
package weaver.monitor.dbmanager.service;

import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class BaseService implements DatabaseService{
    @Override
    public boolean exportData(String filePath) throws Exception {
        return false;
    }

    @Override
    public boolean importDataByDir(String filePath) throws Exception {
        return false;
    }

    @Override
    public boolean importDataByFile(String filePath, boolean isTruncate) throws Exception {
        return false;
    }

    @Override
    public boolean testConnection() throws Exception {
        return false;
    }

    @Override
    public boolean openDBConsole() throws Exception {
        return false;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    /**
     * Exceptions from the helper propagate, so the completion message prints only when
     * initialisation succeeds.
     */
    @Override
    public void initDatabase() throws Exception {
        ConsoleOutput.println(AnsiUtil.info("开始初始化数据库..."));
        EmonitorBaseDbHelper.initMonitorDbData();
        ConsoleOutput.println(AnsiUtil.info("数据库初始化完成"));
    }

    @Override
    public boolean isNeedInitDatabase(){
        return false;
    }
}
