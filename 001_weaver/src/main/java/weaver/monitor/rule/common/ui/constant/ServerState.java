/*
 * Maps integer status codes from -1 to 13 to display labels covering a server's install, running
 * and warning phases. getName(int) does the reverse lookup from a code to its label.
 */
package weaver.monitor.rule.common.ui.constant;

public enum ServerState {
    STATUS_DEFAULT(-1, "正在检查状态"),
    INSTALL_WAIT(0, "待安装"),
    INSTALL_INSTALLING(1, "正在安装"),
    INSTALL_BINDDB(2, "绑定数据库"),
    INSTALL_INITDB(3, "数据库初始化"),
    INSTALL_FAIL(4, "安装失败"),
    RUNNING_STOP(5, "服务未启动，应用无法访问"),
    RUNNING_STOPPING(6, "正在关闭服务"),
    RUNNING_STARTING(7, "正在启动服务"),
    RUNNING_CHECKING(8, "服务启动成功，正在检查状态"),
    RUNNING_START(9, "正常"),
    WARNING_WARN(10, "警告"),
    WARNING_DANGER(11, "中危"),
    WARNING_DOWN(12, "宕机"),
    STATUS_LOST(13, "代理失联");

    private int status;
    private String name;

    ServerState(int status, String name) {
        this.status = status;
        this.name = name;
    }

    /**
     * Scans values() in declaration order and returns the label of the first constant whose
     * current status equals the argument, or null when none matches. For example, 9 gives
     * RUNNING_START's label and 14 gives null.
     */
    public static String getName(int stata) {
        for (ServerState serverState : ServerState.values()) {
            if (serverState.getStatus() == stata) {
                return serverState.getName();
            }
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
