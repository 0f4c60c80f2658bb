/*
 * Plain holder for a URL, user name and password plus a long fileTime. Getters and setters pass
 * values straight through with no checks, so the Strings stay null and fileTime stays 0 until set.
 */
package weaver.monitor.robot.e10.entity;

public class EntityWeaverProp {
	/**
	 * Remains 0 until setFileTime is called, so 0 means no time has been stored yet.
	 */
	private long fileTime = 0;
	
	private String ecologyUrl;
	private String ecologyUser;
	/**
	 * Password is kept as a plain String and getEcologyPassword returns it exactly as stored.
	 */
	private String ecologyPassword;
	/**
	 * @return FileTime
	 */
    public long getFileTime() {
        return fileTime;
    }
    /**
     * @param fileTime FileTime
     */
    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

	/**
	 * @return EcologyUrl
	 */
	public String getEcologyUrl() {
		return ecologyUrl;
	}
	/**
	 * @param ecologyUrl EcologyUrl
	 */
	public void setEcologyUrl(String ecologyUrl) {
		this.ecologyUrl = ecologyUrl;
	}
	/**
	 * @return EcologyUser
	 */
	public String getEcologyUser() {
		return ecologyUser;
	}
	/**
	 * @param ecologyUser EcologyUser
	 */
	public void setEcologyUser(String ecologyUser) {
		this.ecologyUser = ecologyUser;
	}
	/**
	 * @return EcologyPassword
	 */
	public String getEcologyPassword() {
		return ecologyPassword;
	}
	/**
	 * @param ecologyPassword EcologyPassword
	 */
	public void setEcologyPassword(String ecologyPassword) {
		this.ecologyPassword = ecologyPassword;
	}
}
