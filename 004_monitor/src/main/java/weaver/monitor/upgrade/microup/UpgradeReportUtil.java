/*
 * Builds the upgrade report for a task. loadUpgradeReport walks the report types, and
 * loadReportByType fetches the stored UpgradeReport rows for one type through UpgradeReportMapper
 * and hands them to the matching detail builder. Each builder parses the JSON detail of every row
 * and turns each non-empty file or jar list into a table record with server name, ip, type and
 * content. It sums the list sizes into a count and wraps the records with column definitions from
 * constructColumn and a one-line summary. A row whose detail fails to parse becomes an error
 * record instead of aborting, so the other rows still reach the report.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.util.Util;

/**
 * 主要解析报告
 */
public class UpgradeReportUtil {


    /**
     * 根据任务id解析报告
     */
    public JSONObject loadUpgradeReport(String taskId){
        JSONArray resData = new JSONArray();
        // Setting value; when it equals "1", the file-change type is dropped from the report.
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");
        try {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list that would
            // reject the remove below.
            List<UpgradeReport.ReportEnum> enumList=new ArrayList<>(Arrays.asList(UpgradeReport.ReportEnum.values()));
            if(dontShowFileChange.equals("1")) {
                enumList.remove(UpgradeReport.ReportEnum.FILE_CHANGE);
            }
            for (UpgradeReport.ReportEnum upReportEnum:enumList) {
                JSONObject parseJson=loadReportByType(taskId,upReportEnum);
                // loadReportByType returns null when no rows exist or the type has no builder, so
                // such types add nothing.
                if(parseJson!=null && !parseJson.isEmpty()) {
                    resData.add(parseJson);
                }
            }
        } catch (Exception e) {
            // An exception here stops the remaining types, but the method still answers with
            // success and whatever sections were already collected.
            e.printStackTrace();
        }
        JSONObject resJson = UpHelper.successed("获取升级报告成功");
        // The upgradeReport key is present only when at least one type produced a section.
        if (!Util.isEmpty(resData)) {
            resJson.put("upgradeReport", resData);
        }
        return resJson;
    }


