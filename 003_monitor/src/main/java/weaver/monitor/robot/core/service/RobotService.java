package weaver.monitor.robot.core.service;

import javax.servlet.http.HttpServletRequest;

public interface RobotService {

	/**
	 * 功能描述: 升级包上传
	 * @param httpServletRequest
	 */
	public String updatePackage(HttpServletRequest httpServletRequest) ;

	/**
	 * 功能描述: 获取最新版本号
	 */
	public String getVersion();
}
