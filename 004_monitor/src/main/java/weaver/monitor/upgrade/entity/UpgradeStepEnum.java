/*
 * Numbers the upgrade steps, each with a code and a Chinese label.
 */
package weaver.monitor.upgrade.entity;

public enum UpgradeStepEnum {
    NOT_UPGRADE("未升级",0),
    START_UPGRADE("开始升级",1),
    UPLOAD_PACKAGE("上传升级包",2),
    VERIFY_CHECKCODE("校验码验证",3),
    CHECK_SERVER_STATUS("检查服务状态",4),
    STOP_SERVER ("停服务",5),
    CHECK_DB("数据库检查",6),
    VERIFY_DB("数据库校验",8),
    SKIP_PACKAGE_CHECK("跳包检查",9),
    UNZIP_PACKAGE("解压补丁包",11),
    /**
     * The codes do not follow declaration order: BAK_FILES is 7 and falls between CHECK_DB at 6
     * and VERIFY_DB at 8, so getState and ordinal() give different orderings.
     */
    BAK_FILES("备份文件",7),
    BAK_DB("备份数据库",10),
    OVERWRITE_FILE("覆盖文件",12),
    EXECUTE_SQL("执行脚本",13),
    RESTART_SERVER("重启服务",14),
    UPGRADE_SUCCESS("升级成功",15);
    private int state;
    private String info;

    UpgradeStepEnum(String info,int state){
        this.state=state;
        this.info=info;
    }
    public int getState(){
        return state;
    }
    public String getInfo(){
        return info;
    }
}
