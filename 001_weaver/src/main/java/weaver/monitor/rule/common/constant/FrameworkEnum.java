/*
 * Names three framework setting groups, and for each one include holds a comma-separated list of
 * allowed option ids, prefixed cc- for the config center and rc- for the register center. The type
 * values match the configCenter, registerCenter and framework keys in InstallConfigConstant. The
 * setters mutate the shared constant for the whole JVM.
 */
package weaver.monitor.rule.common.constant;

public enum FrameworkEnum {
    CONFIG_CENTER("configCenter","配置中心","cc-nacos,cc-nacos2.x,cc-tsf,cc-apollo"),
    REGISTER_CENTER("registerCenter","注册中心","rc-nacos,rc-nacos2.x,rc-zookeeper,rc-consul,rc-tsf,rc-eureka"),
    FRAMEWORK("framework","技术框架","springcloud-3.0,springcloud-4.0");
    private FrameworkEnum(String type,String desc,String include ){
        this.type = type;
        this.desc = desc;
        this.include = include;
    }
    private String type;
    private String desc;
    private String include;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }
}
