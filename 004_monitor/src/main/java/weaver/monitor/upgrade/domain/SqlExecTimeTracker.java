/*
 * Buffers SQL statements slower than a configurable threshold during an upgrade task and writes
 * the slowest ones as pretty-printed JSON to a per-task log file. Each statement goes through
 * trackSqlExecution. Once the buffer passes MAX_RECORD_COUNT entries it is cut to the top
 * SLOW_SQL_TOP_COUNT and flushed, and writeToFile flushes whatever remains when called directly.
 * The threshold and limits are static, so they are shared by all instances.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * 记录执行用时较长的SQL到日志文件中
 */
public class SqlExecTimeTracker {
  private static Logger logger = LogManager.getLogger(SqlExecTimeTracker.class);
  // SQL执行时间阈值，超过该值记录日志，单位毫秒
  private static int SLOW_SQL_TIME_THRESHOLD_MS = 1000;
  // 阈值定时输出top100记录
  private static int MAX_RECORD_COUNT = 1000;
  // 总共最多100条数据
  private static int SLOW_SQL_TOP_COUNT = 100;
  // 任务编号
  private String taskId;
  // 日志文件路径
  private String logFilePath;

  public SqlExecTimeTracker(String taskId) {
    this.taskId = taskId;
    // Because the file name holds only the date and task ID, trackers for one task on one day
    // share this file, and each flush overwrites it.
    this.logFilePath = GCONSTUClient.sysupgradeLogRootPath
        + "sql_exec_time_tracker_" + TimeUtil.getCurrentDateString() + "_" + taskId + ".log";
    // 阈值
    try {
      // If the setting cannot be parsed, the exception is logged and the previous static value
      // stays in effect. A statement is recorded only when execTime is strictly above the
      // threshold: with 1000, a 1000 ms statement is skipped and a 1001 ms one is kept.
      SLOW_SQL_TIME_THRESHOLD_MS = Integer.parseInt(UpSettingEnum.SLOW_SQL_TIME_THRESHOLD_MS.getPropVal("1000"));
    } catch (Exception e) {
      logger.info("获取配置项SLOW_SQL_TIME_THRESHOLD_MS失败，使用默认值1000毫秒", e);
    }
    // Keeps subList(0, SLOW_SQL_TOP_COUNT) within the list bounds.
    if (MAX_RECORD_COUNT < SLOW_SQL_TOP_COUNT) {
      SLOW_SQL_TOP_COUNT = MAX_RECORD_COUNT;
    }
  }

  /**
   * Lombok supplies getExecTime for the comparator and the getters that fastjson serializes.
   */
  @Data
  @AllArgsConstructor
  @ToString
  @EqualsAndHashCode
  private static class SqlRecord{
    // 执行时间，单位毫秒
    long execTime;
    // sql文件名
    String sqlFileName;
    // sql文件路径
    String sqlFilePath;
    // sql执行语句
    String sqlContent;
  }

  private List<SqlRecord> slowSqlRecord = new ArrayList<>();

  public void trackSqlExecution(long execTime, String sqlFileName, String sqlFilePath, String sqlContent) {
    try {
      if (execTime > SLOW_SQL_TIME_THRESHOLD_MS) {
        slowSqlRecord.add(new SqlRecord(execTime, sqlFileName, sqlFilePath, sqlContent));
      }
      // 超过1000条数据，就按时间排序、筛选出top100条记录，重新赋值给这个区域，并写入到文件
      if (slowSqlRecord.size() > MAX_RECORD_COUNT) {
        // Example: the 1001st kept record sorts the list by execTime in descending order, keeps
        // the 100 slowest and writes them out, so the next cut needs 901 more slow statements.
        Collections.sort(slowSqlRecord, Comparator.comparingLong(SqlRecord::getExecTime).reversed());
        // 筛选出top SLOW_SQL_TOP_COUNT 条记录
        slowSqlRecord = new ArrayList<>(slowSqlRecord.subList(0, SLOW_SQL_TOP_COUNT));
        // 写入文件
        writeToFile();
      }
    } catch (Exception e) {
      // Errors are only printed; nothing propagates to the caller.
      e.printStackTrace();
    }
  }

  /**
   * 筛选出top 100条记录
   */
  private List<SqlRecord> getTopSlowSqlRecord() {
    // 超过 100 条数据，按耗时倒序排序
    if (slowSqlRecord.size() > SLOW_SQL_TOP_COUNT) {
      // Reassigns the field, so this call also shrinks the tracker's own buffer. With 100 or fewer
      // entries the list is returned as it stands, without sorting.
      Collections.sort(slowSqlRecord, Comparator.comparingLong(SqlRecord::getExecTime).reversed());
      // 筛选出top 100条记录
      slowSqlRecord = new ArrayList<>(slowSqlRecord.subList(0, SLOW_SQL_TOP_COUNT));
    }
    return slowSqlRecord;
  }

  /**
   * 写入日志文件,筛选前100条数据，并写入到文件
   */
  public void writeToFile() {
    List<SqlRecord> slowSqlRecord = getTopSlowSqlRecord();
    // An empty buffer leaves any earlier file untouched.
    if (slowSqlRecord.size() == 0) {
      return;
    }
    try {
      File file = new File(logFilePath);
      String resultString = JSON.toJSONString(slowSqlRecord, true);

      // The header is written without the append flag and the JSON with it set to true, so the
      // file holds only the latest snapshot.
      FileUtils.write(file, "任务【"+ taskId +"】SQL执行时间超过" + SLOW_SQL_TIME_THRESHOLD_MS + "毫秒的top" + SLOW_SQL_TOP_COUNT +"记录如下：\n", "UTF-8"); // 覆盖原来的内容
      FileUtils.write(file, resultString, "UTF-8", true); // 追加到文件
    } catch (IOException e) {
      logger.error("写入慢sql记录文件失败" + e);
      e.printStackTrace();
    }
  }

  /**
   * Feeds 2000 random times from 0 to 2999 ms into a fresh tracker with the same task ID, then
   * flushes it and prints its records.
   */
  public void test(){
    SqlExecTimeTracker tracker = new SqlExecTimeTracker(this.taskId);
    Random random = new Random();
    for (int i = 0; i < 2000; i++) {
      long execTime = random.nextInt(3000);
      String sqlFileName = "test" + (i + 1) + ".sql";
      String sqlFilePath = "/path/to/test" + (i + 1) + ".sql";
      String sqlContent = "SELECT * FROM table" + (i + 1);
      tracker.trackSqlExecution(execTime, sqlFileName, sqlFilePath, sqlContent);
    }

    System.out.println("慢SQL记录写入文件" + tracker.logFilePath);
    tracker.writeToFile();
    int count = 0;
    for (SqlRecord sqlRecord : tracker.getTopSlowSqlRecord()) {
      count++;
      System.out.println("第" + count + "条慢SQL记录:" + sqlRecord.toString());
    }

  }

}
