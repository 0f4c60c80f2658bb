/*
 * Holds metadata for one jar file and orders jars so that the newest sorts first. compareTo breaks
 * ties in turn by numeric version parts, last-modified time, fake version parts and file-name
 * length. It also builds JSON rows and column definitions for a table of jars.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.File;
import java.util.Arrays;

@Data
public class JarVersionInfo implements Comparable<JarVersionInfo> {
    private File f;
    private String file;
    private String fileMd5 = "";

    private String jarName;
    private String jarPath;
    private long lastModified;

    private String jar;
    private String jGroup;
    private int versionNo;
    private int versionCount;
    private long[] version = new long[0];
    private long[] fakeVersion = new long[0];
    private String originalVersion;


    public JSONObject getMainInfo() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("jarName", jarName);
        jsonObject.put("jarPath", jarPath);
        jsonObject.put("lastModified", lastModified);

        return jsonObject;
    }

    /**
     * The dataIndex values match the jarName and jarPath keys written by getMainInfo, so its rows
     * fill these two columns.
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
        // Each step yields a negative result when this jar is newer, so an ascending sort lists
        // the newest first. Long differences are reduced to -1 or 1 so they fit the int result.
        long r = compareToVersion(o);
        if (r != 0) {
            return r > 0 ? 1 : -1;
        }

        long _r = o.getLastModified() - this.getLastModified();
        if (_r != 0) {
            return _r > 0 ? 1 : -1;
        }
        long __r = compareToFakeVersion(o);
        if (__r != 0) {
            return __r > 0 ? 1 : -1;
        }

        // On a full tie the shorter file name sorts first; file must be non-null here.
        long ___r = this.file.length() - o.file.length();
        if (___r != 0) {
            return ___r > 0 ? 1 : -1;
        }
        return 0;
    }

    private long compareToVersion(JarVersionInfo o) {
        int minLength = Math.min(this.version.length,
                o.getVersion().length);
        for (int i = 0; i < minLength; i++) {
            // For example, this [1,2] against o [1,3] gives 1 at index 1, so this sorts after o.
            long diff = o.getVersion()[i] - this.version[i];
            if (diff != 0) {
                return diff;
            }
        }
        // When one array is a prefix of the other, the longer one sorts first: [1,2] against
        // [1,2,0] gives 1.
        return o.getVersion().length - this.version.length;
    }

    private long compareToFakeVersion(JarVersionInfo o) {
        int minLength = Math.min(this.fakeVersion.length,
                o.getFakeVersion().length);
        for (int i = 0; i < minLength; i++) {
            long diff = o.getFakeVersion()[i] - this.fakeVersion[i];
            if (diff != 0) {
                return diff;
            }
        }
        return o.getFakeVersion().length - this.fakeVersion.length;
    }

    public boolean isSnapshot() {
        return this.getFile().toUpperCase().endsWith("-SNAPSHOT.JAR");
    }

    public boolean isFeat() {
        return this.getFile().toUpperCase().contains(".FEAT");
    }
}
