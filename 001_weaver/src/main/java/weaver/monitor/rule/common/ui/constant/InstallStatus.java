package weaver.monitor.rule.common.ui.constant;

/**
 * Install state of a service (server_machine.status: 0 待安装, 1 正在安装, 2 绑定数据库,
 * 3 数据库初始化, 4 服务已启动, 5 安装失败).
 */
public enum InstallStatus {
    /** 待安装 */
    WAIT(0),
    /** 正在安装 */
    INTSALL(1),
    /** 服务已启动 */
    STARTED(4),
    /** 安装失败 */
    FAIL(5);

    private final int status;

    InstallStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
