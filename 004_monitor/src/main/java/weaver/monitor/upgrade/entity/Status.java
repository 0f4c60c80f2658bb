/*
 * Lists the upgrade steps in order, each with a lookup key, a Chinese display name and a numeric
 * position from 0 for UNKNOWN to 18 for PRODUCT_IMAGE; keyOf maps request text back to a constant.
 */
package weaver.monitor.upgrade.entity;

public enum Status {

    UNKNOWN("unknown", "未知状态",0D),
    CREATE_TASK("createtask", "创建任务",1D),
    START_UPGRADE("startupgrade","开始升级",2D),
    UPLOAD_PACKAGE("uploadpackage","上传升级包",3D),
    VERIFY_CHECKCODE("verifycheckcode","校验码验证",4D),
    SELECT_SERVERS("selectserver","选择服务",5D),
    TRANSFER_PACKAGE("transferPackage","补丁包传输",6D),
    STOP_SERVER("stopserver","停升级对应服务",7D),
    CHECK_DB("checkdb","数据库检查",8D),
    CUSTOMER_VERIFY_DBBAK("dbbakverify","数据库手动备份确认",9D),
    UNZIP_PACKAGE("unzippackage","解压升级包",10D),
    BAK_FILES("bakfiles","备份文件",11D),
    BAK_DB("bakdb","备份数据库",12D),
    OVERWRITE_FILE("overwritefile","覆盖文件",13D),
    EXECUTE_SQL("executesql","执行脚本",14D),
    RESTART_SERVER("restartserver","启动服务",15D),
    LAST_WORK("lastwork","升级后事项处理",16D),
    UPGRADE_SUCCESS("upgradesuccess","升级成功",17D),
    PRODUCT_IMAGE("productimage","制作镜像",18D);
    
    private String key;
    private String name;
    private double value;
    
    Status(String key, String name, double value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }
    
    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
    
    public double getValue() {
        return value;
    }

    /**
     * Matches either the constant name or its key, ignoring case, so "CHECK_DB" and "checkdb" both
     * give CHECK_DB and "transferpackage" matches the mixed-case key "transferPackage"; null or
     * unmatched text falls through to UNKNOWN rather than null.
     */
    public static Status keyOf(String key) {
        Status[] enumList = values();
        for(Status en : enumList) {
            if(en.toString().equalsIgnoreCase(key) || en.getKey().equalsIgnoreCase(key)) {
                return en;
            }
        }
        return UNKNOWN;
    }
}
