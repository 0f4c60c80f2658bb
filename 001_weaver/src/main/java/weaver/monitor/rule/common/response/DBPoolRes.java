package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 数据库连接池(已用、剩余)出参
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class DBPoolRes implements Serializable {

    /**
     * 连接池名
     */
    private String name;

    /**
     * 初始化连接数
     */
    private Integer InitialSize;

    /**
     * 信息采集时间
     */
    private Long INFO_TIME;

    /**
     * 数据库类型主键
     */
    private Integer ID;

    /**
     * 已用总连接数
     */
    private Integer ActiveCount;

    /**
     * 最大连接数
     */
    private Integer MaxActive;
}
