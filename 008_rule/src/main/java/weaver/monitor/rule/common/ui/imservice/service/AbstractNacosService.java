/*
 * Reads and caches configuration for a module install, and writes updated files under a dated
 * folder below the working directory. load clears old output through preLoad, then stores the
 * entry names of the service folder in files. The loadPropertiesByType overloads read a properties
 * or txt config once per file name and keep the result in an instance-wide cache guarded by the
 * instance lock. init lets the subclass refresh its settings through initProperties, then hands
 * the target path and both property sets to updateNacos.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.InputStreamResource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.common.util.FileUtils;
import weaver.monitor.rule.common.ui.imservice.common.util.PropertiesUtils;
import weaver.monitor.rule.common.ui.services.InstallBaseService;

public abstract class AbstractNacosService extends InstallBaseService implements NacosService {

    /**
     * Working directory at construction time; every path in this class is built under it.
     */
    public final String filePath = System.getProperty("user.dir");

    /**
     * Cache keyed only by file name, so a later call with the same name but another type or folder
     * gets the first result.
     */
    private final Map<String, Properties> stringPropertiesMap = new HashMap<>();

    public List<String> files = null;

    /**
     * Shared formatter used for the field initializer below; init builds its own.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Computed once when the object is created, so it keeps the creation day for the life of the
     * object; the value ends with a separator.
     */
    public String newFileName =
            filePath + File.separator + InstallConstant.NACOS_FILE_PATH + format.format(new Date()) + File.separator;

    public void load() {
        // Cleanup runs before the listing so output from an earlier run is removed; files stays
        // null if the service folder is missing.
        preLoad();
        files = initServices(InstallConstant.ECOLOGY_SERVICE);
    }

    public void preLoad() {
        // File drops the trailing separator, so getParentFile is the folder that holds the dated
        // folder, and that whole folder is removed along with change.
        FileUtils.deleteAllFiles(new File(newFileName).getParentFile());
        FileUtils.deleteAllFiles(new File(filePath + File.separator + "change"));
    }

    /**
     * @Description 加载配置信息
     **/
    public synchronized Properties loadPropertiesByType(String[] outCheck, String fileName, String fileType, String filePath) {
        // A cached entry counts only when it is non-null and non-empty, so an empty or null load
        // is retried on the next call.
        if (!ObjectUtils.isEmpty(stringPropertiesMap) && !ObjectUtils.isEmpty(stringPropertiesMap.get(fileName))) {
            return stringPropertiesMap.get(fileName);
        }
        System.out.println("=-=====加载了一次=-======");
        // Type matching ignores case; for properties the folder argument is not used and the name
        // goes straight to loadConfProperties.
        if ("properties".equalsIgnoreCase(fileType)) {
            Properties properties = PropertiesUtils.loadConfProperties(fileName);
            stringPropertiesMap.put(fileName,properties);
            return properties;
        } else if ("txt".equalsIgnoreCase(fileType)) {
            try {
                List<String> outChecks = null;
                // A null or zero-length outCheck becomes a null list rather than an empty one.
                if (!ObjectUtils.isEmpty(outCheck)) {
                    outChecks = (List<String>) CollectionUtils.arrayToList(outCheck);
                }
                // The txt path reads through FileUtils with "=" as separator and the exclusion
                // list, then turns the resulting map into Properties.
                Map<String, String> map = FileUtils.isLegalMagicSquare(outChecks, fileName, "=", filePath);
                Properties properties = PropertiesUtils.parseMapToProperties(map);
                stringPropertiesMap.put(fileName,properties);
                return properties;
            } catch (IOException e) {
                // Wrapped unchecked so the signature stays free of IOException; nothing is cached
                // on failure.
                throw new UncheckedIOException(e);
            }
        }
        // Any other type, such as "xml", yields null and caches nothing.
        return null;
    }

    /**
     * Same steps as the four-argument form, but txt files are read from the working directory held
     * in filePath.
     */
    public synchronized Properties loadPropertiesByType(String[] outCheck, String fileName, String fileType) {
        if (!ObjectUtils.isEmpty(stringPropertiesMap) && !ObjectUtils.isEmpty(stringPropertiesMap.get(fileName))) {
            return stringPropertiesMap.get(fileName);
        }
        System.out.println("=-=====加载了一次=-======");
        if ("properties".equalsIgnoreCase(fileType)) {
            Properties properties = PropertiesUtils.loadConfProperties(fileName);
            stringPropertiesMap.put(fileName,properties);
            return properties;
        } else if ("txt".equalsIgnoreCase(fileType)) {
            try {
                List<String> outChecks = null;
                if (!ObjectUtils.isEmpty(outCheck)) {
                    outChecks = (List<String>) CollectionUtils.arrayToList(outCheck);
                }
                Map<String, String> map = FileUtils.isLegalMagicSquare(outChecks, fileName, "=", filePath);
                Properties properties = PropertiesUtils.parseMapToProperties(map);
                stringPropertiesMap.put(fileName,properties);
                return properties;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    /**
     * 加载配置配置信息
     *
     * @return
     */
    public synchronized Properties loadPropertiesByType(String fileName, String fileType) {
        // Delegates with no exclusions; the caller already holds the instance lock, which is
        // reentrant.
        return loadPropertiesByType(null, fileName, fileType);
    }

    /**
     * 加载配置信息
     *
     * @param file
     * @return
     * @throws IOException
     */
    public synchronized Properties loadProperties(File file) throws IOException {
        // Looks only at direct children for fileConfig.properties; returns null when the path is
        // not a directory or the file is absent.
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                if ("fileConfig.properties".equals(child.getName())) {
                    Properties properties = PropertiesUtils.loadProperties(new InputStreamResource(new FileInputStream(child)));
                    return properties;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public List<String> initServices(String installPath) {
        System.out.println("<===开始加载服务配置===>");
        // installPath is resolved against the working directory; file.list gives null when the
        // path is not a directory.
        File file = new File(filePath + File.separator + installPath);
        if (!file.exists()) {
            return null;
        }
        String[] list = file.list();
        if (list == null) {
            return null;
        }
        System.out.println("<===完成加载服务配置===>");
        // Holds names only, not full paths; the list is fixed-size, so add or remove throws.
        return Arrays.asList(list);
    }

    public String getFilePath() {
        return filePath;
    }

    public List<String> getFiles() {
        return files;
    }

    @Override
    public void init(String fileName, Properties change, Properties properties) throws IOException {
        // Subclass settings refresh first so updateNacos sees current values; the trimmed name
        // goes into today's dated folder, computed per call rather than taken from newFileName.
        initProperties();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String newFileName =
                filePath + File.separator + InstallConstant.NACOS_FILE_PATH + format.format(new Date()) + File.separator + fileName.trim();
        updateNacos(newFileName, change, properties);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    @Override
    public void pushNacos(String dataId) {

    }

    /**
     * Does nothing here; FileReplaceService overrides it to load its replacement entries.
     */
    @Override
    public void initProperties() {

    }

    public String getClusterHost(String ip, String port) {
        // Joins each comma-separated host with the port: "a,b" with "8848" gives "a:8848,b:8848";
        // parts are not trimmed, so spaces after commas stay.
        String[] ips = StringUtils.delimitedListToStringArray(ip, ",");
        String host = "";
        for (int i = 0; i < ips.length; i++) {
            host += ips[i] + ":" + port;
            if (i != ips.length - 1) {
                host += ",";
            }
        }
        return host;
    }
}
