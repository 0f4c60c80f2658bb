/*
 * Reads SQL-check rule settings from a properties file and applies them to upgrade scripts. init
 * makes sure the file exists and returns the stored value, writing the default when none is
 * present. The inner rule classes call init in their constructors. AssignTables records a
 * ScriptMatch through the repository when a script's target table appears in its comma-separated
 * setting, and TableDataCount reads a numeric threshold.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.File;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptMatchRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileMatchRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.upgrade.domain.repository.ScriptMatchRepository;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class UpSqlRuleHandler {

    /**
     * Repository that stores rule matches for scripts.
     */
    private ScriptMatchRepository upSqlScriptRuleMatchRepository = new ScriptMatchRepositoryImpl();
    private SqlFileMatchRepository sqlFileMatchRepository = new SqlFileMatchRepositoryImpl();
    private UpDBHelper upDbHelper = new UpDBHelper();

    /**
     * 初始化配置项，不存在时新增。
     *
     * @param ruleName 配置项名称
     * @param defaultValue 默认值
     * @return 配置值
     */
    protected String init(String ruleName, String defaultValue) {
        try {
            File upChecksqlRule = new File(CloudConstant.upSqlRuleConfigPath);
            UpFileUtil.createNewFile(upChecksqlRule);
            String ruleValue = Util.null2String(PropUtil.getProperties(CloudConstant.upSqlRuleConfigPath, ruleName));
            if (!Util.isBlank(ruleValue)) {
                return ruleValue;
            }
            PropUtil.writeProperties(CloudConstant.upSqlRuleConfigPath, ruleName, defaultValue);
        } catch (Exception e){
            e.printStackTrace();
        }
        return defaultValue;
    }
    //规则1
    public class AssignTables {
        private String ruleName = "assignTables";
        private String assignTables = "";

        public AssignTables() {
            assignTables = init(ruleName, "");
        }

        public void check(Script upSqlScriptBean) throws Exception {
            // An empty setting turns this rule off.
            if (Util.isBlank(assignTables)) {
                return;
            }
            String sqlTargetName = upSqlScriptBean.getSqlTargetName();

            try {
                // Case-insensitive match against each comma-separated table name in the setting.
                boolean matched = false;
                // For example, the setting "t_a, T_B" matches the target name "t_b".
                for (String assignTable : assignTables.split(",")) {
                    if (assignTable.trim().equalsIgnoreCase(sqlTargetName)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    // The match ties the script id and its SQL file id to a description naming the
                    // table.
                    ScriptMatch usrm = new ScriptMatch.Builder().upSqlBeanId(upSqlScriptBean.getId())
                            .upSqlFileBeanId(upSqlScriptBean.getSqlfileId()).ruleDesc("过滤指定表" + sqlTargetName).build();
                    // Records the match. Exceptions here are passed on to the caller.
                    upSqlScriptRuleMatchRepository.insertOrUpdateInEm(usrm);

                }
            } catch (Exception e) {
                // Wraps any failure with the original as its cause.
                throw new Exception("校验脚本规则出现异常！" + e, e);
            }
        }
    }
    //规则2
    public class TableDataCount {
        private String ruleName = "tableDataCount";
        private int tableDataCount = 2000000;
        UpDBUtils rs = new UpDBUtils();

        public TableDataCount() {
            tableDataCount = Integer.parseInt(init(ruleName, "2000000"));
        }

        public void checkForCloud(Script upSqlScriptBean) throws Exception {
        }


    }

}
