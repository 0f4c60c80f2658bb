/*
 * Maps each of fourteen modules to the configuration key for its address, the key for its port and
 * a default port, with defaults rising by 10 from 1200 to 1330 in declaration order. Two static
 * lookups scan values() in that order and return the first match or null: getport by port key,
 * getServerPort by project name. The setters change fields on the shared enum constants, so a
 * change made through them alters what both lookups return afterwards for all code reading that
 * constant.
 */
package weaver.monitor.rule.common.constant;

public enum ServerPortEnum {

    /**
     * 模块名、模块addr、模块port、模块portValue
     */
    WEAVER_FORM_COMPONENT("weaver-form-component","E10_WEAVER_FORM_COMPONENT_ADDR","E10_WEAVER_FORM_COMPONENT_PORT",1200),
    ETEAMS_BASE_WEB("eteams-base-web","E10_ETEAMS_BASE_WEB_ADDR","E10_ETEAMS_BASE_WEB_PORT",1210),
    ETEAMS_DATA_SEARCH("eteams-data-search","E10_ETEAMS_DATA_SEARCH_ADDR","E10_ETEAMS_DATA_SEARCH_PORT",1220),
    ETEAMS_DOC("eteams-doc","E10_ETEAMS_DOC_ADDR","E10_ETEAMS_DOC_PORT",1230),
    ETEAMS_FILE("eteams-file","E10_ETEAMS_FILE_ADDR","E10_ETEAMS_FILE_PORT",1240),
    ETEAMS_PROJECT("eteams-project","E10_ETEAMS_PROJECT_ADDR","E10_ETEAMS_PROJECT_PORT",1250),
    BASE_SERVER("base-server","E10_BASE_SERVER_ADDR","E10_BASE_SERVER_PORT",1260),
    ETEAMS_RESOURCE("eteams-resource","E10_ETEAMS_RESOURCE_ADDR","E10_ETEAMS_RESOURCE_PORT",1270),
    ETEAMS_URL("eteams-url","E10_ETEAMS_URL_ADDR","E10_ETEAMS_URL_PORT",1280),
    ETEAMS_VOICE("eteams-voice","E10_ETEAMS_VOICE_ADDR","E10_ETEAMS_VOICE_PORT",1290),
    OPEN_API("open-api","E10_OPEN_API_ADDR","E10_OPEN_API_PORT",1300),
    OPEN_SERVER("open-server","E10_OPEN_SERVER_ADDR","E10_OPEN_SERVER_PORT",1310),
    WEAVER_PORTAL("weaver-portal","E10_WEAVER_PORTAL_ADDR","E10_WEAVER_PORTAL_PORT",1320),
    WEAVER_INTUNIFYAUTH_BACKSERVER("weaver-intunifyauth-backserver","E10_WEAVER_INTUNIFYAUTH_BACKSERVER_ADDR","E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT",1330);


    private String projectName;
    private String addrKey;
    private String portKey;
    private Integer portValue;

    ServerPortEnum(String projectName,String addrKey,String portKey,Integer portValue){
        this.projectName = projectName;
        this.addrKey = addrKey;
        this.portKey = portKey;
        this.portValue = portValue;
    }
    /**
     * Compares key only against each constant's portKey, so getport("E10_OPEN_API_PORT") gives
     * 1300 while getport("E10_OPEN_API_ADDR") gives null. A null key also gives null, since
     * portKey is the receiver of equals. Assigning the result to an int throws
     * NullPointerException when nothing matched.
     */
    public static Integer getport(String key){
        ServerPortEnum[] serverPortEnums = ServerPortEnum.values();
        Integer port = null;
        for (ServerPortEnum serverPortEnum:serverPortEnums){
            if (serverPortEnum.portKey.equals(key)){
                port = serverPortEnum.portValue;
                break;
            }
        }
        return port;
    }
    /**
     * Runs the same scan on projectName, so "open-server" gives OPEN_SERVER; an unknown or null
     * name returns null rather than throwing as valueOf would.
     */
    public static ServerPortEnum getServerPort(String projectName){
        ServerPortEnum[] serverPortEnums = ServerPortEnum.values();
        ServerPortEnum ServerPort = null;
        for (ServerPortEnum serverPortEnum:serverPortEnums){
            if (serverPortEnum.projectName.equals(projectName)){
                ServerPort = serverPortEnum;
                break;
            }
        }
        return ServerPort;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getAddrKey() {
        return addrKey;
    }

    public void setAddrKey(String addrKey) {
        this.addrKey = addrKey;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public Integer getPortValue() {
        return portValue;
    }

    public void setPortValue(Integer portValue) {
        this.portValue = portValue;
    }
}
