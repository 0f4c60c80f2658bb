/*
 * Keeps the JDBC settings of the application database and hands out connections built from them.
 * The single instance, made on first getInstance, loads saved settings from the config store,
 * copies JDBC driver jars into the latest rule-base path and tests the settings; if the test fails
 * it reads weaver.properties, where user and password may be replaced by values fetched over HTTP
 * and AES-decrypted. Settings that pass a test are written back to the config store. The driver
 * class names set the database type, which picks how the url is parsed for host, IP and database
 * name.
 */
package weaver.monitor.rule.common.db;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.util.AESCoder;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;

public class EAppDbService {
	
    private static final Logger logger = Logger.getLogger(EAppDbService.class);
    
    /**
     * Reads and writes the CONFIG_* keys that persist the connection settings between runs.
     */
    private static final BaseDbService baseDbService = BaseDbService.getInstance();
    
    /**
     * Root directory read from MonitorConfig; weaver.properties and the application lib directory
     * are both resolved under it.
     */
    private static final String ecologyRoot = (String) MonitorConfig.getProperty("ecologyRootDirectory");
    
	private static final File weaverPropFile = new File(ecologyRoot, "WEB-INF" + File.separator + "prop" + File.separator + "weaver.properties");
    
    /**
     * Shared and reloaded by each parseAppDbConfig call; Properties.load adds to existing entries
     * without clearing them, so keys from an earlier load stay if a newer file drops them.
     */
    private static final Properties weaverProp = new Properties();
    
    /**
     * Keys read from weaver.properties; DriverClasses holds class names separated by spaces.
     */
    public static final String PROP_DRIVER_CLASSES = "DriverClasses";
    
    public static final String PROP_URL = "ecology.url";
    
    public static final String PROP_USER = "ecology.user";
    
    public static final String PROP_PASSWORD = "ecology.password";
    
    /**
     * Keys under which the settings are saved in the config store through baseDbService.
     */
    public static final String CONFIG_DRIVER_CLASSES = "dbDriverClasses";
    
    public static final String CONFIG_URL = "dbEcologyUrl";
    
    public static final String CONFIG_USER = "dbEcologyUser";
    
    public static final String CONFIG_PASSWORD = "dbEcologyPassword";
    
    /**
     * Type codes produced by parseDbType; -1 means no known driver name was found.
     */
    public static final int DB_TYPE_UNKONW = -1;
    
    public static final int DB_TYPE_SQLSERVER = 1;
    
    public static final int DB_TYPE_ORACLE = 2;
    
    public static final int DB_TYPE_MYSQL = 3;

    public static final String DB_TYPE_STR_SQLSERVER = "SQLSERVER";
    
    public static final String DB_TYPE_STR_ORACLE = "ORACLE";
    
    public static final String DB_TYPE_STR_MYSQL = "MYSQL";
    
    public static final String DEFAULT_TEST_SQL = "select 1 from license";
    
    public static final String DRIVER_SQL_SERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    
    public static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
    
    /**
     * Set by checkToCopyDriverJars once a driver jar is found; being static, they stay set for the
     * life of the class.
     */
    public static boolean resinHasSqlDriver = false;
    
    public static boolean resinHasOracleDriver = false;
    
    public static boolean appHasSqlDriver = false;
    
    public static boolean appHasOracleDriver = false;
    
    public static boolean appHasMysqlDriver = false;
    
    private String[] driverClasses = null;
    
    private String url = null;
    
    private String user = null;
    
    private String password = null;
    
    /**
     * True only after testConnAndSetParamIfSuccess has succeeded, and false again after resetProp.
     */
    private boolean initParamSuccess = false;
    
    /**
     * Derived from driverClasses by parseDbType each time those classes change.
     */
    private int dbType = DB_TYPE_UNKONW;
    
