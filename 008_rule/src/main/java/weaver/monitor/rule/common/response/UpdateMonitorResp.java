/*
 * Lombok serializable bean with builder and both constructors, holding the fileName, message and
 * status fields of one download result.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下载代理升级包的结果：status 1 成功，0 失败（message 为原因）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpdateMonitorResp implements Serializable {
    private String fileName;
    private String message;
    private Integer status;
}
