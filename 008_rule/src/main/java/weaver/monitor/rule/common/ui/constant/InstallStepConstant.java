/*
 * Lists the install steps, each tagged with a meger$-prefixed name, and lets callers test whether
 * a string names one of them.
 */
package weaver.monitor.rule.common.ui.constant;

import org.springframework.util.StringUtils;

public enum InstallStepConstant {

    /**
     * 安装服务（安装列表步骤）
     */
    INSTALLATIONSERVICES("meger$installationServices"),
    /**
     * 选择安装的服务
     */
    SELECTTHESERVICETOINSTALL("meger$selectTheServiceToInstall"),
    /**
     * 周边服务资源分配
     */
    AROUNDSERVICERESOURCEALLOCATION("meger$aroundserviceResourceAllocation"),
    /**
     * 业务服务资源分配
     */
    BUSINESSSERVICERESOURCEALLOCATION("meger$businessServiceResourceAllocation"),
    /**
     * 目标挂载配置
     */
    TARGETMOUNTCONFIGURATION("meger$targetMountConfiguration"),
    /**
     * ELK安装信息配置
     */
    ELKINSTALLATIONINFORMATIONCONFIGURATION("meger$elkInstallationInformationConfiguration"),
    /**
     * 选择创建数据库的类型
     */
    DATATYPESELECT("meger$dataTypeSelect"),

    DATABASEBUILDING("meger$databaseBuilding"),

    DATABASECONFIGURATION("meger$databaseConfiguration"),

    /**
     * 应用与数据库关联配置
     */
    ASSOCIATEAPPLICATIONSANDDATABASES("meger$associateApplicationsAndDatabases"),
    /**
     * 环境测试
     */
    ENVIRONMENTALTESTING("meger$environmentalTesting"),

    /**
     * 安装
     */
    INSTALLING("meger$installing"),

    SET_HARBOR_INFO("meger$setHarborInfo"),
    ;

    private String name;

    private InstallStepConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false for null or empty input before scanning, using Spring's StringUtils.isEmpty.
     */
    public static boolean contain(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Only membership matters here; unlike the step enums with nextStep, declaration order is
        // never consulted.
        InstallStepConstant[] values = InstallStepConstant.values();
        for (InstallStepConstant value : values) {
            // Ignores case, so MEGER$INSTALLING matches INSTALLING; str is the receiver, which the
            // empty check above keeps non-null.
            if (str.equalsIgnoreCase(value.getName())) {
                return true;
            }
        }
        return false;
    }
}
