/*
 * Stores per-server file fingerprints (md5, path, change status, flags) in FILE_MONITOR_DETAIL
 * through one shared JdbcTemplate, and reads real-time change events from watch_file_change. The
 * table and its index are created when the class is loaded, if the existence check reports the
 * table missing. Rows move through status values: insertData writes them, updateRecordNotFoundById
 * and updateRecordNoChangeById change single rows, and updateDeleteFile flags or purges sets of
 * ids before resetting bakField1 for the server. compareFlag and bakField2 are server-wide flags,
 * set by updateCompareFlag and updateExceptionMd5 and read back by queryFileCompareFlag and
 * judgeException. Every method except judgeException catches database errors, logs them and
 * returns false, null or an empty result.
 */
package weaver.monitor.rule.common.ui.fileMonitor.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.fileMonitor.entity.FileMonitorDetail;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.common.ui.fileMonitor.util.WhiteListUtil;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class FileMonitorDetailMapper {
    /**
     * Resolved once, when the class is first loaded, and shared by every instance and by the
     * static block below.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Only the existence check and createSql read this name; every other statement spells the
     * table name out.
     */
    public static String tableName = "FILE_MONITOR_DETAIL";

    /**
     * Nine placeholders, bound by position in insertData in exactly this column order; id comes
     * from auto_increment and bakField2 is not set here.
     */
    private String insertSql = " insert into  FILE_MONITOR_DETAIL ( serverId,serverName,md5,status,fileName,filePath,compareFlag,checkData,bakField1) values(?,?,?,?,?,?,?,?,?) ";


    /**
     * MySQL-style DDL (auto_increment, column comments). Besides '0' and '1', the code also writes
     * status '2' and purges rows whose status is '3'.
     */
    private static String createSql = "CREATE TABLE " + tableName + "( id  int auto_increment primary key, " +
            "serverId varchar(64), " +
            "serverName varchar(256), " +
            "md5 varchar(300), " +
            "fileName VARCHAR(300) , " +
            "filePath VARCHAR(600) , " +
            "checkData datetime ," +
            "status  VARCHAR(10) comment '0对比上一次扫描无变动,1对比上一次扫描有变动', " +
            "compareFlag  VARCHAR(10) comment '0 未记录对比信息，1 已记录对比信息', " +
            "bakField1 VARCHAR(10), " +
            "bakField2 VARCHAR(10)    )";

    static {
        // Static initializers run in textual order, so jdbcTemplate and createSql are already set
        // here; moving this block above them would make them null. If createSql fails, the
        // exception escapes as ExceptionInInitializerError and the class cannot be used.
        if (!FileMonitorUtil.checkTableExists(tableName)) {
            ToolUpgradeLogger.info("开始初始化创建FILE_MONITOR_DETAIL表createSql:" + createSql);
            jdbcTemplate.execute(createSql);
            // An index failure is only logged, and the table is still reported as created; the
            // index leads with filePath and serverId, the columns queryDetailByFilePathAndServerId
            // filters on.
            try {
                String checkIndexSql = "CREATE INDEX idx_file_monitor_detail ON FILE_MONITOR_DETAIL(filePath,serverId,serverName)";
                jdbcTemplate.execute(checkIndexSql);
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("创建索引报错:" + e.toString());
            }
            ToolUpgradeLogger.info("创建FILE_MONITOR_DETAIL表成功");
        }
    }


    /*
     *
     * 更新被删除的文件
     * */
    public boolean updateDeleteFile(String serverId, Set<String> deleteIdSet) {
        // A null or empty set skips the status work and goes straight to the bakField1 reset.
        if (null != deleteIdSet && deleteIdSet.size() > 0) {
            // Builds one placeholder per id; for three ids the buffer holds "(,?,?,?" and becomes
            // "(?,?,?)" once the first comma is removed.
            StringBuffer sb = new StringBuffer("(");
            for (int i = 0; i < deleteIdSet.size(); i++) {
                sb.append(",?");
            }
            String conditionStr = sb.toString() + ")";
            // replaceFirst takes a regex, but a lone comma matches itself literally.
            conditionStr = conditionStr.replaceFirst(",", "");
            ToolUpgradeLogger.info("conditionStr:" + conditionStr + " " + deleteIdSet);
            // toArray yields exactly deleteIdSet.size() values, matching the placeholder count in
            // both statements.
            Object[] idParams = deleteIdSet.toArray();
            // The update runs first and skips rows already at '3', so rows it moves to '2' are not
            // removed by the delete; only rows that were '3' before the call are purged.
            String sql_deleteStatus = "update FILE_MONITOR_DETAIL set status ='2' where status != '3' and  id in " + conditionStr;
            String sql_deleteRecord = " delete from FILE_MONITOR_DETAIL where status ='3' and id in " + conditionStr;
            try {
                // If either statement throws, false is returned and the bakField1 reset is
                // skipped, though the first update may already have been applied.
                jdbcTemplate.update(sql_deleteStatus, idParams);
                jdbcTemplate.update(sql_deleteRecord, idParams);
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("更新被删除的文件抛出异常:" + e.toString());
                return false;
            }
        }
        // Runs on every call that gets this far, resetting bakField1 to '0' for all of the
        // server's rows; the single-row updates below set it back to '1'.
        try {
            String sql_bakFieldSet = "update FILE_MONITOR_DETAIL set bakField1 ='0' where serverId =? ";
            jdbcTemplate.update(sql_bakFieldSet, serverId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /*
     * 更新serverId对应的所有记录对比字段
     * */
    public boolean updateCompareFlag(String serverId) {
        // Only rows present at call time are flagged; rows inserted later keep the compareFlag
        // that insertData was given.
        String updateSql = " update FILE_MONITOR_DETAIL set compareFlag ='1' where serverId =?";
        try {
            jdbcTemplate.update(updateSql, serverId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql + " serverId:" + serverId);
            return false;
        }
    }

    /*
     * 将指定记录标记为有变动（status=1, bakField1=1），已删除状态(3)的记录除外
     * */
    public boolean updateRecordNotFoundById(String id) {
        // Rows at status '3' are left untouched; an id that matches no row still returns true.
        String updateSql = " update FILE_MONITOR_DETAIL set status ='1' , bakField1='1' where id =? and status !='3'";
        try {
            jdbcTemplate.update(updateSql, id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql + " id:" + id);
            return false;
        }
    }


    /*
     * 将状态为2的指定记录恢复为无变动（status=0, bakField1=1）
     * */
    public boolean updateRecordNoChangeById(String id) {
        // Only rows at status '2', the value updateDeleteFile assigns, return to '0'; zero matched
        // rows still returns true.
        String updateSql = " update FILE_MONITOR_DETAIL set bakField1='1',status='0' where id =? and status ='2' ";
        try {
            jdbcTemplate.update(updateSql, id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("更新语句抛出异常:" + updateSql + " id:" + id);
            return false;
        }
    }

    /*
     *
     * 获取指定服务下的Id集合
     * */
    public Set<String> acqureiIdSet(String serverId) {
        // Each id becomes a String through concatenation, so a numeric 42 becomes "42", the form
        // the id-based updates take.
        String sql = "select id  from FILE_MONITOR_DETAIL where serverId=?";
        Set<String> md5TableIdSet = new HashSet<>();
        try {
            List<Map<String, Object>> mapDeleteList = jdbcTemplate.queryForList(sql, serverId);
            if (null != mapDeleteList && mapDeleteList.size() > 0) {
                for (Map<String, Object> map : mapDeleteList) {
                    String id = map.get("id") + "";
                    md5TableIdSet.add(id);
                }
            }
        } catch (Exception e) {
            // On failure the empty set is returned, which looks the same as a server with no rows.
            ToolUpgradeLogger.info("获取该服务素有ID信息失败:" + e.toString());
        }
        return md5TableIdSet;
    }


    /**
     * Returns the id and md5 of the first matching row only, or null when there is no match or the
     * query fails.
     */
    public FileMonitorDetail queryDetailByFilePathAndServerId(String serverId, String filePath) {

        String sql = "select id ,md5 from FILE_MONITOR_DETAIL where filePath =? and serverId=?";
        try {
            List<Map<String, Object>> mapDeleteList = jdbcTemplate.queryForList(sql, filePath, serverId);
            if (null == mapDeleteList || mapDeleteList.size() <= 0) {
                return null;
            }
            for (Map<String, Object> map : mapDeleteList) {
                String id = map.get("id") + "";
                String md5 = map.get("md5") + "";
                if (null == id || id.length() < 1 || null == md5 || md5.length() < 1) {
                    return null;
                }
                FileMonitorDetail detail = new FileMonitorDetail();
                detail.setId(id);
                detail.setMd5(md5);
                return detail;
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("根据filePath和serverId查询获取数据记录失败:" + filePath);
            return null;
        }
        return null;
    }


    /*
     *
     * 查询指定时间之后实时监控记录的新增、修改、删除文件，过滤白名单后写入resultMap
     *
     * */
    public boolean acquireChangeFileMsgByRuntime(String serverId, Map<String, Object> resultMap, String queryTime) {
        // Event types map as '3' insert, '1' update, '2' delete; changeDate must be strictly later
        // than queryTime, so an event stamped exactly at queryTime is left out.
        String query_rutime_insert_sql = " select serverName, filePath from watch_file_change where serverId=? and type ='3' and changeDate > ?";
        String query_rutime_update_sql = " select serverName,filePath from watch_file_change where serverId=? and type ='1' and changeDate > ?";
        String query_rutime_delete_sql = " select serverName, filePath from watch_file_change where serverId=? and type ='2' and changeDate > ?";

        try {
            // A HashSet keeps each path once even when the same file has several events of one
            // type.
            Set<String> insertList = new HashSet<>();
            try {
                List<Map<String, Object>> mapInsertList_rumtime = jdbcTemplate.queryForList(query_rutime_insert_sql, serverId, queryTime);

                if (null != mapInsertList_rumtime && mapInsertList_rumtime.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_rumtime) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";
                        //跳过apps下unzip_systemei中的文件
                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        // A true result means the path is whitelisted and dropped, the same rule
                        // insertData applies before writing.
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            insertList.add(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                // Rethrown so the outer catch fills resultMap with the failure shape instead of
                // partial lists.
                throw e;
            }


            Set<String> updateList = new HashSet<>();
            try {
                List<Map<String, Object>> mapInsertList_update = jdbcTemplate.queryForList(query_rutime_update_sql, serverId, queryTime);
                if (null != mapInsertList_update && mapInsertList_update.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_update) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";
                        //跳过apps下unzip_systemei中的文件
                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        //对白名单文件名单 过滤
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            updateList.add(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                throw e;
            }

            Set<String> deleteList = new HashSet<>();
            try {
                List<Map<String, Object>> mapInsertList_delete = jdbcTemplate.queryForList(query_rutime_delete_sql, serverId, queryTime);
                if (null != mapInsertList_delete && mapInsertList_delete.size() > 0) {
                    for (Map<String, Object> map : mapInsertList_delete) {
                        String filePath = map.get("filePath") + "";
                        String serverName = map.get("serverName") + "";
                        //跳过apps下unzip_systemei中的文件
                        if (null != filePath && filePath.contains("apps") && filePath.contains("unzip_systemei")) {
                            continue;
                        }
                        //对白名单文件名单 过滤
                        boolean whiteListFlag = WhiteListUtil.whiteListFilter(serverName, filePath);
                        if (!whiteListFlag) {
                            deleteList.add(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("实时监控推送数据异常:" + e.toString());
                throw e;
            }

            // Copies follow HashSet iteration order, so the lists have no guaranteed ordering.
            List<String> insertListNow = new ArrayList<>();
            if (null != insertList && insertList.size() > 0) {
                for (String insertFile : insertList) {
                    insertListNow.add(insertFile);
                }
            }
            List<String> updateListNow = new ArrayList<>();
            if (null != updateList && updateList.size() > 0) {
                for (String updatFile : updateList) {
                    updateListNow.add(updatFile);
                }
            }
            List<String> deleteListNow = new ArrayList<>();
            if (null != deleteList && deleteList.size() > 0) {
                for (String deleteFile : deleteList) {
                    deleteListNow.add(deleteFile);
                }
            }

            // Both branches store the same keys with status true; only msg differs, so callers
            // must check the lists to know whether anything changed.
            if (insertListNow.size() > 0 || updateListNow.size() > 0 || deleteListNow.size() > 0) {
                resultMap.put("insertFileList", insertListNow);
                resultMap.put("updateFileList", updateListNow);
                resultMap.put("deleteFileList", deleteListNow);
                resultMap.put("status", true);
                resultMap.put("msg", "文件变动检测完成");

            } else {
                resultMap.put("insertFileList", insertListNow);
                resultMap.put("updateFileList", updateListNow);
                resultMap.put("deleteFileList", deleteListNow);
                resultMap.put("status", true);
                resultMap.put("msg", "文件变动检测通过");
            }
            return true;

        } catch (Exception e) {
            // On failure the three list keys hold empty strings rather than lists, so consumers
            // must read status before treating them as lists.
            e.printStackTrace();
            resultMap.put("status", false);
            resultMap.put("msg", e.toString());
            resultMap.put("insertFileList", "");
            resultMap.put("updateFileList", "");
            resultMap.put("deleteFileList", "");
            return false;
        }
    }


    /*
     * 检测服务是否已经初始化文件
     * */
    public boolean queryFileCompareFlag(String serverId) {
        // count(1) yields a single row; a count of 0 leaves the loop and reaches the final return
        // false.
        String checkSql = "select count(1) as countNum from FILE_MONITOR_DETAIL where serverId=? and compareFlag ='1' ";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, serverId);
            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    String countNum = map.get("countNum") + "";
                    // Needs at least one flagged row. A server with a single compareFlag '1' row
                    // is reported as initialised.
                    if (Integer.parseInt(countNum) > 0) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("检测服务是否初始化文件Md5抛出异常:" + checkSql + " serverId:" + serverId);
            return false;
        }
        return false;
    }


    /*
     * 检测服务是否已经初始化文件
     * */
    public boolean checkScannedInitOrNot(String serverId) {
        // Counts every row of the server regardless of compareFlag or status.
        String checkSql = "select count(1) as countNum from FILE_MONITOR_DETAIL where serverId=?";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, serverId);
            if (null != mapList && mapList.size() > 0) {
                for (Map<String, Object> map : mapList) {
                    String countNum = map.get("countNum") + "";
                    // Any row at all for the server counts as initialised, unlike
                    // queryFileCompareFlag, which needs at least one flagged row.
                    if (Integer.parseInt(countNum) > 0) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("检测服务是否初始化文件Md5抛出异常:" + checkSql + " serverId:" + serverId);
            return false;
        }
        return false;
    }

    /*
     * 将该serverId下所有记录的bakField2置为0
     * */
    public boolean updateExceptionMd5(String serverId) {
        // Marks all of the server's rows with bakField2 '0', which judgeException counts.
        String deleteSql = " update FILE_MONITOR_DETAIL set bakField2='0' where serverId=? ";
        try {
            jdbcTemplate.update(deleteSql, serverId);
            ToolUpgradeLogger.info(deleteSql + " serverId:" + serverId + "执行成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("升级完成后清理该服务升级记录抛出异常:" + e.toString());
            return false;
        }
    }



    /*
     * 异常扫描判断
     * */
    public boolean judgeException(String serverId) {
        // True when at least one of the server's rows has bakField2 '0'. There is no catch here,
        // so query or parse errors propagate to the caller.
        String query_sql = " select count(1) as totalNum from FILE_MONITOR_DETAIL where bakField2='0'  and serverId=?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_sql, serverId);
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> map : mapList) {
                String totalNum = map.get("totalNum") + "";
                if (null != totalNum && totalNum.length() > 0) {
                    if (Integer.parseInt(totalNum) > 0) {
                        return true;
                    } else {
                        return false;

                    }
                }

            }
        }
        return false;
    }


    /*
     * 删除该serverId下所有的记录
     * */
    public boolean upgradeCompletedDeleteRecord(String serverId) {
        // Removes every row of the server, after which checkScannedInitOrNot reports it as not
        // initialised.
        String deleteSql = " delete from FILE_MONITOR_DETAIL where serverId=? ";
        try {
            jdbcTemplate.update(deleteSql, serverId);
            ToolUpgradeLogger.info(deleteSql + " serverId:" + serverId + "执行成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("升级完成后清理该服务升级记录抛出异常:" + e.toString());
            return false;
        }
    }


    /**
     * Writes one row from the detail's getters unless the file is skipped; a skipped file returns
     * true just like a successful insert.
     */
    public boolean insertData(FileMonitorDetail detail) {
        try {
            /*单体环境不监控properties文件变动*/
            if (NacosService.isStandAlone() && detail.getFileName().endsWith(".properties")) {
                ToolUpgradeLogger.info("单体环境不做properties文件变动的监控");
                return true;
            }

            /*排除白名单文件*/
            boolean whiteListFlag = WhiteListUtil.whiteListFilter(detail.getServerName(), detail.getFilePath());
            if (whiteListFlag) {
                ToolUpgradeLogger.info("白名单文件，不进行文件变动入库:" + detail.getFilePath());
                return true;
            }
            // No existing row is checked, so inserting the same path and server twice creates two
            // rows, and queryDetailByFilePathAndServerId then returns only the first.
            jdbcTemplate.update(insertSql, detail.getServerId(), detail.getServerName(), detail.getMd5(), detail.getStatus(),
                    detail.getFileName(), detail.getFilePath(), detail.getCompareFlag(), detail.getCheckData(),
                    detail.getBakField1()
            );
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("执行插入FILE_MONITOR_DETAIL表脚本出现异常:" + e.toString());
            return false;
        }
        return true;
    }

}
