package weaver.monitor.rule.common.ui.check.pojo;

/**
 * Outcome of one environment check item: the value stored in EnvCheckInfo.result, and the text the
 * Excel report shows for it.
 */
public enum CheckResultEnum {
    TRUE("true", "正常"),
    FALSE("false", "异常"),
    INFO("info", "提示");

    private final String result;
    private final String des;

    CheckResultEnum(String result, String des) {
        this.result = result;
        this.des = des;
    }

    public String getResult() {
        return result;
    }

    public String getDes() {
        return des;
    }
}
