/*
 * Names the two run types, microservice and monomer service, with the label each returns from
 * getName.
 */
package weaver.monitor.rule.common.ui.constant;

/**
 * 运行类型
 */
public enum RunTypeConstant {

    /**
     * 微服务
     */
    MICROSERVICE("MicroService"),
    /**
     * 单体服务
     */
    MONOMERSERVICE("MonomerService");

    private String name;

    private RunTypeConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
