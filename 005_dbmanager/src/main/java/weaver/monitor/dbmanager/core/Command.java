package weaver.monitor.dbmanager.core;

/**
 * 命令接口，定义了所有命令的基本行为
 */
public interface Command {
    /**
     * 执行命令
     *
     * @throws Exception 执行过程中的异常
     */
    void execute() throws Exception;

    /**
     * 获取命令名称
     *
     * @return 命令名称
     */
    String getName();
    
    /**
     * 获取命令描述
     *
     * @return 命令描述
     */
    String getDescription();
}
