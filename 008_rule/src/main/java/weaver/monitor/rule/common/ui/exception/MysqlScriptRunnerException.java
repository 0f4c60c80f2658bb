/*
 * Checked exception for a failed SQL script run, keeping the row number and statement text next to
 * the underlying cause.
 */
package weaver.monitor.rule.common.ui.exception;

public class MysqlScriptRunnerException extends Exception {

    private int rowNum;
    private String sql;

    /**
     * The cause goes to the superclass, so getCause() and the stack trace show the original error,
     * while rowNum and sql locate the failing statement.
     */
    public MysqlScriptRunnerException(int rowNum, String sql, Throwable t) {
        super(t);
        this.rowNum = rowNum;
        this.sql = sql;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
