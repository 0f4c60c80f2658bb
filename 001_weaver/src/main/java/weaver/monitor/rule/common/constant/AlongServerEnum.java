/*
 * Fixed catalogue of deployable services. Each constant pairs a display name and a description
 * shown to users with the service name used to identify that service; the getters read these
 * values.
 */
package weaver.monitor.rule.common.constant;

public enum AlongServerEnum {
      E10("E10主服务","[必选服务] 所有功能囊括在此服务中","E10")
     ,IM("工作消息","[可选服务] E10即时通讯支撑服务，包含手机APP、PC客户端及浏览器中的单聊、群聊、系统消息提醒等消息相关功能","weaver-im")
     ,SECONDEV("二开服务","[可选服务] 二开维护服务，一个独立的服务，无业务代码，用于本地无侵入二开代码","weaver-secondev-service")
     ,ESEARCH("微搜服务","[可选服务] 全系统数据（数据库数据+文件型数据）统一搜索展现，提升大数据量情况下搜索速度","esearch")
     ;
    private String moduleName;
    private String moduleDesc;
    private String serviceName;
    AlongServerEnum(String moduleName,String moduleDesc,String serviceName){
        this.moduleName = moduleName;
        this.moduleDesc = moduleDesc;
        this.serviceName = serviceName;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Setters change the single shared enum constant, so every caller in the JVM sees the new
     * value.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleDesc() {
        return moduleDesc;
    }

    public void setModuleDesc(String moduleDesc) {
        this.moduleDesc = moduleDesc;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
