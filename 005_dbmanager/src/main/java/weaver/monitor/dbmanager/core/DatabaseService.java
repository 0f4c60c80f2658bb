package weaver.monitor.dbmanager.core;

/**
 * 数据库服务接口，定义了所有数据库相关服务的基本行为
 */
public interface DatabaseService {
    /**
     * 导出数据库数据
     *
     * @param tableNames 表名
     * @return 导出是否成功
     * @throws Exception 执行过程中的异常
     */
    boolean exportData(String tableNames) throws Exception;
    
    /**
     * 根据目录导入数据库数据
     *
     * @param dirPath 目录路径
     * @return 导入是否成功
     * @throws Exception 执行过程中的异常
     */
    boolean importDataByDir(String dirPath) throws Exception;

    /**
     * 根据文件导入数据库数据
     *
     * @param filePath 文件路径
     * @param modifyDb 是否修改数据库
     * @return 导入是否成功
     * @throws Exception 执行过程中的异常
     */
    boolean importDataByFile(String filePath, boolean modifyDb) throws Exception;

    /**
     * 测试数据库连接
     *
     * @return 连接是否成功
     * @throws Exception 执行过程中的异常
     */
    boolean testConnection() throws Exception;

    /**
     * 打开SQL命令行
     *
     * @return 打开是否成功
     * @throws Exception 执行过程中的异常
     */
    boolean openDBConsole() throws Exception;
    
    /**
     * 获取服务名称
     *
     * @return 服务名称
     */
    String getServiceName();

    /**
     * 初始化数据库
     *
     * @throws Exception 执行过程中的异常
     */
    void initDatabase() throws Exception;
    
    /**
     * 检查数据库是否需要初始化
     *
     * @return 是否需要初始化
     */
    boolean isNeedInitDatabase();

}
