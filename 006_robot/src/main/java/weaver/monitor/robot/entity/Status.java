package weaver.monitor.robot.entity;

/**
 * The key is a separate string from the constant name. SELECT_SERVERS uses "selectserver" and
 * TRANSFER_PACKAGE keeps a capital P, so use each key exactly as written.
 */
public enum Status {

	CHECK_ROBOT_STATUS("checkrobotstatus", "检查robot状态"),
	BEFORE_UPGRADE_CHECK("beforeupgradecheck", "升级前检测"), 
	START_UPGRADE("startupgrade","开始升级"),
    UPLOAD_PACKAGE("uploadpackage", "上传升级包"),
    VERIFY_CHECKCODE("verifycheckcode", "校验码验证"),
    SELECT_SERVERS("selectserver", "选择服务"),
    TRANSFER_PACKAGE("transferPackage", "补丁包传输"),
    CHECK_SERVER_STATUS("checkserverstatus", "检查服务状态"),
    STOP_UPGRADE_SERVER("stopupgradeserver", "停升级对应服务"),
    CHECK_DB("checkdb", "数据库检查"),
    DB_BAK_VERIFY("dbbakverify", "数据库手动备份确认"),
    VERIFY_DB("verifydb", "数据库校验"),
    SKIP_PACKAGE_CHECK("skippackagecheck", "跳包检查"),
    IGNORE_SKIP_PACKAGE("ignoreskippackage", "忽略跳包"),
    UNZIP_PACKAGE("unzippackage", "解压升级包"),
    BAK_FILES("bakfiles", "备份文件"),
    BAK_DB("bakdb", "备份数据库"),
    OVERWRITE_FILE("overwritefile", "覆盖文件"),
    EXECUTE_SQL("executesql", "执行脚本"),
    RESTART_SERVER("restartserver", "重启服务"),
    UPGRADE_SUCCESS("upgradesuccess", "升级成功"),
    CHECK_PG_EXSIT("checkpgexsit", "检查补丁包是否存在");

    private String key;
    private String name;

	Status(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
