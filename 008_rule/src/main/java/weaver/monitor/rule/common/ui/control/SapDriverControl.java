/*
 * Serves SAP driver actions through one shared SapDriverService: reporting host OS details for the
 * download, installing the driver, and writing the download to the response.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.response.SapDriverSysInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.SapDriverService;

public class SapDriverControl extends BaseControl {

	private SapDriverService sapDriverService=new SapDriverService();

	public static final String GET_DRIVER_DOWNLOAD_INFO="getDriverDownloadInfo";

	public static final String DRIVER_INSTALL="doDriverInstall";

	public static final String DRIVER_DOWNLOAD="driverDownload";



	/**
	 * The info and install names match ignoring case, but driverDownload must match exactly. The
	 * service's boolean picks successed or failed with null data, and any other name returns null.
	 */
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		//取得操作系统信息
		if (GET_DRIVER_DOWNLOAD_INFO.equalsIgnoreCase(operation)) {
			SapDriverSysInfo osInfo = sapDriverService.getOSInfo();
			return successed(osInfo);
		}else if(DRIVER_INSTALL.equalsIgnoreCase(operation)){//安装驱动
			Boolean installed=sapDriverService.install();
			return installed?successed(null):failed(null);
		}else if(DRIVER_DOWNLOAD.equals(operation)){//下载驱动
			Boolean installed=sapDriverService.download(response);
			return installed?successed(null):failed(null);
		}
		return null;
	}

}
