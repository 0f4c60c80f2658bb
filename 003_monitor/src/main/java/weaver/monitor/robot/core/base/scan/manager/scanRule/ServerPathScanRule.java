/*
 * Pulls a server path, a Java path and two more values, dev and port, out of a list of text lines,
 * using configured key prefixes, line indexes and regular expressions. scanRuleMethod first checks
 * every line against each configured key. A configured line index then overrides the key result,
 * and for the server path only, a regular expression can do so instead. Found paths are trimmed
 * upward with parentPath. Settings are fixed at construction, and the result is always a
 * four-entry list.
 */
package weaver.monitor.robot.core.base.scan.manager.scanRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.exception.ScanRuleException;
import weaver.monitor.robot.core.base.scan.manager.ScanAdapter;
import weaver.monitor.robot.core.base.scan.manager.ScanMode;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.manager.ScanRuler;

/**
 * Every setting is a string: index and count settings hold decimal integers parsed each time they
 * are used, and a null or empty setting turns that lookup off.
 */
public class ServerPathScanRule extends ScanRuler implements ScanRuleGui{

	private static Logger logger = LogManager.getLogger(ServerPathScanRule.class);	

	public static final String SERVER_PATH_SCAN_RULE = "serverPathScanRule";
	public static final String SERVER_PATH_KEY = "serverPathKey";
	public static final String SERVER_PATH_INDEX = "serverPathIndex";
	public static final String SERVER_PATH_REGULAR = "serverPathRegular";
	public static final String JAVA_PATH_KEY = "javaPathKey";
	public static final String JAVA_PATH_INDEX = "javaPathIndex";
	public static final String JAVA_PATH_REGULAR = "javaPathRegular";
	public static final String PARENT_COUNT = "parentCount";
	public static final String JAVA_PARENT_COUNT = "javaParentCount";
	public static final String DEV_KEY = "devKey";
	public static final String PORT_KEY = "portKey";
	public static final String DEV_REGULAR = "devRegular";
	public static final String PORT_REGULAR = "portRegular";

	private String scanRuleName;
	private String serverPathKey;
	private String serverPathIndex;
	private String serverPathRegular;
	private String javaPathKey;
	private String javaPathIndex;
	private String javaPathRegular;
	private String parentCount;
	private String javaParentCount;
	private String devKey;
	private String portKey;
	private String devRegular;
	private String portRegular;

