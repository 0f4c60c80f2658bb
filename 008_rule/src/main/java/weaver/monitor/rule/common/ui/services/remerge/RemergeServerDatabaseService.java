/*
 * Prepares database regrouping for one task: it stores table split rules read from an Excel sheet
 * and a JSON file, then fills shell and SQL templates and zips the resulting scripts for download.
 * The current task step from RemergeServerTaskManager supplies the task id, which tags the stored
 * rules and picks the script directory. Split scripts list only the enabled rules already stored
 * for that task id, which is what splitRuleStorage inserts. generateScriptFile sends each server
 * mapping either to a split script or into a per-target merge group, and each group gets one SQL
 * merge script.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lingala.zip4j.exception.ZipException;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.remerge.RemergeServerMap;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.entity.remerge.RemergeSplitDbRule;
import weaver.monitor.rule.common.mapper.RemergeSplitDbRuleMapper;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.constant.remerge.RemergeServerConstant;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeServerHelper;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeSplitDbRuleListener;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

public class RemergeServerDatabaseService {
    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);
    /**
     * Looked up from the Spring context when the single instance is built, which happens on the
     * first getInstance call.
     */
    private RemergeSplitDbRuleMapper remergeSplitDbRuleMapper = SpringContextUtil.getBean(RemergeSplitDbRuleMapper.class);


    private RemergeServerDatabaseService() {
    }

    /**
     * 内部类实现单例
     */
    private static class RemergeServerDatabaseServiceHolder {
        /**
         * Built only when the holder class is first touched, so construction and its bean lookups
         * are lazy.
         */
        private final static RemergeServerDatabaseService HOLDER = new RemergeServerDatabaseService();
    }

    public static RemergeServerDatabaseService getInstance() {
        return RemergeServerDatabaseServiceHolder.HOLDER;
    }

    /**
     * Shared helper that supplies the server mappings and the databases that need splitting.
     */
    public RemergeServerHelper remergeServerHelper = RemergeServerHelper.getInstance();



    /**
     * Inserts the split rules from both sources for the current task, Excel rows first and then
     * JSON entries.
     */
    public void splitRuleStorage(){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        String excelPath = RemergeServerConstant.ECOLOGY_SPLIT_RULE_PATH;
        List<RemergeSplitDbRule> remergeSplitDbRules = new ArrayList<>();

        // headRowNumber(1) skips one header row, and doReadAll reads every sheet; the listener
        // appends each row to remergeSplitDbRules.
        EasyExcel.read(excelPath, RemergeSplitDbRule.class, new RemergeSplitDbRuleListener(remergeSplitDbRules)).headRowNumber(1).doReadAll();

        for(RemergeSplitDbRule remergeSplitDbRule:remergeSplitDbRules){
            // Each Excel row is tagged with the task and enabled so the enable = 1 query in
            // generateSplitScriptFile can find it.
            remergeSplitDbRule.setTaskId(remergeServerTaskStep.getTaskId());
            remergeSplitDbRule.setEnable(1);
            remergeSplitDbRuleMapper.insert(remergeSplitDbRule);
        }

        // These rules already carry the task id and enable flag from parseSplitUTRule, so they are
        // inserted as built.
        List<RemergeSplitDbRule> remergeSplitUTDbRules = parseSplitUTRule(remergeServerTaskStep.getTaskId());

        for(RemergeSplitDbRule remergeSplitUTDbRule:remergeSplitUTDbRules){
            remergeSplitDbRuleMapper.insert(remergeSplitUTDbRule);
        }

    }


    public void generateScriptFile(){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        List<RemergeServerMap> remergeServerMaps = remergeServerHelper.getRemergeServerMap();
        Map<String, Set<String>> dbMerges = new HashMap<>();


        Map<String,Set<String>> needSplitDBMap = remergeServerHelper.getNeedSplitDBMap();
        for(RemergeServerMap remergeServerMap:remergeServerMaps){
            // Only the keys of needSplitDBMap are used; a source database listed there gets a
            // split script and joins no merge group.
            if(needSplitDBMap.containsKey(remergeServerMap.getBeforeDbName())){
                generateSplitScriptFile(remergeServerMap);
                continue;
            }

            Set<String> oldDbs = new HashSet<>();
            // Groups sources by target: mappings a→t and b→t leave dbMerges as {t: {a, b}}.
            if (dbMerges.containsKey(remergeServerMap.getAfterDbName())) {
                oldDbs = dbMerges.get(remergeServerMap.getAfterDbName());
            }
            oldDbs.add(remergeServerMap.getBeforeDbName());
            dbMerges.put(remergeServerMap.getAfterDbName(), oldDbs);
            // Runs inside the loop with the whole map, so every target collected so far is written
            // again on each pass; t is written first with {a} and later with {a, b}.
            generateFusionScriptFile(dbMerges);
        }

        try {
            // Packs the task's script directory into a zip named with the task id under the app
            // download path; a ZipException is rethrown unchecked.
            ZipUtils.packDirs(new File[]{new File(RemergeServerConstant.getScriptPathForTask(remergeServerTaskStep.getTaskId()))}
                    , new File(RuntimeUtil.getAppDownLoadPath(), "重组库脚本_" + remergeServerTaskStep.getTaskId() + ".zip"));
        } catch (ZipException e) {
            throw new RuntimeException(e);
        }
    }

    private void generateSplitScriptFile(RemergeServerMap remergeServerMap){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();

        // Runs once per split mapping and keeps only the enabled rules of the current task.
        List<RemergeSplitDbRule> remergeSplitDbRules = remergeSplitDbRuleMapper.selectList(new LambdaQueryWrapper<RemergeSplitDbRule>()
                .eq(RemergeSplitDbRule::getTaskId, remergeServerTaskStep.getTaskId())
                .eq(RemergeSplitDbRule::getEnable,1));

        List<String> src = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(RemergeServerConstant.REMERGE_SERVER_BASE_PATH,
                "mysqldump_tables.sh"), "utf-8");

        List<String> rs = new ArrayList<>();
        for(String line : src){
            if(line.trim().contains("##tables##")){
                // The marker is replaced in place within the line. It becomes the comma-joined
                // tables of either unique type whose dbName equals the mapping's main database,
                // for example t_a,t_b, or an empty string when none match.
                line = line.replace("##tables##",remergeSplitDbRules.stream().filter(remergeSplitDbRule -> (remergeSplitDbRule.getTableType().equals("独有表") || remergeSplitDbRule.getTableType().equals("逻辑独有表")) && remergeSplitDbRule.getDbName().equals(remergeServerMap.getMainDb())).map(RemergeSplitDbRule::getSplitTable).collect(Collectors.joining(",")));
            }
            rs.add(line);
        }


        try {
            // One script per mapping, named split_<before>_to_<after>.sh.
            weaver.monitor.util.FileUtil.writeToFile(new File(RemergeServerConstant.getScriptPathForTask(remergeServerTaskStep.getTaskId()),"split_"+remergeServerMap.getBeforeDbName()+"_to_"+remergeServerMap.getAfterDbName() + ".sh").getAbsolutePath(), rs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds, for each target database, the variable-setting SQL and the schema filter, then
     * renders that target's script.
     */
    private void generateFusionScriptFile(Map<String, Set<String>> dbMerges){

        for (String newDb : dbMerges.keySet()) {
            Set<String> fusionServerDbsSet = dbMerges.get(newDb);

            // Copied to a list so each source gets an index, though HashSet order decides which
            // source becomes @db0.
            List<String> fusionServerDbs = new ArrayList<>(fusionServerDbsSet);

            StringBuilder scriptSetSql = new StringBuilder();
            for (int i = 0; i < fusionServerDbs.size(); i++) {
                scriptSetSql.append("SET @db").append(i).append(" := '").append(fusionServerDbs.get(i)).append("';");
                scriptSetSql.append("\n");
            }

            StringBuilder whereSql = new StringBuilder("where TABLE_SCHEMA in (");
            for (int i = 0; i < fusionServerDbs.size(); i++) {
                if (i == 0) {
                    whereSql.append("@db");
                } else {
                    whereSql.append(",@db");
                }
                whereSql.append(i);
            }
            whereSql.append(")");
            // For sources a and b with target t, this gives "SET @db0 := 'a';\nSET @db1 :=
            // 'b';\nSET @target_db := 't';" and the filter "where TABLE_SCHEMA in (@db0,@db1)".
            scriptSetSql.append("SET @target_db := '").append(newDb).append("';");
            generateFusionScriptFile(scriptSetSql.toString(), fusionServerDbs.size(),whereSql.toString(), newDb);
        }
    }

    private void generateFusionScriptFile (String scriptSetSql, int dbNums,String whereSql,String targetDb){
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        List<String> src = weaver.monitor.rule.common.util.FileUtil.getLineContend(new File(RemergeServerConstant.REMERGE_SERVER_BASE_PATH,
                "fusionScript.sql"), "utf-8");

        List<String> rs = new ArrayList<>();

        for (String line : src) {
            // The markers compared with equals must stand alone on their line, spaces allowed, and
            // replace the whole line; ##target_db## and ##date## are replaced wherever they appear
            // in a line.
            if(line.trim().equals("##scriptSetSql##")){
                line = scriptSetSql;
            }

            if(line.trim().equals("##whereSql##")){
                line = whereSql;
            }
            if(line.trim().contains("##target_db##")){
                line = line.replace("##target_db##", targetDb);
            }

            if(line.trim().contains("##date##")){
                // Uses the current date string from TimeUtil with each '-' changed to '_'.
                line = line.replace("##date##", TimeUtil.getCurrentDateString().replace("-","_"));
            }

            //##dbNumsSql##
            if (line.trim().equals("##dbNumsSql##")) {
                StringBuilder lineBuilder = new StringBuilder();
                // Emits one UNION SELECT per number from 2 to dbNums; dbNums = 3 gives
                // "UNION\nSELECT 2\nUNION\nSELECT 3\n", and dbNums below 2 leaves an empty line.
                for (int i = 2; i <= dbNums; i++) {
                    lineBuilder.append("UNION\n").append("SELECT ").append(i).append("\n");
                }
                line = lineBuilder.toString();
            }

            rs.add(line);

        }
        try {
            // Named "<target>合并脚本.sql" in the task's script directory; an IOException is rethrown
            // unchecked.
            weaver.monitor.util.FileUtil.writeToFile(new File(RemergeServerConstant.getScriptPathForTask(remergeServerTaskStep.getTaskId()),targetDb + "合并脚本.sql").getAbsolutePath(), rs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public boolean remergeDataBase(){
        return false;
    }

    public boolean fusionDataBase(){
        return false;
    }


    /**
     * Turns the JSON file, a flat object of table name to database name, into enabled unique-table
     * rules for the given task.
     */
    private static List<RemergeSplitDbRule> parseSplitUTRule(String taskId){
        String jsonPath = RemergeServerConstant.ECOLOGY_SPLIT_UT_RULE_PATH;
        String spTable = weaver.monitor.util.FileUtil.read(jsonPath);
        JSONObject jsonObject = JSON.parseObject(spTable);
        Map<String,String> dbUniqueTable = null;
        try {
            // Going back through a JSON string yields a String map; if this conversion fails, it
            // becomes a BaseException with code "500".
            dbUniqueTable = JsonUtil.toMap(jsonObject.toJSONString());
        } catch (Exception e) {
            throw new BaseException("500","重组包拆分规则文件解析异常");
        }

        // Both names are lowercased, so {"T_A":"DB1"} becomes splitTable t_a and dbName db1, with
        // type 独有表, split type 全量复制 and status 正常.
        return dbUniqueTable.entrySet().stream().map(entry -> RemergeSplitDbRule.builder().splitTable(entry.getKey().toLowerCase())
                .tableType("独有表")
                .dbName(entry.getValue().toLowerCase())
                .splitType("全量复制")
                .tableStatus("正常")
                .taskId(taskId)
                .enable(1).build()).collect(Collectors.toList());


    }


}