    /**
     * Static initializers run in textual order, so this bean is looked up before the static block
     * below uses it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    
	// 上次连接失败的时间，连接成功后置0
	static Long lastTime;	
				
	static {
		try {
			// Changes the CONFIG_VALUE column of CLIENT_CONFIG to VARCHAR(200); any failure is
			// ignored so class loading goes on.
			jdbcTemplate.update("alter table CLIENT_CONFIG modify  CONFIG_VALUE VARCHAR(200)");
		} catch (Exception e) {
		}
		// Zero means no failure is recorded, so the first getConnection passes the back-off check
		// at once.
		lastTime = 0L;
    }
	
	/**
	 * Order matters: saved settings are tried first, and weaver.properties is parsed only when
	 * they fail the test. A thrown exception is logged and the instance is still built with
	 * whatever fields were set.
	 */
	private EAppDbService() {
		try {
			readInitProp();      
			checkToCopyDriverJars();
			if(!testConnection()){
				logger.info("使用旧的数据库密码，无法连接数据库：" + this.driverClasses + ";" + this.url + ";" + this.user);
				parseAppDbConfig();
			}
		}catch(Exception e) {
			logger.info("初始化数据库配置失败：" + this.driverClasses + ";" + this.url + ";" + this.user);
		}
    }
	
	/**
	 * The JVM initializes this holder class once, on the first getInstance call, so the
	 * constructor runs at most once.
	 */
	private static class AppDbServiceHolder {
		private static final EAppDbService appDbService = new EAppDbService();
	}
    
    public static EAppDbService getInstance() {
        return AppDbServiceHolder.appDbService;
    }
    
    private void parseAppDbConfig() {
    	// A missing or empty file leaves the current fields untouched.
    	if (!weaverPropFile.isFile() || weaverPropFile.length() <= 0) {
    		return;
    	}
		FileInputStream fileInput = null;
    	try {
    		fileInput = new FileInputStream(weaverPropFile);
    		weaverProp.load(fileInput);
    		// Splitting on single spaces leaves empty entries for repeated spaces; the blank check
    		// drops them, e.g. "a  b" gives [a, b].
    		String[] classNames = weaverProp.getProperty(PROP_DRIVER_CLASSES, "").split(" ");
    		List<String> cs = new ArrayList<String>();
    		for (String className : classNames) {
    			if (StringUtils.isNotBlank(className)) {
    				cs.add(className);
    			}
    		}
    		this.user = weaverProp.getProperty(PROP_USER, "");
    		this.password = weaverProp.getProperty(PROP_PASSWORD, "");
    		this.driverClasses = cs.toArray(new String[0]);
    		this.url = weaverProp.getProperty(PROP_URL);
    		this.dbType = parseDbType(driverClasses);
    		// Saves the file values before the remote step, so they are kept even if the HTTP
    		// call, decryption or JSON parsing throws and skips the second save.
    		saveInitProp(this.driverClasses, this.url, this.user, this.password);
    		//远程获取数据库连接信息密码，用户
			if(this.user.length()>10) {
				String url = "/join/monitorXOperation.jsp?op=getSecPaw&dataType=obj";
	        	String encrypted = AppHttpClient.getInstance().httpGet(url);
	        	encrypted = encrypted.trim();
	        	String result = AESCoder.decrypt(encrypted);
	        	JSONObject rs = new JSONObject(result);
	        	this.user = rs.optString("user");
	        	this.password = rs.optString("pasword");
	        	logger.info("开始远程解析数据库信息"+this.driverClasses + ";" + url + ";" + this.user);
			}
    		
    		saveInitProp(this.driverClasses, this.url, this.user, this.password);
    	} catch (Throwable t) {
    		logger.error("load weaver.properties fail !!!", t);
    	} finally {
    		IOUtils.closeQuietly(fileInput);
    	}
    }
    
