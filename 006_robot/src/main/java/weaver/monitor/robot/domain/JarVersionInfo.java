package weaver.monitor.robot.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * Sorts by version, then by file time; version is compared element by element from the start.
 */
public class JarVersionInfo implements Comparable<JarVersionInfo>{
	private File f;
	
	private String file;
	
	private String fileMd5 = "";
	
	private String jarName;
	
	private String jarPath;
	
	private long lastModified;
	
	private String jar;
	
	private int versionNo;
	
	private int versionCount;
	
	/**
	 * Starts empty so comparing an instance whose version was never set does not fail on null.
	 */
	private long[] version = new long[0];

	private String originalVersion;
	
	public JSONObject getMainInfo() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("jarName", jarName);
		jsonObject.put("jarPath", jarPath);
		jsonObject.put("lastModified", lastModified);
		return jsonObject;
	}
	
	/**
	 * dataIndex values match keys of getMainInfo, and the two widths add up to 100%.
	 */
	public static JSONArray getColoums() {
		JSONArray coloums = new JSONArray();
		addColoum("jar包名", "jarName", "30%", coloums);
		addColoum("jar包路径", "jarPath", "70%", coloums);
		return coloums;
	}
	
	private static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
		JSONObject json = new JSONObject();
		json.put("title", columnName);
		json.put("dataIndex", columnField);
		json.put("width", width);
		coloums.add(json);
	}
	
	@Override
	public int compareTo(JarVersionInfo o) {
		long r = this.compareToVersion(o);
        if(r != 0)
            return r > 0 ? 1 : -1;

        long _r = o.getLastModified() - this.getLastModified();
        if(_r != 0)
            return _r > 0 ? 1 : -1;
        return 0;
	}
	
	/**
	 * Positive when o has the higher version. If one array is a prefix of the other, the longer
	 * one counts as higher, so [1,2,3] sorts before [1,2].
	 */
	private long compareToVersion(JarVersionInfo o) {
		int minLength = Math.min(this.version.length, o.getVersion().length);
		for (int i = 0 ; i < minLength; i++ ) {
			long diff = o.getVersion()[i] - this.version[i];
			if (diff != 0) {
				return diff;
			}
		}
		return o.getVersion().length - this.version.length;
	}
	
	public boolean isSnapshot() {
		// Case-insensitive match; file must be set first or this throws.
		return getFile().toUpperCase().endsWith("-SNAPSHOT.JAR");
	}

	public boolean isFeat() {
		return getFile().toUpperCase().contains(".FEAT");
	}

	public File getF() {
		return f;
	}

	public void setF(File f) {
		this.f = f;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	public String getJarPath() {
		return jarPath;
	}

	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getJar() {
		return jar;
	}

	public void setJar(String jar) {
		this.jar = jar;
	}

	public int getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(int versionNo) {
		this.versionNo = versionNo;
	}

	public int getVersionCount() {
		return versionCount;
	}

	public void setVersionCount(int versionCount) {
		this.versionCount = versionCount;
	}

	public long[] getVersion() {
		return version;
	}

	public void setVersion(long[] version) {
		this.version = version;
	}

	public String getOriginalVersion() {
		return originalVersion;
	}

	public void setOriginalVersion(String originalVersion) {
		this.originalVersion = originalVersion;
	}
}
