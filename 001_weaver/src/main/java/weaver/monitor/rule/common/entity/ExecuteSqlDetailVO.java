/*
 * Carries one SQL file run for a task on a server's database: the upgrade packages, the run type,
 * whether the package finished, the failed and skipped statement counts, earlier details, a
 * message, the file path, the run time and JSON records of operations on the file. Lombok adds
 * accessors, equals, hashCode, toString and a builder.
 */
package weaver.monitor.rule.common.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@Data
@NoArgsConstructor
public class ExecuteSqlDetailVO {
    /**
     * These fields have no access modifier, so code outside the package must use the generated
     * getters and setters.
     */
    String sqlFileName;
    String taskId;
    String serverName;
    String dbName;
    /**
     * 当前执行升级包
     */
    String upgNames;
    /**
     * 执行类型 首次or升级
     */
    String type;
    /**
     * 当前升级包是否执行完成
     */
    Boolean isAllExecute;
    /**
     * 失败语句数量
     */
    Integer errorCount;
    /**
     * 跳过语句数量
     */
    Integer skipCount;
    /**
     * 之前已经执行详细信息
     */
    String execDetail;
    /**
     * 描述信息
     */
    String message;
    /**
     * sql文件路径
     */
    String sqlFilePath;
    /**
     * 执行时间
     */
    String execTime;
    /**
     * 操作过sql文件然后记录下
     */
    List<JSONObject> operation;

    public ExecuteSqlDetailVO(String sqlFileName, String taskId, String serverName, String dbName, String upgNames, String type, Boolean isAllExecute, Integer errorCount, Integer skipCount, String execDetail, String message, String sqlFilePath, String execTime, List<JSONObject> operation) {
        this.sqlFileName = sqlFileName;
        this.taskId = taskId;
        this.serverName = serverName;
        this.dbName = dbName;
        this.upgNames = upgNames;
        this.type = type;
        this.isAllExecute = isAllExecute;
        this.errorCount = errorCount;
        this.skipCount = skipCount;
        this.execDetail = execDetail;
        this.message = message;
        this.sqlFilePath = sqlFilePath;
        this.execTime = execTime;
        this.operation = operation;
    }
}
