package weaver.monitor.rule.common.container;

import java.io.Serializable;

import lombok.Data;

/**
 * 本机 docker 镜像
 */
@Data
public class ImageInfo implements Serializable {
    /**
     * 12 位短 ID
     */
    private String id;
    /**
     * 第一个 repo:tag，无则为 none
     */
    private String repoTag;
    /**
     * 大小，如 512MB
     */
    private String size;
    /**
     * 创建时间（秒）
     */
    private Long created;
}
