/*
 * Plain mutable bean grouping a database name, server ID, SQL file name, target name, SQL type, an
 * int status and a creation time string, with no logic or validation of its own.
 */
package weaver.monitor.upgrade.domain;

public class SqlExecuteCache {
  private String dbname;
  private String serverId;
  private String sqlFileName;
  private String targetName;
  private String sqlType;
  /**
   * A primitive int, so it reads 0 until set; its codes are chosen by callers.
   */
  private int cacheStatus ;
  /**
   * Kept as text, so no date format is enforced here.
   */
  private String createTime;

  public String getDbname() {
    return dbname;
  }

  public void setDbname(String dbname) {
    this.dbname = dbname;
  }

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public String getSqlFileName() {
    return sqlFileName;
  }

  public void setSqlFileName(String sqlFileName) {
    this.sqlFileName = sqlFileName;
  }

  public String getTargetName() {
    return targetName;
  }

  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  public int getCacheStatus() {
    return cacheStatus;
  }

  public void setCacheStatus(int cacheStatus) {
    this.cacheStatus = cacheStatus;
  }

  public String getCreateTime() {
    return createTime;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public String getSqlType() {
    return sqlType;
  }

  public void setSqlType(String sqlType) {
    this.sqlType = sqlType;
  }
}
