/*
 * Describes a client environment: the client and customer identity, container, database and OS
 * details, version and label markers, license data and a cloud-deployment flag. It is a mutable
 * bean whose accessors only read and write fields. Most String fields start as null, while osArch,
 * osName and langid start as an empty string and cloudDeploy starts as false, so readers should
 * expect both null and empty values.
 */
package weaver.monitor.upgrade.domain;

public class EnvInfoVO {
	private String envId;// 客户端id信息
	private String storageId;// 存储标识
	/**
	 * Only stored here; this class does no encryption with it.
	 */
	private String encryptId;// 生成的uuid 用作加密时的密码
	private String containerType;// 容器类型 tomcat resin jetty
	private String customerId;// 客户id
	private String customerIdOld;// 老版本的客户id
	private String customerName;// 客户名称
	/**
	 * Held as a String, so no ordering or comparison of labels happens in this class.
	 */
	private String maxLabel; // 当前使用的最大标签
	private String sysVersion; // 当前具体版本
	/**
	 * Kept as a String; no set of accepted methods is enforced here.
	 */
	private String exportMD5Type; // 升级包加密方式
	private String dbType; // 数据库类型
	private String technologySelection;// 技术选型
	private String emonitorVersion;// 版本信息
	private String upgradeToolVersion;// 升级助手版本号
	private String licenseCode;// license code
	private String createTime;// 创建时间
	/**
	 * These three start as empty strings, so their getters return "" rather than null until a
	 * setter runs; a setter can still store null.
	 */
	private String osArch = "";// 操作系统的版本（64位/32位）
	private String osName = "";// 操作系统的版本
	private String langid = "";// 产品版本信息
	/**
	 * Set independently of lastCombChangeService; nothing here keeps the two in step.
	 */
	private String lastCombChangeLabel;// 最后一次组合修改的标签
	private String lastCombChangeService;// 最后一次组合修改修改的服务
	private String specialApp; // 特殊应用信息
	/**
	 * Primitive, so it is never null; its getter uses the boolean form isCloudDeploy, which bean
	 * mappers read as the property cloudDeploy.
	 */
	private boolean cloudDeploy = false; // 是否云部署客户

	public String getEnvId() {
		return envId;
	}

	public void setEnvId(String envId) {
		this.envId = envId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerIdOld() {
		return customerIdOld;
	}

	public void setCustomerIdOld(String customerIdOld) {
		this.customerIdOld = customerIdOld;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getStorageId() {
		return storageId;
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public boolean isCloudDeploy() {
		return cloudDeploy;
	}

	public void setCloudDeploy(boolean cloudDeploy) {
		this.cloudDeploy = cloudDeploy;
	}

	public String getMaxLabel() {
		return maxLabel;
	}

	public void setMaxLabel(String maxLabel) {
		this.maxLabel = maxLabel;
	}

	public String getEncryptId() {
		return encryptId;
	}

	public void setEncryptId(String encryptId) {
		this.encryptId = encryptId;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getExportMD5Type() {
		return exportMD5Type;
	}

	public void setExportMD5Type(String exportMD5Type) {
		this.exportMD5Type = exportMD5Type;
	}

	public String getEmonitorVersion() {
		return emonitorVersion;
	}

	public void setEmonitorVersion(String emonitorVersion) {
		this.emonitorVersion = emonitorVersion;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getUpgradeToolVersion() {
		return upgradeToolVersion;
	}

	public void setUpgradeToolVersion(String upgradeToolVersion) {
		this.upgradeToolVersion = upgradeToolVersion;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getTechnologySelection() {
		return technologySelection;
	}

	public void setTechnologySelection(String technologySelection) {
		this.technologySelection = technologySelection;
	}

	public String getLangid() {
		return langid;
	}

	public void setLangid(String langid) {
		this.langid = langid;
	}

	public String getLastCombChangeLabel() {
		return lastCombChangeLabel;
	}

	public void setLastCombChangeLabel(String lastCombChangeLabel) {
		this.lastCombChangeLabel = lastCombChangeLabel;
	}

	public String getLastCombChangeService() {
		return lastCombChangeService;
	}

	public void setLastCombChangeService(String lastCombChangeService) {
		this.lastCombChangeService = lastCombChangeService;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getSpecialApp() {
		return specialApp;
	}

	public void setSpecialApp(String specialApp) {
		this.specialApp = specialApp;
	}
}
