/*
 * Names five operation task kinds, each paired with a camel-case string that getName returns; the
 * private constructor sets it once and nothing changes it later.
 */
package weaver.monitor.rule.common.constant;

public enum OperationTaskType {

    /**
     * 运维任务类型驼峰式命名；安装服务
     */
    INSTALL_SERVER("InstallServer"),
    /**
     * 安装nginx
     */
    INSTALL_NGINX("InstallNginx"),
    /**
     * 迁移服务
     */
    MIGRATION_SERVER("MigrationServer"),
    /**
     * 迁移微服务
     */
    MIGRATION_Microservice("MigrationMicroservice"),
    /**
     * 迁移redis
     */
    MIGRATION_REDIS("MigrationRedis");


    private String name;

    private OperationTaskType(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
