/*
 * Builds file-system paths under the robot home returned by HelperRobot, each ending in the
 * platform separator except the command output log file.
 */
package weaver.monitor.robot.core.constant;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.util.Date;

import weaver.monitor.robot.core.helper.HelperRobot;

/**
 * 配置文件全路径
 */
public interface ConfigPath {
	String EMONITOR_ROBOT_PATH = HelperRobot.getInstance().getRobotResinHome() + File.separator;

	String VERSIONUPGRADE_PATH = EMONITOR_ROBOT_PATH + "versionupgrade" + File.separator;

	String TOOL_PATH = EMONITOR_ROBOT_PATH + "app" + File.separator + "tools" + File.separator;

	String UPGRADE_CENTER_PATH = EMONITOR_ROBOT_PATH + "app" + File.separator + "upgradeCenter" + File.separator;

	String RESTORE_LOG_PATH = UPGRADE_CENTER_PATH + "restoreLog" + File.separator;

	String BIZ_LOG = EMONITOR_ROBOT_PATH  + "app" + File.separator  + "logs" + File.separator;

	/**
	 * Evaluated once when the interface is initialized, so the yyyy-MM suffix keeps that month for
	 * the life of the process.
	 */
	String COMMAND_STANDARD_OUTPUT = BIZ_LOG + "command" + File.separator + "standard-output_"+ DateUtil.format(new Date(),"yyyy-MM")+".log";
}
