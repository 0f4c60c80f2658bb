/*
 * Gathers per-table results of a check: a count for each table read, a text result for each table
 * that failed, and an overall flag. Callers fill it entry by entry with the put methods or replace
 * whole maps with the setters.
 */
package weaver.monitor.rule.common.ui.vo.fusion;

import java.util.HashMap;
import java.util.Map;

public class FusionPerCheckResultVO {


    private Map<String, Long> tableCount = new HashMap<>();

    /**
     * Starts true, and only setSuccess changes it, so a failure put into the map does not clear
     * it.
     */
    private boolean success = true;

    private Map<String, String> tableCountFailedResult = new HashMap<>();

    public Map<String, Long> getTableCount() {
        return tableCount;
    }

    public void setTableCount(Map<String, Long> tableCount) {
        this.tableCount = tableCount;
    }

    /**
     * Writes into the current map, including one given to setTableCount. A repeated table name
     * replaces the earlier count.
     */
    public void putTableCount(String tableName, Long count) {
        this.tableCount.put(tableName, count);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getTableCountFailedResult() {
        return tableCountFailedResult;
    }

    public void setTableCountFailedResult(Map<String, String> tableCountFailedResult) {
        this.tableCountFailedResult = tableCountFailedResult;
    }

    public void putTableCountFailedResult(String tableName, String result) {
        this.tableCountFailedResult.put(tableName, result);
    }
}