	public ServerPathScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, String serverPathKey,String serverPathIndex, String serverPathRegular, String javaPathKey, String javaPathIndex,String javaPathRegular, String parentCount,String javaParentCount,String devKey,String portKey,String devRegular,String portRegular){

		this.scanRuleName = scanRuleName;
		this.scanMode = scanMode;
		this.scanAdapter = scanAdapter;
		this.serverPathKey = serverPathKey;
		this.serverPathIndex = serverPathIndex;
		this.serverPathRegular = serverPathRegular;
		this.javaPathKey = javaPathKey;
		this.javaPathIndex = javaPathIndex;
		this.javaPathRegular = javaPathRegular;
		this.parentCount = parentCount;
		this.javaParentCount = javaParentCount;
		this.devKey = devKey;
		this.portKey = portKey;
		this.devRegular = devRegular;
		this.portRegular = portRegular;

	}

	/**
	 * Static factory taking the same arguments in the same order as the constructor, with no extra
	 * checks.
	 */
	public static ServerPathScanRule getServerPathScanRule(String scanRuleName, ScanMode scanMode,  ScanAdapter scanAdapter, String serverPathKey,String serverPathIndex, String serverPathRegular, String javaPathKey, String javaPathIndex,String javaPathRegular, String parentCount,String javaParentCount, String devKey,String portKey,String devRegular,String portRegular){

		return new ServerPathScanRule(scanRuleName,scanMode,scanAdapter,serverPathKey,serverPathIndex,serverPathRegular,javaPathKey,javaPathIndex,javaPathRegular,parentCount,javaParentCount,devKey,portKey,devRegular,portRegular);

	}

	@Override
	public Object scanRuleMethod(Object... params) throws ScanRuleException{

		// params[0] must be the list of lines to scan; any further params are ignored.
		List<String> resultArray  = (List<String>)params[0];
		List<String> paths = new ArrayList<String>();

		String serverPath = null;
		String javaPath = null;
		String dev = null;
		String port = null;

		// A key match overwrites the value each time, so when several lines start with the same
		// key, the last one wins; each path match is trimmed with parentPath right away.
		for(int i =0 ;i < resultArray.size() ; i++){
			String rs  = resultArray.get(i) ;
			if(StringUtils.isNotEmpty(serverPathKey)){
				if(rs.startsWith(serverPathKey)){
					serverPath = parseParams(resultArray, serverPath, i, rs, serverPathKey,serverPathRegular);

					serverPath = parentPath(serverPath,parentCount);
				}
			}
			if(StringUtils.isNotEmpty(javaPathKey)){
				if(rs.startsWith(javaPathKey)){
					javaPath = parseParams(resultArray, javaPath, i, rs, javaPathKey,javaPathRegular);

					javaPath = parentPath(javaPath,javaParentCount);
				}
			}
			if(StringUtils.isNotEmpty(devKey)){
				if(rs.startsWith(devKey)){
					dev = parseParams(resultArray, dev, i, rs, devKey,devRegular);
				}
			}
			if(StringUtils.isNotEmpty(portKey)){
				if(rs.startsWith(portKey)){
					port = parseParams(resultArray, port, i, rs, portKey,portRegular);
				}
			}
		}

		// The index takes priority over the key result: with serverPathIndex "2", the third line
		// becomes the path. A non-numeric or out-of-range index is printed and leaves the key
		// result in place.
		if(StringUtils.isNotEmpty(serverPathIndex)){
			try {
				serverPath = resultArray.get(Integer.parseInt(serverPathIndex));
				serverPath = parentPath(serverPath,parentCount);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		else if(StringUtils.isNotEmpty(serverPathRegular)){
			// The regex fallback runs only when no index is set. If the list is non-empty and no
			// line yields a non-null match, serverPath ends up null, replacing any key result.
			try {
				// first line that matches the regular expression wins
				for (String s : resultArray) {
					serverPath = matchingToString(s, serverPathRegular);
					if (serverPath != null) {
						break;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			serverPath = parentPath(serverPath,parentCount);
		}
		// The Java path has an index override but no regex fallback; javaPathRegular reaches the
		// result only through parseParams on key lines.
		if(StringUtils.isNotEmpty(javaPathIndex)){
			try {
				javaPath = resultArray.get(Integer.parseInt(javaPathIndex));
				javaPath = parentPath(javaPath,javaParentCount);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// The order of the four entries is fixed, and any entry may be null when nothing was
		// found.
		paths.add(serverPath);
		paths.add(javaPath);
		paths.add(dev);
		paths.add(port);

		return paths;

	}

	/**
	 * Returns the input unchanged unless it names an existing file or directory and a count is
	 * given.
	 */
	private String parentPath(String serverPath,String parentCount){
		try{
			File file = new File(serverPath);
			// Paths that do not exist on the local file system are never trimmed.
			if(!file.exists()){
				return serverPath;
			}
			// walk up the given number of parent directories
			if(parentCount != null && !"".equals(parentCount)){
				// Example: "/opt/app/bin" with count 2 gives "/opt". A non-numeric count throws
				// before the first step, so the input comes back unchanged. Climbing past the root
				// makes getParent return null, and the next new File(null) throws, so the result
				// is null.
				for(int j=0;j< Integer.parseInt(parentCount) ; j++){
					file = new File(serverPath);
					serverPath = file.getParent();
				}
			}
		}catch(Exception e){
			// Failures, including a null input, are only logged, and the method returns whatever
			// serverPath holds at that point.
			logger.error("serverPathScan error,file:{},error:{}", serverPath, e.getMessage());
		}
		return serverPath;
	}
	
	/**
	 * Plain accessors for the mode and adapter stored by the constructor in fields inherited from
	 * ScanRuler.
	 */
	@Override
	public ScanMode getScanMode() {
		return this.scanMode;
	}

	@Override
	public ScanAdapter getScanAdapter() {
		return this.scanAdapter;
	}

	@Override
	public String getScanRuleName() {
		return this.scanRuleName;
	}

	/**
	 * Getters for the settings; the shown code has no setters, so values never change after
	 * construction.
	 */
	public String getServerPathKey() {
		return serverPathKey;
	}

	public String getServerPathIndex() {
		return serverPathIndex;
	}

	public String getServerPathRegular() {
		return serverPathRegular;
	}

	public String getJavaPathKey() {
		return javaPathKey;
	}

	public String getJavaPathRegular() {
		return javaPathRegular;
	}

	public String getParentCount() {
		return parentCount;
	}

	public String getDevKey() {
		return devKey;
	}

	public String getDevRegular() {
		return devRegular;
	}

	public String getJavaPathIndex() {
		return javaPathIndex;
	}

	public String getJavaParentCount() {
		return javaParentCount;
	}

	public String getPortKey() {
		return portKey;
	}

	public String getPortRegular() {
		return portRegular;
	}
}