	private void readInitProp() {
		try {
			// The "" default keeps split from running on a missing value; the other keys have no
			// default.
			String[] classNames = baseDbService.queryConfigValue(CONFIG_DRIVER_CLASSES, "").split(" ");
			List<String> cs = new ArrayList<String>();
			for (String className : classNames) {
				if (StringUtils.isNotBlank(className)) {
					cs.add(className);
				}
			}
			this.driverClasses = cs.toArray(new String[0]);
			this.url = baseDbService.queryConfigValue(CONFIG_URL);
			this.dbType = parseDbType(driverClasses);
			this.user = baseDbService.queryConfigValue(CONFIG_USER);
			this.password = baseDbService.queryConfigValue(CONFIG_PASSWORD);
		} catch (Throwable t) {
		}
	}
    
    /**
     * Sets new values without testing or saving them; dbType falls back to unknown, so callers
     * need a successful test to restore the type and initParamSuccess.
     */
    public void resetProp(String[] driverClasses, String url, String user, String password) {
    	this.driverClasses = driverClasses;
		this.url = url;
		this.user = user;
		this.password = password;
		this.initParamSuccess = false;
		this.dbType = DB_TYPE_UNKONW;
    }

    /**
     * driverClasses 以空格连接后保存
     */
    private void saveInitProp(String[] driverClasses, String url, String user, String password) {
		// All four updates share one try, so a failure stops the remaining writes and is only
		// logged.
		try {
			logger.info("saveInitProp  driverClasses,url,user"+driverClasses + "," + url + "," + user);
			baseDbService.updateConfigValue(CONFIG_DRIVER_CLASSES, StringUtils.join(driverClasses, " "));
			baseDbService.updateConfigValue(CONFIG_URL, url);
			baseDbService.updateConfigValue(CONFIG_USER, user);
			baseDbService.updateConfigValue(CONFIG_PASSWORD, password);
		} catch (Throwable t) {
			logger.error("saveInitProp fail !!!", t);
		}
    }
    
    private void checkToCopyDriverJars() {
    	if (StringUtils.isEmpty(ecologyRoot)) {
			return;
		}
    	try {
    		// Jars are copied only when the latest "rule-base" rule has a path; that path is the
    		// copy target.
    		RuleClusterInfo info = RuleRecorder.getInstance().getLatestRule("rule-base");
    		if(info!=null&&info.getRulePath()!=null){
    			FileFilter jdbcJarFilter = new FileFilter() {
    				@Override
    				public boolean accept(File file) {
    					String name = file.getName().toLowerCase();
    					// Accepted files are over 50 KB, end in .jar or .zip, contain "jdbc",
    					// "ora" or "mysql-connector" in the lower-cased name, and open as a jar
    					// archive.
    					if (file.length() > 50 * 1024
    							&& name != null && (name.endsWith(".jar") || name.endsWith(".zip"))
    							&& (name.indexOf("jdbc") >= 0 || name.indexOf("ora") >= 0 ||
    							(name.indexOf("mysql-connector") != -1 && file.length() > 10 * 1024))) {
    						try {
    							new JarFile(file).close();
    							return true;
    						} catch (Exception e) {
    							return false;
    						}
    					}
    					return false;
    				}
    			};
    			List<File> toCopyFiles = new ArrayList<File>();
    			// Turns the class name into its archive entry path, e.g.
    			// com/microsoft/sqlserver/jdbc/SQLServerDriver.class.
    			String sqlServerClass = DRIVER_SQL_SERVER.replace(".", "/") + ".class";
    			String oracleClass = DRIVER_ORACLE.replace(".", "/") + ".class";
    			File resinLibDir = new File((String) MonitorConfig.getProperty("oriServerHome"), "lib");
    			File appLibDir = new File(ecologyRoot, "WEB-INF" + File.separator + "lib");
    			// If a directory cannot be listed, listFiles gives null, the loop throws, and the
    			// outer catch logs it, so nothing is copied.
    			File[] resinJdbcs = resinLibDir.listFiles(jdbcJarFilter);
    			for (File jar : resinJdbcs) {
    				logger.info("初始化jar:" + jar.getName());
    				// Only the first SQL Server jar and the first Oracle jar are taken, while
    				// every jar with "mysql" in its name is taken; the else-if order means a jar
    				// is checked for MySQL only if it did not match a driver just taken.
    				if (!resinHasSqlDriver && ZipUtils.containsEntry(jar, sqlServerClass)) {
    					resinHasSqlDriver = true;
    					toCopyFiles.add(jar);
    				} else if (!resinHasOracleDriver && ZipUtils.containsEntry(jar, oracleClass)) {
    					resinHasOracleDriver = true;
    					toCopyFiles.add(jar);
    				} else if (jar.getName().indexOf("mysql") != -1) {
    					toCopyFiles.add(jar);
    				}
    			}
    			File[] appJdbcs = appLibDir.listFiles(jdbcJarFilter);
    			for (File jar : appJdbcs) {
    				// Application jars add a SQL Server or Oracle driver only when the server lib
    				// had none for that type and no earlier application jar supplied one.
    				if (!resinHasSqlDriver && !appHasSqlDriver && ZipUtils.containsEntry(jar, sqlServerClass)) {
    					appHasSqlDriver = true;
    					toCopyFiles.add(jar);
    				} else if (!resinHasOracleDriver && !appHasOracleDriver && ZipUtils.containsEntry(jar, oracleClass)) {
    					appHasOracleDriver = true;
    					toCopyFiles.add(jar);
    				} else if (jar.getName().indexOf("mysql") != -1) {
    					toCopyFiles.add(jar);
    				}
    			}
    			File curBaseRuleLibDir = new File(info.getRulePath());
    			copyFilesToDirectoryQuietly(toCopyFiles, curBaseRuleLibDir);
    		}
    	} catch (Throwable t) {
    		logger.error("checkToCopyDriverJars fail !!!", t);
    	}
    }
    
