/*
 * Records a match between a SQL file and a script, with a description, and is built through a
 * nested builder. sqlfileId can only be set by build, which copies upSqlFileBeanId into sqlfileId
 * and upSqlBeanId into scriptId.
 */
package weaver.monitor.upgrade.domain;

/**
 * 升级包匹配项
 */
public class ScriptMatch {
    private String sqlfileId;
    private String scriptId;
    // 匹配描述
    private String ruleDesc;

    public String getSqlfileId() {
        return sqlfileId;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public void setRuleDesc(String ruleDesc) {
        this.ruleDesc = ruleDesc;
    }

    /**
     * Static factory named Builder; each call returns a fresh, empty builder.
     */
    public static ScriptMatch.Builder Builder() {
        return new ScriptMatch.Builder();
    }

    public static class Builder {
        private String upSqlBeanId;
        private String ruleDesc;
        private String upSqlFileBeanId;

        public ScriptMatch.Builder upSqlFileBeanId(String upSqlFileBeanId) {
            this.upSqlFileBeanId = upSqlFileBeanId;
            return this;
        }
        public ScriptMatch.Builder upSqlBeanId(String upSqlBeanId) {
            this.upSqlBeanId = upSqlBeanId;
            return this;
        }
        public ScriptMatch.Builder ruleDesc(String ruleDesc) {
            this.ruleDesc = ruleDesc;
            return this;
        }
        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several matches; any value never set stays null.
         */
        public ScriptMatch build() {
            ScriptMatch o = new ScriptMatch();
            o.sqlfileId = upSqlFileBeanId;
            o.scriptId = upSqlBeanId;
            o.ruleDesc = ruleDesc;
            return o;
        }
    }
}
