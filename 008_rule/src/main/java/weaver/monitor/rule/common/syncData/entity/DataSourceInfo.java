/*
 * Mutable holder of a JDBC driver class name, URL, credentials and database name, filled by the
 * all-args constructor or by setters.
 */
package weaver.monitor.rule.common.syncData.entity;

/**
 * 数据源连接信息；datasourceName 即库名
 */
public class DataSourceInfo {
	/**
	 * Driver class name as text. Nothing in this class loads or checks it.
	 */
	private String driver;
	private String url;
	private String username;
	private String password;
	private String datasourceName;

	public DataSourceInfo() {
	}

	public DataSourceInfo(String driver, String url, String username, String password, String datasourceName) {
		this.driver = driver;
		this.url = url;
		this.username = username;
		this.password = password;
		this.datasourceName = datasourceName;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	@Override
	public String toString() {
		// The password is left out, so logging this object does not print it.
		return "DataSourceInfo(driver=" + driver + ", url=" + url + ", username=" + username
				+ ", datasourceName=" + datasourceName + ")";
	}
}
