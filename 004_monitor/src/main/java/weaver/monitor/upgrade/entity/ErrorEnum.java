/*
 * Pairs a user-facing error message with a numeric state; only the message has a getter.
 */
package weaver.monitor.upgrade.entity;

public enum ErrorEnum {

    CONNECT_DB_ERROR("无法连接数据库,请检查数据库是否能正常使用。", 0 );

    ErrorEnum(String info, int state) {
        this.state = state;
        this.info = info;
    }

    private int state;

    private String info;

    public String getInfo() {
        return info;
    }
}
