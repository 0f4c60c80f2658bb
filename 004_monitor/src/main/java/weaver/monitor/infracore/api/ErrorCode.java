/*
 * Contract pairing an integer status code with a descriptive message.
 */
package weaver.monitor.infracore.api;

public interface ErrorCode {

    /**
     * 获取状态码
     */
    public int getCode();

    /**
     * 获取描述信息
     */
    public String getMsg();

}
