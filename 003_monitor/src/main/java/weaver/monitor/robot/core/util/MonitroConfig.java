/*
 * Determines once per JVM which middleware hosts the robot and where its home directory is. The
 * first init() call builds the single instance through the holder class, which sets resinHome,
 * loads UtilProperties from it and fills the static appType and newDeployType that other classes
 * read directly, so these stay null until init() has run.
 */
package weaver.monitor.robot.core.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.constant.AppType;

public class MonitroConfig {
	public String  resinHome ;
	public static Enum appType;
	public static Boolean newDeployType;
	private static Logger logger = LogManager.getLogger(MonitroConfig.class.getName());
	
	    /**
	     * The holder class loads on the first call, so construction is lazy and happens once even
	     * with concurrent callers. If it fails, this call throws ExceptionInInitializerError and
	     * later calls throw NoClassDefFoundError.
	     */
	    public static MonitroConfig init() {
	        return PropertiesUtilHolder.instance;
	    }
	    
	    private MonitroConfig() {
	    	try {
	    		resinHome = System.getProperty("catalina.base");
	    		System.out.println("webhome:"+resinHome);
	    		initMidType();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("MonitroConfig初始化异常");
				throw new RuntimeException("MonitroConfig初始化异常", e);
			}
	    }

	    private void initMidType() {
	    	String robotpath = System.getProperty("middle.robotpath");
	    	// middle.robotpath overrides catalina.base, and the TongWeb, BES and Apusic base
	    	// properties are then tried in turn while the home is still null.
	    	if(robotpath != null) {
	    		resinHome = robotpath;
	    		
	    	}
			if (resinHome==null) {
				resinHome = System.getProperty("tongweb.base");
			}
			if (resinHome==null) {
				resinHome = System.getProperty("bes.base");
			}
			if (resinHome==null) {
				resinHome = System.getProperty("com.apusic.aas.instanceRoot");
			}
			UtilProperties.init(resinHome);
			String midType = (String) UtilProperties.getForPath("weaver.monitor.robot.midtype",resinHome);
			// This is true only for the exact string "true", and a missing key gives false.
			newDeployType = StringUtils.equals((String) UtilProperties.getForPath("weaver.monitor.robot.newDeployType",resinHome), "true");
			if (midType ==null) {
				// Without a configured midtype the type is guessed from the lower-cased property
				// dump in the order shown, so apusic wins when bes.base also appears.
				String sysProp = System.getProperties().toString().toLowerCase();
				if (sysProp.contains("apusic")) {
					midType ="apusic";
				}else if (sysProp.contains("bes.base")) {
					midType ="bes";
				}else if (sysProp.contains("tongweb")) {
					midType ="tw";
				}
				else if (sysProp.contains("inforv10")) {
					midType ="inforv10";
				}
				else if (sysProp.contains("catalina.base")) {
					midType ="tomcat";
				}
			}
			if (midType ==null) {
				throw new RuntimeException("未读取到中间件类型配置");
			}
			if (StringUtils.equals(midType, "tw")) {
				appType = AppType.TONGWEB;
			}else if (StringUtils.equals(midType, "bes")) {
				appType = AppType.BES;
			}else if (StringUtils.equals(midType,"apusic")) {
				appType = AppType.APUSIC;
			}else if (StringUtils.equals(midType,"tomcat")) {
				appType = AppType.TOMCAT;
			}else if (StringUtils.equals(midType,"inforv10")) {
				appType = AppType.INFORV10;
			}else if (StringUtils.equals(midType,"fwcn")) {
				appType = AppType.FWCN;
			}else if (StringUtils.equals(midType,"bes955")) {
				appType = AppType.BES955;
			}else if (StringUtils.equals(midType,"tw8")) {
				appType = AppType.TONGWEB8;
			}else if (StringUtils.equals(midType,"pas")) {
				appType = AppType.PAS;
			}
			else if (StringUtils.equals(midType,"tas")) {
				appType = AppType.TAS;
			}
			else {
				throw new RuntimeException("未知的中间件类型"+midType);
			}
			 // Publishes the resolved home as the robot_home system property.
			 System.setProperty("robot_home", resinHome); 
			 System.out.println("appType:"+appType);
			 System.out.println("newDeployType:"+newDeployType);
			   logger.info("appType:"+appType);
		}
	    

	    private static class PropertiesUtilHolder {
	        private static final MonitroConfig instance = new MonitroConfig();
	    }



}
