/*
 * Lists the steps of the setup wizard, from start to success, each with a lowercase code string.
 */
package weaver.monitor.rule.common.constant;

public enum StepOfSetUp {

    /**
     * 开始
     */
    START("start"),
    /**
     * 选择服务器
     */
    SELECT_SERVER("select_server"),
    /**
     * 服务检查
     */
    SERVICE_CHECK("service_check"),
    /**
     * 服务和机器绑定
     */
    SERVICE_MACHINE_BIND("service_machine_bind"),
    /**
     * 环境检查
     */
    ENV_CHECK("env_check"),
    /**
     * 安装包
     */
    PACKAGE("package"),
    /**
     * 默认路径
     */
    DEFAULT_PATH("default_path"),
    /**
     * 安装路径
     */
    INSTALL_PATH("install_path"),
    /**
     * 数据库
     */
    DB_INFO("db_info"),
    /**
     * 选择数据库类型
     */
    SELECT_DB("select_db"),
    /**
     * 安装检查
     */
    INSTALL_CHECK("install_check"),
    /**
     * 后台自动安装
     */
    AUTO_INSTALL("auto_install"),
    /**
     * 默认数据库
     */
    DEFAULT_DB("default_db"),
    /**
     * 初始化数据库
     */
    INIT_DB("init_db"),
    /**
     * 安装成功
     */
    SUCCESS("success");


    /**
     * This code differs from the constant's own name(): for example, SELECT_SERVER carries
     * "select_server".
     */
    private String name;

    private StepOfSetUp(String name) {
        this.name = name;
    }

    /**
     * Returns the lowercase code, not the enum constant name.
     */
    public String getName() {
        return name;
    }


}