    private void copyFilesToDirectoryQuietly(List<File> fs, File dir) {
    	if (fs == null || dir == null) {
			return;
		}
    	for (File f : fs) {
    		try {
    			String name = f.getName().toLowerCase();
    			if (!name.endsWith(".jar")) {
    				// A .zip is saved under its lower-cased base name with .jar, e.g. ojdbc14.zip
    				// becomes ojdbc14.jar; jars keep their own name.
    				File destFile = new File(dir, name.substring(0, name.lastIndexOf(".")) + ".jar");
    				FileUtils.copyFile(f, destFile);
    			} else {
    				FileUtils.copyFileToDirectory(f, dir);
    			}
    		} catch (Throwable t) {
    		}
    	}
    }
    
    /**
     * Case-sensitive substring test over the array, skipping null entries; the array itself must
     * not be null.
     */
    private static boolean hasStr(String[] source, String keys) {
    	for (String s : source) {
    		if (s != null && s.indexOf(keys) >= 0) {
    			return true;
    		}
    	}
        return false;
    }
    
    /**
     * Loading each class lets the driver register itself. A class that fails does not stop the
     * remaining loads, and the error is only printed.
     */
    private static void initDrivers(String[] driverClasses) {
    	try {
	    	for (String driverClassName : driverClasses) {
	    		try {
	    			Class.forName(driverClassName);
	    		} catch (Throwable t) {
	    			t.printStackTrace();
	    		}
	    	}
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }

	public Connection getConnection() throws SQLException {
		
		// 上次连接失败后的一段时间内不再尝试连接
		if(System.currentTimeMillis()-lastTime<20*60*60) {
			return null;
		}
		// A failure is on record and the back-off has passed, so settings are reloaded from
		// weaver.properties before the retry.
		if(lastTime!=0L) {
			parseAppDbConfig();
		}
		
		try {
			initDrivers(this.driverClasses);
			Connection conn = DriverManager.getConnection(url, user, password);
			lastTime =  0L;//连接正常将时间置0
			return conn;
		} catch (SQLException e) {
			// Starts the back-off window; the exception is still rethrown to the caller.
			lastTime = System.currentTimeMillis();
			logger.error("连接app数据库失败");
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * 强制使用指定的参数，以便支持未验证成功前的测试连接
     */
    public Connection getConnection(String[] driverClasses, String url, String user, String password) throws SQLException {
        // Uses only the given settings: no back-off, and the instance fields and lastTime stay
        // unchanged.
        try {
        	initDrivers(driverClasses);
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
        	logger.error("连接app数据库失败", e);
            throw e;
        }
    }
    
    public ResultSet executeQuery(String sql) throws SQLException {
    	// Gets null during the back-off window, and this method then returns null too.
    	Connection con = getConnection();
    	if (con != null) {
        	Statement stmt = null;
        	boolean queried = false;
        	try {
        		stmt = con.createStatement();
        		ResultSet rs = stmt.executeQuery(sql);
        		// After a successful query the statement and connection are left open and stay
        		// reachable through the returned ResultSet; the statement is closed here only when
        		// the query failed.
        		queried = true;
        		return rs;
        	} finally {
        		if (!queried && stmt != null) {
        			try {
        				stmt.close();
        			} catch (Exception e) {
        				// do nothing
        			}
        		}
        	}
    	}
    	return null;
    }

    /**
     * Returns the update count, or -1 when no connection was given because of the back-off; the
     * statement and connection are always closed.
     */
    public int executeUpdate(String sql) throws SQLException {
    	Connection con = getConnection();
    	if (con != null) {
        	Statement stmt = null;
        	try {
        		stmt = con.createStatement();
        		return stmt.executeUpdate(sql);
        	} finally {
        		if (stmt != null) {
        			try {
        				stmt.close();
        			} catch (Exception e) {
        				// do nothing
        			}
        		}
        		try {
        			con.close();
        		} catch (Exception e) {
        			// do nothing
        		}
        	}
    	}
    	return -1;
    }
    
    public boolean testConnection() {
    	return testConnection(DEFAULT_TEST_SQL);
    }

    /**
     * 不抛出异常
     */
    public boolean testConnection(String testSql) {
    	try {
    		// A successful test also stores these values and saves them to the config store.
    		return testConnAndSetParamIfSuccess(this.driverClasses, this.url, this.user, this.password, testSql);
    	} catch (Throwable t) {
    		logger.error("testConnection fail !!!", t);
    		return false;
    	}
    }

    public boolean testConnAndSetParamIfSuccess(String[] driverClasses, String url, String user, String password, String testSql) throws SQLException {
		// On failure the fields stay as they were; a SQLException from the test reaches the
		// caller.
		if (testConnection(driverClasses, url, user, password, testSql)) {
			this.driverClasses = driverClasses;
			this.url = url;
			this.user = user;
			this.password = password;
			// The type is recomputed from the new classes, e.g. ["oracle.jdbc.OracleDriver"] gives
			// DB_TYPE_ORACLE.
			this.dbType = parseDbType(this.driverClasses);
			this.initParamSuccess = true;
			//保存连接成功的数据库信息
			saveInitProp(this.driverClasses, this.url, this.user, this.password);
			return true;
		}
		return false;
    }
    
    /**
     * The checks run in order, so sqlserver wins over oracle and mysql when several names match; a
     * list such as ["com.mysql.jdbc.Driver"] gives DB_TYPE_MYSQL.
     */
    private int parseDbType(String[] driverClasses) {
    	if (hasStr(driverClasses, "sqlserver")) {
    		return DB_TYPE_SQLSERVER;
    	} else if (hasStr(driverClasses, "oracle")) {
    		return DB_TYPE_ORACLE;
    	} else if (hasStr(driverClasses, "mysql")) {
    		return DB_TYPE_MYSQL;
    	}
    	return DB_TYPE_UNKONW;
    }
    
    public boolean testConnection(String[] driverClasses, String url, String user, String password, String testSql) throws SQLException {
		// Returns false without contacting the database when any setting is blank or no driver
		// name shows a known type.
		if (driverClasses == null || driverClasses.length == 0
				|| StringUtils.isBlank(url)
				|| StringUtils.isBlank(user)
				|| StringUtils.isBlank(password)) {
			return false;
		}
		int type = parseDbType(driverClasses);
		if (type == DB_TYPE_UNKONW) {
			return false;
		}
    	Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
    	try {
	    	initDrivers(driverClasses);
            con = DriverManager.getConnection(url, user, password);
            stmt = con.createStatement();
            rs = stmt.executeQuery(testSql);
            // True once the query runs, whatever rows it gives; with the default "select 1 from
            // license" the license table must exist, or a SQLException is thrown.
            return true;
    	} finally {
    		// Closes in reverse order of opening and ignores close errors so every resource is
    		// still closed.
    		if (rs != null) {
    			try {
    				rs.close();
    			} catch (Exception e) {
    			}
    		}
    		if (stmt != null) {
    			try {
    				stmt.close();
    			} catch (Exception e) {
    			}
    		}
            if (con != null) {
            	try {
            		con.close();
            	} catch (Exception e) {
            	}
            }
    	}
    }
    
    /**
     * 解析app数据库ip地址
     */
    public String getDbIp() {
    	if (StringUtils.isBlank(url)) {
    		return "";
    	}
    	Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");//匹配IP地址的正则
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
        	return matcher.group(0);
        }
        // With no IP in the url, the host name is resolved; a failed lookup is logged and "" is
        // returned.
        String domainName = getDbDomainName();
        if (StringUtils.isNotBlank(domainName)) {
        	InetAddress address;
	    	try {
				address = InetAddress.getByName(domainName);
				String ip=address.getHostAddress().toString();//获得IP
				return ip;
			}catch (UnknownHostException e) {
				logger.error("域名["+domainName+"]解析ip失败", e);
			}
        }
        return "";
    }
    
    /**
     * 解析app数据库域名
     */
    public String getDbDomainName() {
    	// Expects url to be set, as a null url throws here before the try; a url that already
    	// holds an IP gives "", since getDbIp handles that case.
    	Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");//匹配IP地址的正则
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
        	return "";
        }
        String domainName = "";
        try {
	        if (this.dbType == DB_TYPE_SQLSERVER) {
	        	int domainBegin = "jdbc:sqlserver://".length();
	        	int dbNameBegin = StringUtils.lastIndexOf(url, ":");
	        	domainName = url.substring(domainBegin, dbNameBegin);
	        } else if (this.dbType == DB_TYPE_ORACLE) {
	        	if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) { // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.1.167)(PORT=1521)(PROTOCOL=TCP)(HOST=192.168.1.168)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=devdb)))
	        		// (HOST=xxxxx)(PORT=
	        		List<String> domainList = new ArrayList<String>();
	        		int hostBegin = 0;
	        		int hostEnd = 0;
	        		do {
	        			// Each pass finds the next "host" and reads its value up to ")", e.g.
	        			// (HOST=dbhost1)(PORT=1521) gives dbhost1; the loop ends when no "host" is
	        			// left, and the first host found is returned.
	        			hostBegin = StringUtils.indexOfIgnoreCase(url, "host", hostBegin);
	        			if (hostBegin >= 0) {
	        				hostEnd = url.indexOf(")", hostBegin);
	        				String host = url.substring(hostBegin, hostEnd);
	        				hostBegin = hostEnd;
	        				String domainTemp = host.split("=")[1].trim();
	        				domainList.add(domainTemp);
	        			}
	        		} while(hostBegin >= 0 && hostEnd >= 0);
	        		if (!domainList.isEmpty()) {
	        			domainName = domainList.get(0);
	        		}
	        		return domainName;
	        	}
	        	// Takes the text between "@" and the last "/" with slashes and any port removed, e.g.
	        	// @//dbhost:1521/orcl gives dbhost.
	        	int begin = url.indexOf("@");
	        	int end = url.lastIndexOf("/");
	        	// A url with no "/" after "@", such as @dbhost:1521:orcl, gives end below begin +
	        	// 1, so the name stays "".
	        	if (end > begin + 1) {
	        		domainName = url.substring(begin + 1, end).replace("/", "").replace("\\", "");
	        		if (domainName.indexOf(":") >= 0) {
	        			domainName = domainName.substring(0, domainName.indexOf(":"));
	        		}
	        	}
	        } else if(this.dbType == DB_TYPE_MYSQL) { 
	            int domainBegin = "jdbc:mysql://".length();
	        	int dbNameBegin = StringUtils.lastIndexOf(url, ":");
	        	domainName = url.substring(domainBegin, dbNameBegin);
	        }
        } catch (Exception e) {}
        return domainName;
    }
    
