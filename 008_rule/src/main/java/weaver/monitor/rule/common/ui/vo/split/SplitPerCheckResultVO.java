/*
 * Holds the result of a pre-check over several tables: a count per table, an overall pass flag
 * that starts as true, and a failure message per table. Both maps start empty, and each put method
 * delegates to HashMap.put, so a second call for the same table name replaces the earlier value.
 * The flag is not touched by either put method; it changes only through its setter.
 */
package weaver.monitor.rule.common.ui.vo.split;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * @ClassName SplitPerCheckResultVO
 **/
@Getter
@Setter
public class SplitPerCheckResultVO {

    /**
     * 需要检查的表
     */
    private Map<String, Long> tableCount = new HashMap<>();
    /**
     * 是否检查通过
     */
    private boolean success = true;

    /**
     * 各表检查结果，k=表名，v=检查失败的结果
     */
    private Map<String, String> tableCountFailedResult = new HashMap<>();

    public void putTableCount(String tableName, Long count){
        this.tableCount.put(tableName, count);
    }

    public void putTableCountFailedResult(String tableName, String result){
        this.tableCountFailedResult.put(tableName, result);
    }
}
