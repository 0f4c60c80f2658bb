/*
 * Builds the replacement settings for a set of files on one operating system. The constructor
 * picks the OS label, from the argument or from os.name, and loads fileConfig.properties from the
 * config folder under the given path. initProperties then lets keys in that file override the
 * defaults for config file name, type, extensions and excluded names, and loads the replacement
 * entries through loadPropertiesByType. Callers read those entries through
 * getFileReplaceProperties, so initProperties has to run first or the set stays empty.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class FileReplaceService extends AbstractFileService {

    /**
     * Starts empty and is replaced by initProperties; it becomes null if that load returns null.
     */
    private Properties fileReplaceProperties = new Properties();

    private String propertiesName = "fileConfig";

    private String propertiesType = "properties";

    private String fileConfigName = "imconfig";

    private String fileConfigType = "txt";

    private String sourcePath = "weaver-im";

    private String operation = "Win";

    /**
     * Default extensions, replaced by the comma-separated fileEnd key.
     */
    private String[] fileEnd = {"xml", "yml", "json",".sh"};

    private String[] fileNames = new String[]{};

    /**
     * Contents of fileConfig.properties, or null when the config folder or the file is missing.
     */
    private Properties properties;

    /**
     * Absolute path of the config folder, passed as the folder for a txt config.
     */
    private String configPath;

    /**
     * Names to leave out when reading the config, filled from the outOfCheck key.
     */
    private String[] outCheck = new String[] {};
    /**
     * @param imFilePath 文件地址
     * @param os         操作系统
     */
    public FileReplaceService(String imFilePath, String os, String sourcePath) {
        // With an empty path every field keeps its default and properties stays null, so
        // initProperties keeps the defaults and loads no entries on such an instance.
        if (StringUtils.isEmpty(imFilePath)) {
            return;
        }
        // A given os is taken as is, so any text other than "Linux" (ignoring case) counts as
        // non-Linux in FileTaskCallable.
        if (StringUtils.hasText(os)) {
            operation = os;
        } else {
            Properties props = System.getProperties();
            os = props.getProperty("os.name");
            // Any os.name starting with "windows", ignoring case, maps to "Win"; every other
            // system maps to "Linux".
            if(os.toLowerCase().startsWith("windows")) {
                operation = "Win";
            } else {
                operation = "Linux";
            }
        }
        // Overwrites the default "weaver-im" even when the argument is null.
        this.sourcePath = sourcePath;
        File file = new File(imFilePath + File.separator + "config");
        // On an IOException both properties and configPath stay null and the trace is printed.
        if (file.exists() && file.isDirectory()) {
            try {
                this.properties = loadProperties(file);
                this.configPath = file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initProperties() {
        if (this.properties == null) {
            return;
        }
        // Each key overrides only when it has non-blank text; blank values keep the default.
        if (StringUtils.hasText((String) this.properties.get("fileConfigName"))) {
            fileConfigName = (String) this.properties.get("fileConfigName");
        }
        if (StringUtils.hasText((String) this.properties.get("fileConfigType"))) {
            fileConfigType = (String) this.properties.get("fileConfigType");
        }
        if (StringUtils.hasText((String) this.properties.get("fileEnd"))) {
            // "xml,yml" gives {"xml","yml"}; entries are not trimmed.
            fileEnd = StringUtils.delimitedListToStringArray((String) this.properties.get("fileEnd"), ",");
        }
        // 获取过滤的文件
        if (StringUtils.hasText(this.properties.getProperty("outOfCheck"))) {
            outCheck = StringUtils.delimitedListToStringArray((String) this.properties.get("outOfCheck"), ",");
        }
        // Cached by fileConfigName, so another instance using the same name gets the entries
        // loaded first.
        this.fileReplaceProperties = this.loadPropertiesByType(this.outCheck, this.fileConfigName, this.fileConfigType, this.configPath);
    }

    public Properties getFileReplaceProperties() {
        return fileReplaceProperties;
    }

    public void setFileReplaceProperties(Properties fileReplaceProperties) {
        this.fileReplaceProperties = fileReplaceProperties;
    }

    public String getPropertiesName() {
        return propertiesName;
    }

    public void setPropertiesName(String propertiesName) {
        this.propertiesName = propertiesName;
    }

    public String getPropertiesType() {
        return propertiesType;
    }

    public void setPropertiesType(String propertiesType) {
        this.propertiesType = propertiesType;
    }

    public String getFileConfigName() {
        return fileConfigName;
    }

    public void setFileConfigName(String fileConfigName) {
        this.fileConfigName = fileConfigName;
    }

    public String getFileConfigType() {
        return fileConfigType;
    }

    public void setFileConfigType(String fileConfigType) {
        this.fileConfigType = fileConfigType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String[] getFileEnd() {
        return fileEnd;
    }

    public void setFileEnd(String[] fileEnd) {
        this.fileEnd = fileEnd;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
