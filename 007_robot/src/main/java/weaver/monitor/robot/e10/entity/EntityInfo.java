/*
 * Mutable holder for the settings of one monitored server install: Java executable, Resin config
 * and home paths, port, HTTPS flag, URL, IP, host, context path, root directory, watchdog port,
 * config timestamp and heap size. Each instance field has a plain getter and setter with no
 * validation, so callers may set and read values in any order. serverType and serverName are
 * public static fields instead, so a value written through any reference is seen by the whole JVM,
 * and they have no accessors.
 */
package weaver.monitor.robot.e10.entity;

public class EntityInfo {
	
    /**
     * @see java.lang.Object#Object()
     */
    public EntityInfo() {
        super();
    }
			
	/**
	 * Null until setJavaExe is called, like most String fields here; readers must check for null
	 * before use.
	 */
	private String javaExe=null;
	
	private String oriResinConf=null;
	private String oriResinHome=null;
	
	/**
	 * Port is kept as a String and starts as "80" with ecologyHttps false; the setters replace
	 * these defaults independently and never check that port and scheme agree.
	 */
	private String ecologyPort="80";
	private boolean ecologyHttps=false;
	private String ecologyUrl=null;
	private String ecologyIp=null;
	private String ecologyHost=null;
	/**
	 * Context path starts as "/" rather than null, so it is the one path-like field that is usable
	 * without being set.
	 */
	private String ecologyContext="/";
	private String ecologyRootDirectory=null;
	/**
	 * lnEncryptString is only stored and returned unchanged; no encryption or decoding happens in
	 * this class.
	 */
	private String lnEncryptString=null;
	
	private String watchdogPort=null;
	
	/**
	 * Starts at 0 until setResinConfLastModify stores a value; held as a long so a millisecond
	 * time fits.
	 */
	private long resinConfLastModify=0;
	
	/**
	 * Static and not final: one value shared by every instance and every caller, changed by direct
	 * assignment rather than a setter.
	 */
	public static String serverType=null;
	/**
	 * Fixed server-kind labels; since serverType is an ordinary String, compare it with equals,
	 * not ==.
	 */
	public static final String SERVER_TOMCAT="Tomcat";
	public static final String SERVER_RESIN="Resin";
	public static final String SERVER_TONG="Tong";
	public static final String SERVER_WEBLOGIC="WebLogic";
	
	/**
	 * Heap size is held as an unparsed String; no unit or range check is done here.
	 */
	private String xmx=null;

	/**
	 * Static like serverType, so it holds one name for the whole JVM, not one per instance.
	 */
	public static String serverName = null;
	
	/**
	 * @return javaExe
	 */
    public String getJavaExe() {
        return javaExe;
    }
    /**
     * @param javaExe javaExe
     */
    public void setJavaExe(String javaExe) {
        this.javaExe = javaExe;
    }
    /**
	 * @return oriResinConf
	 */
    public String getOriResinConf() {
        return oriResinConf;
    }
    /**
     * @param oriResinConf oriResinConf
     */
    public void setOriResinConf(String oriResinConf) {
        this.oriResinConf = oriResinConf;
    }
    /**
	 * @return oriResinHome
	 */
    public String getOriResinHome() {
        return oriResinHome;
    }
    /**
     * @param oriResinHome oriResinHome
     */
    public void setOriResinHome(String oriResinHome) {
        this.oriResinHome = oriResinHome;
    }
    /**
	 * @return ecologyPort
	 */
    public String getEcologyPort() {
        return ecologyPort;
    }
    /**
     * @param ecologyPort ecologyPort
     */
    public void setEcologyPort(String ecologyPort) {
        this.ecologyPort = ecologyPort;
    }
    /**
	 * @return ecologyHttps
	 */
    public boolean isEcologyHttps() {
        return ecologyHttps;
    }
    /**
     * @param ecologyHttps ecologyHttps
     */
    public void setEcologyHttps(boolean ecologyHttps) {
        this.ecologyHttps = ecologyHttps;
    }
    /**
	 * @return ecologyUrl
	 */
    public String getEcologyUrl() {
        return ecologyUrl;
    }
    /**
     * @param ecologyUrl ecologyUrl
     */
    public void setEcologyUrl(String ecologyUrl) {
        this.ecologyUrl = ecologyUrl;
    }
    /**
	 * @return ecologyIp
	 */
    public String getEcologyIp() {
        return ecologyIp;
    }
    /**
     * @param ecologyIp ecologyIp
     */
    public void setEcologyIp(String ecologyIp) {
        this.ecologyIp = ecologyIp;
    }   
    /**
	 * @return ecologyHost
	 */
    public String getEcologyHost() {
        return ecologyHost;
    }
    /**
     * @param ecologyHost ecologyHost
     */
    public void setEcologyHost(String ecologyHost) {
        this.ecologyHost = ecologyHost;
    }
    /**
	 * @return ecologyContext
	 */
    public String getEcologyContext() {
        return ecologyContext;
    }
    /**
     * @param ecologyContext ecologyContext
     */
    public void setEcologyContext(String ecologyContext) {
        this.ecologyContext = ecologyContext;
    }
    /**
	 * @return ecologyRootDirectory
	 */
    public String getEcologyRootDirectory() {
        return ecologyRootDirectory;
    }
    /**
     * @param ecologyRootDirectory ecologyRootDirectory
     */
    public void setEcologyRootDirectory(String ecologyRootDirectory) {
        this.ecologyRootDirectory = ecologyRootDirectory;
    }
    /**
	 * @return lnEncryptString
	 */
    public String getLnEncryptString() {
        return lnEncryptString;
    }
    /**
     * @param lnEncryptString lnEncryptString
     */
    public void setLnEncryptString(String lnEncryptString) {
        this.lnEncryptString = lnEncryptString;
    }
    /**
	 * @return watchdogPort
	 */
    public String getWatchdogPort() {
        return watchdogPort;
    }
    /**
     * @param watchdogPort watchdogPort
     */
    public void setWatchdogPort(String watchdogPort) {
        this.watchdogPort = watchdogPort;
    }
    /**
	 * @return resinConfLastModify
	 */
    public long getResinConfLastModify() {
        return resinConfLastModify;
    }
    /**
     * @param resinConfLastModify resinConfLastModify
     */
    public void setResinConfLastModify(long resinConfLastModify) {
        this.resinConfLastModify = resinConfLastModify;
    }
    public String getXmx() {
        return xmx;
    }
    public void setXmx(String xmx) {
        this.xmx = xmx;
    }
}