    public String getDbName() {
    	if (StringUtils.isBlank(url)) {
    		return "";
    	}
    	if (this.dbType == DB_TYPE_SQLSERVER) {
    		// Takes the text after the first "=", e.g. ...;DatabaseName=db gives db; a url with no
    		// "=" throws here.
    		String databaseName = url.split("=")[1];
    		return databaseName;
		} else if (this.dbType == DB_TYPE_MYSQL){
			// Drops any query parameters after "?" before taking the last "/" segment.
			int paramBegin = url.indexOf("?");
			String databaseNameTmp = paramBegin >= 0 ? url.substring(0, paramBegin) : url;
		    String databaseName = databaseNameTmp.substring(databaseNameTmp.lastIndexOf("/") + 1, databaseNameTmp.length());
		    System.out.println("databaseName:"+databaseName);
		    return databaseName;
		}
    	// oracle ...
    	else {
    		// Also reached when dbType is unknown. For a DESCRIPTION url the SERVICE_NAME value is
    		// returned, or "" when there is none.
    		if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) { // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.1.167)(PORT=1521)(PROTOCOL=TCP)(HOST=192.168.1.168)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=devdb)))
				// (SERVICE_NAME=
				int begin = StringUtils.indexOfIgnoreCase(url, "service_name");
				if (begin >= 0) {
					int end = url.indexOf(")", begin);
					String dbNameTemp = url.substring(begin, end);
					String dbName = dbNameTemp.split("=")[1].trim();
					return dbName;
				}
			} else {
	    		// Tries the last "/" segment first, e.g. @//dbhost:1521/orcl gives orcl, then the
	    		// last ":" segment, e.g. @dbhost:1521:orcl gives orcl.
	    		String[] urlSplit = url.split("/");
				if (urlSplit.length > 1) {
					String dbName = urlSplit[urlSplit.length - 1];
					return dbName;
				}
				urlSplit = url.split(":");
				if (urlSplit.length > 1) {
					String dbName = urlSplit[urlSplit.length - 1];
					return dbName;
				}
			}
    	}
    	return "";
    }
    
    public boolean isInitParamSuccess() {
    	return this.initParamSuccess;
    }
    
    public String[] getDriverClasses() {
    	return driverClasses;
    }

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getDbType() {
		return dbType;
	}
	
	/**
	 * Maps the type code to its name, giving "" for an unknown type.
	 */
	public String getDbTypeString() {
		return this.dbType == DB_TYPE_SQLSERVER ? DB_TYPE_STR_SQLSERVER :
			(this.dbType == DB_TYPE_ORACLE ? DB_TYPE_STR_ORACLE : 
				(this.dbType == DB_TYPE_MYSQL ? DB_TYPE_STR_MYSQL : "")
			);
	}
    
}
