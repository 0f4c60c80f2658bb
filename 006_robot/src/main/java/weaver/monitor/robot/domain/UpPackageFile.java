package weaver.monitor.robot.domain;

import weaver.monitor.robot.entity.PackageCategoryEnum;
import weaver.monitor.robot.entity.PackageTypeEnum;

/**
 * Holds one upgrade package's file names, paths, codes and classification. Setters do no checking,
 * so every field except scanned stays null until it is set.
 */
public class UpPackageFile{

	private String pgFileName;

	private String packageFullPath;
	
	private String decryptPgFullPath;

	private String pgCode;

	private String checkCode;
	
	/**
	 * packageType and packageCategory may be null until set; anything reading them must allow for
	 * that.
	 */
	private PackageTypeEnum packageType;
	
	private String content;
	
	private String packageNo;
	
	private PackageCategoryEnum packageCategory;

	private String rootDir;
	
	// 是否已经被扫描过
	private boolean scanned = false;
	
	public String getPgFileName() {
		return pgFileName;
	}

	public void setPgFileName(String pgFileName) {
		this.pgFileName = pgFileName;
	}

	public String getPackageFullPath() {
		return packageFullPath;
	}

	public void setPackageFullPath(String packageFullPath) {
		this.packageFullPath = packageFullPath;
	}

	public String getPgCode() {
		return pgCode;
	}

	public void setPgCode(String pgCode) {
		this.pgCode = pgCode;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPackageNo() {
		return packageNo;
	}

	public void setPackageNo(String packageNo) {
		this.packageNo = packageNo;
	}

	public PackageTypeEnum getPackageType() {
		return packageType;
	}

	public void setPackageType(PackageTypeEnum packageType) {
		this.packageType = packageType;
	}
	
	public PackageCategoryEnum getPackageCategory() {
		return packageCategory;
	}

	public void setPackageCategory(PackageCategoryEnum packageCategory) {
		this.packageCategory = packageCategory;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getDecryptPgFullPath() {
		return decryptPgFullPath;
	}

	public void setDecryptPgFullPath(String decryptPgFullPath) {
		this.decryptPgFullPath = decryptPgFullPath;
	}

	public boolean isScanned() {
		return scanned;
	}

	/**
	 * scanned starts false and changes only through this setter.
	 */
	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}
}
