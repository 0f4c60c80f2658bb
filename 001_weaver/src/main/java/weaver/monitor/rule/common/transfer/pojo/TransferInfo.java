/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these fields. The boolean
 * success gets an isSuccess() getter rather than getSuccess().
 */
package weaver.monitor.rule.common.transfer.pojo;

import lombok.Data;

@Data
public class TransferInfo {

    private String ip;              // IP地址
    private boolean success;        // 是否成功
    private String name;            // 名称
    private String reason;          //  失败原因
    private String E10InstallPath;  // E10安装路径
    private String serverPackageInstallPath;     // 服务器压缩包安装路径
    private String serverPathInEmonitor;      // emonitor服务器路径。
}
