package weaver.monitor.rule.common.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 临时维护 入参
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class TemporaryReq implements Serializable {

    /**
     * 服务器名称
     */
    private String serverName;

    /**
     * 安装路径
     */
    private String installPath;

    /**
     * ip
     */
    private String ip;

    /**
     * 是否是主节点
     */
    private Boolean isMasterNode;

    /**
     * 访问地址
     */
    private String targetPage;

    /**
     *  端口号
     */
    private Integer port;

    /**
     * 是否置为维护中
     */
    private Integer up;

    /**
     * 接口来源
     */
    private String source;

}
