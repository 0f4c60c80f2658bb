/*
 * Carries one update about generating a log file: a message, a download address, a file path,
 * progress and an Integer completion flag. Lombok adds accessors, a builder and both constructors.
 */
package weaver.monitor.rule.common.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogWebSocketDTO implements Serializable {
    /**
     * 消息
     */
    private String msg;
    /**
     * 下载地址
     */
    private String downurl;
    /**
     * 文件地址
     */
    private String filePath;
    /**
     * 进度
     */
    private Double progress;
    /**
     * 是否生成完成
     */
    private Integer finish;
}
