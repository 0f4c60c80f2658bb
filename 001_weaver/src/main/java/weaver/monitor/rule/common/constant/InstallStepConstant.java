/*
 * Defines the installer's step identifiers and STEP_PATH, the step directory under the package
 * root. Only the string values identify a step. Because they mix snake_case and camelCase, each
 * must be used exactly as written.
 */
package weaver.monitor.rule.common.constant;

import java.io.File;

public class InstallStepConstant {
	/**
	 * Unlike the config file paths, this one ends with File.separator, so a file name can be
	 * appended directly.
	 */
	public static final String STEP_PATH = InstallConstant.PACKAGE_PATH + "step" + File.separator;
    public static final String CLEAR_AROUND = "clear_around";
    public static final String INSTALL_AROUND = "install_around";
    /**
     * The value "nacos_push" differs from InstallConfigConstant.NACOS_PUSH, which is "nacos.push",
     * so the two are not interchangeable.
     */
    public static final String NACOS_PUSH = "nacos_push";
    public static final String CLEAR_E10 = "clear_e10";
    public static final String MERGE_WAR = "merge_war";
    public static final String INIT_DB = "init_db";
    public static final String INSTALL_MICRO = "install_micro";

	// 微服务部署专用
    public static final String MICRO_CONFIG_AND_INSTALL = "microConfigAndInstall";
    public static final String MICRO_UNZIPWAR = "microUnzipWar";
    public static final String MICRO_UPDATE_PORT = "microUpdatePort";
    public static final String SYNC_SERVERID = "sync_serverId";
    public static final String START_SERVER = "start_server";
    public static final String INSTALL_IM = "install_im";
    /**
     * The value keeps its mixed case "install_eLK", so an exact equals against "install_elk"
     * fails.
     */
    public static final String INSTALL_ELK = "install_eLK";
    public static final String SAVE_VERSION = "save_version";
    public static final String SAVE_INSTALL_INFO = "save_install_info";

	public static final String INSTALL_DOCKER  = "installDocker";

	public static final String IDE_NACOS = "ideNacos";

	public static final String UNZIP_IDE = "unzipIde";

	public static final String UNZIP_SERVERLESS = "unzipServerless";

	public static final String LOAD_IDE = "loadIde";

	public static final String LOAD_SERVERLESS = "loadServerless";

	public static final String RUN_IDE = "runIde";

	public static final String RUN_SERVERLESS = "runServerless";

	public static final String RUN_WEAVER_DW_AI = "runWeaverDwAi";
	public static final String DW_AI_NACOS = "dwaiNacos";

    public static final String RUN_WEAVER_RULE_ENGINE = "runWeaverRuleEngine";

	public static final String INCREAMENT_CONFIG = "increament_config";
	public static final String UPDATE_VERSION = "update_version";

	public static final String INSTALL_FRONT = "install_front";
	public static final String ADD_SERVICE_TO_MERGE = "addServiceToMerge";

	public static final String ADD_MERGEMODULE = "addMergeModule";

	public static final String IMPACKAGE = "imPackage";

	public static final String LOAD_BASE_IMAGES = "loadBaseImages";

	public static final String MAKING_IMAGES = "makingImages";

	public static final String INSTALL_AUTO_MYSQL = "installAutoMysql";
}
