/*
 * Describes one configuration file: a path-type code, a path string read according to that code, a
 * file-format code and a storage-source code. Each code is a plain int field, and public constants
 * name its allowed values. The setters take any int and check nothing. A new instance holds 0 in
 * every code field, which matches none of the constants, and a null path.
 */
package weaver.monitor.rule.common.ui.bean;

public class ConfigFile {

    /**
     * 配置文件路劲类型
     * 1：绝对路劲（所有供应端会提供部分的默认路径和完成后的更换路径参数）
     * 2：相对路劲（会提供一个默认的相对路径）
     * 3：server.xml（供应端会提供server.xml路徑，通过server.xml進一步進行讀取）
     * 4: application.properties
     */
    private int configPathType;
    /**
     * These values are what configPathType is compared against, for example 3 when the path points
     * at a server.xml to read further; an unset field stays 0 and matches none of them.
     */
    public static final int CONFIG_PATH_TYPE_ABSOLUTE_PATH = 1;
    public static final int CONFIG_PATH_TYPE_RELATIVE_PATH = 2;
    public static final int CONFIG_PATH_TYPE_SERVER_XML = 3;
    public static final int CONFIG_PATH_TYPE_APPLICATION_PROPERTIES = 4;

    /**
     * 配置文件路径
     * 根据不同的配置路径类型，会设置不同内容
     * 1    1.1 绝对路径，针对特定的配置信息 URL，会拼接 ExtPropField.ft_path 字段的前缀路径
     *      1.2 特殊配置路径参数，如：${server_xml} 需要先获取到服务对应的 server.xml 路径地址，然后获取到对应的路径地址，清洗后，获取配置信息
     * 2    需要以服务基本路径为起始，获取配置文件（这里不会存在不同的ip在不同的路径）
     * 3    配置文件指的是：server.xml,需要拼接 FrontInfo.buildPath 参数，然后获取到对应的xml文件路径地址，然后清洗后，获取配置信息
     */
    private String configPath;

    /**
     * 配置文件类型：1：properties；2：yml；3：xml；4：text
     * 后续如果支持新的 type，则添加常量即可
     */
    private int fileType;
    /**
     * Values for fileType, from 1 for properties to 4 for plain text; a new format needs another
     * constant here, and the setter does not check the range.
     */
    public static final int FILE_TYPE_PROPERTIES = 1;
    public static final int FILE_TYPE_YML = 2;
    public static final int FILE_TYPE_XML = 3;
    public static final int FILE_TYPE_TEXT = 4;

    /**
     * 对于一个配置文件，是以什么来源获取的
     * 1：纯文件
     * 2：通过 nacos 来获取
     * 3：通过数据库来执行
     */
    private int fileStorageWay;

    /**
     * Values for fileStorageWay: 1 is a plain file, 2 is Nacos and 3 is a database; an unset field
     * is 0.
     */
    public static final int FILE_STORAGE_WAY_FILE = 1;
    public static final int FILE_STORAGE_WAY_NACOS = 2;
    public static final int FILE_STORAGE_WAY_DATABASE = 3;


    public int getConfigPathType() {
        return configPathType;
    }

    public void setConfigPathType(int configPathType) {
        this.configPathType = configPathType;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFileStorageWay() {
        return fileStorageWay;
    }

    public void setFileStorageWay(int fileStorageWay) {
        this.fileStorageWay = fileStorageWay;
    }
}
