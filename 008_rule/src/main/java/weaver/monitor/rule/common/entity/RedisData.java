/*
 * Row of table redis_data holding name, qps, times, client count and memory figures, all as
 * Strings.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("redis_data")
@Data
@NoArgsConstructor
public class RedisData {
    /**
     * Maps to column redisname instead of a column name derived from the field name.
     */
    @TableField("redisname")
    private String redisName;

    private String redisQps;

    private String times;

    /**
     * Maps to column clientnum instead of a column name derived from the field name.
     */
    @TableField("clientnum")
    private String clientNum;

    /**
     * Not a column: MyBatis-Plus neither reads nor writes this field, so it stays null unless code
     * sets it.
     */
    @TableField(exist = false)
    private String redisUserMen;

    private String redisMaxMem;
}