    /**
     *  根据任务id 报告类型加载报告
     * @param taskId 任务id
     * @param upReportEnum 升级报告枚举
     */
    public JSONObject loadReportByType(String taskId,UpgradeReport.ReportEnum upReportEnum)throws Exception{
        // Stays null for any type other than FILE_CHANGE, FILE_LIST and JAR_DUPLICATE.
        JSONObject resJson = null;
        try {
            UpgradeReportMapper mapper = new UpgradeReportMapper();
            // Rows are selected by task id together with the type's key.
            List<UpgradeReport> reports=mapper.getListInEM(taskId,upReportEnum.getKey());
            if ( Util.isEmpty(reports)) {
                return resJson;
            }
            if (upReportEnum==UpgradeReport.ReportEnum.FILE_CHANGE) {
                resJson = getFileChangeReportDetail(reports);
            }
            else if (upReportEnum==UpgradeReport.ReportEnum.FILE_LIST) {
                resJson = getFileListReportDetail(reports);
            }
            else if (upReportEnum==UpgradeReport.ReportEnum.JAR_DUPLICATE) {
                resJson = getJarDuplicateReportDetail(reports);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers get null rather than the declared
            // Exception.
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * 获取文件变动报告的明细json
     */
    public JSONObject getFileChangeReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        // All three builders use these same four columns. The content column gets 40% width and an
        // ellipsis setting, and the type column gets no width because its length is empty.
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%",true));
        int count = 0;

        for (UpgradeReport report : reports) {
            // The type is checked again for each row; rows of another type or with a blank detail
            // are skipped without any record.
            if (report.getReportType()==UpgradeReport.ReportEnum.FILE_CHANGE && !Util.isBlank(report.getDetail())) {
                try {
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    //insertFileList,updateFileList,deleteFileList,

                    JSONArray insertFileList = detailJson.getJSONArray("insertFileList");
                    JSONArray updateFileList = detailJson.getJSONArray("updateFileList");
                    JSONArray deleteFileList = detailJson.getJSONArray("deleteFileList");

                    // One report can produce up to three records, one for each non-empty list, and
                    // each list's size adds to count. Example: 2 inserted and 3 deleted files give
                    // two records and a count of 5.
                    if (!Util.isEmpty(insertFileList)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip",  report.getIp());
                        record.put("detailType", "新增文件：" + insertFileList.size()+"个");
                        record.put("content", insertFileList.toJavaList(String.class).toString());
                        count += insertFileList.size();
                        columnData.add(record);
                    }
                    if (!Util.isEmpty(updateFileList)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip",  report.getIp());
                        record.put("detailType", "修改文件：" + updateFileList.size()+"个");
                        record.put("content", updateFileList.toJavaList(String.class).toString());
                        count += updateFileList.size();
                        columnData.add(record);
                    }
                    if (!Util.isEmpty(deleteFileList)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip",  report.getIp());
                        record.put("detailType", "删除文件：" + deleteFileList.size()+"个");
                        record.put("content", deleteFileList.toJavaList(String.class).toString());
                        count += deleteFileList.size();
                        columnData.add(record);
                    }

                } catch (Exception e) {
                    // An unparsable detail yields an error record carrying the exception text and
                    // adds nothing to count.
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情："+e);
                    columnData.add(record);
                }


            }
        }

        // The level grows with count: up to 20 gives 风险, 21 to 50 gives 高风险, and above 50 gives
        // 超高风险. For example, 30 changed files read as 高风险.
        String level = count<=20?"风险：":((count>20&&count<=50)?"高风险：":"超高风险：");
        resJson.put("reportMain","- " + level+"【"+ UpgradeReport.ReportEnum.FILE_CHANGE.getName() +"】不通过，共检测到"+count+"个文件在升级前已发生过变动；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "文件变动检查结果详情");
        // count and reportEnum are returned alongside the display text, so callers can use them
        // without parsing reportMain.
        resJson.put("count", count);
        resJson.put("reportEnum", UpgradeReport.ReportEnum.FILE_CHANGE.getKey());

        return resJson;
    }

    public JSONObject getFileListReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%",true));
        int count = 0;

        for (UpgradeReport report : reports) {
            // Only the upgPrivateFile list is read, and the record's type column shows the
            // report's own title.
            if (report.getReportType()==UpgradeReport.ReportEnum.FILE_LIST && !Util.isBlank(report.getDetail())) {
                try {
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    JSONArray upgPrivateFile = detailJson.getJSONArray("upgPrivateFile");

                    if (!Util.isEmpty(upgPrivateFile)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip",  report.getIp());
                        record.put("detailType", report.getTitle());
                        record.put("content", upgPrivateFile.toJavaList(String.class).toString());
                        count += upgPrivateFile.size();
                        columnData.add(record);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情："+e);
                    columnData.add(record);
                }


            }
        }


        // Thresholds are lower than for file changes: up to 10 gives 风险, 11 to 20 gives 高风险, and
        // above 20 gives 超高风险. For example, 15 files give 高风险.
        String level_tmp = count<=10?"风险：":((count>10&&count<=20)?"高风险：":"超高风险：");
        resJson.put("reportMain","- " + level_tmp+"【"+ UpgradeReport.ReportEnum.FILE_LIST.getName() +"】不通过，共检测到"+count+"个文件与总部备案不一致；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "文件列表检查结果详情");
        resJson.put("count", count);
        resJson.put("reportEnum", UpgradeReport.ReportEnum.FILE_LIST.getKey());

        return resJson;
    }

    public JSONObject getJarDuplicateReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名", "serverName", "15"));
        columns.add(constructColumn("ip", "ip", "15"));
        columns.add(constructColumn("类型", "detailType", ""));
        columns.add(constructColumn("详细内容", "content", "40%",true));
        int count = 0;

        for (UpgradeReport report : reports) {
            if (report.getReportType()==UpgradeReport.ReportEnum.JAR_DUPLICATE && !Util.isBlank(report.getDetail())) {
                try {
                    JSONObject detailJson = JSON.parseObject(report.getDetail());
                    // Each entry of duplicateJars counts as one conflict toward count.
                    JSONArray duplicateJars = detailJson.getJSONArray("duplicateJars");

                    if (!Util.isEmpty(duplicateJars)) {
                        JSONObject record = new JSONObject();
                        record.put("serverName", report.getServerName());
                        record.put("ip",  report.getIp());
                        record.put("detailType", report.getTitle());
                        record.put("content", duplicateJars.toJavaList(String.class).toString());
                        count += duplicateJars.size();
                        columnData.add(record);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject record = new JSONObject();
                    record.put("serverName", report.getServerName());
                    record.put("ip", report.getIp());
                    record.put("detailType", "获取明细报告出错");
                    record.put("content", "出错详情："+e);
                    columnData.add(record);
                }


            }
        }

        // Unlike the other two builders, the level is always 风险 whatever the count.
        resJson.put("reportMain","- 风险：【"+ UpgradeReport.ReportEnum.JAR_DUPLICATE.getName() +"】"+" 升级过程中共检测到" + count + "项Jar包冲突,已自动处理；");
        resJson.put("reportDetailColumns", columns);
        resJson.put("reportDetail", columnData);
        resJson.put("reportDetailTitle", "Jar包冲突检查结果详情");
        resJson.put("count", count);
        resJson.put("reportEnum", UpgradeReport.ReportEnum.JAR_DUPLICATE.getKey());

        return resJson;
    }


    /**
     * Builds a column descriptor with title and dataIndex; width is omitted when length is blank,
     * as for the type column.
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, String length) {
        JSONObject json = new JSONObject();
        json.put("title", coloumName);
        json.put("dataIndex", coloumField);
        if (!Util.isBlank(length)) {
            json.put("width", length);
        }
        return json;
    }

    /**
     * Adds an ellipsis object carrying showTitle on top of the basic column descriptor.
     */
    private static JSONObject constructColumn(String coloumName, String coloumField, String length,boolean showTitle) {
        JSONObject json = constructColumn(coloumName, coloumField, length);
        JSONObject ellipsis = new JSONObject();
        ellipsis.put("showTitle", showTitle);
        json.put("ellipsis",ellipsis);
        return json;
    }




}
