/*
 * Holds the metadata for one configurable key shown in a UI: its names and description, the bound
 * service, a sort value, the widget type, the ConfigFile that holds it, a match rule,
 * value-replace and split rules, and int flags for showing, editing, bulk editing, ciphertext and
 * restart choice. The replace and split maps are created lazily by their put methods, so each
 * stays null until a rule is added or a map is set. toString renders the fields as a JSON-like
 * string, and hashCode depends only on configName.
 */
package weaver.monitor.rule.common.ui.bean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ConfigOption {


    public String getAllinoneNacos() {
        return allinoneNacos;
    }

    public void setAllinoneNacos(String allinoneNacos) {
        this.allinoneNacos = allinoneNacos;
    }

    /**
     * Starts as an empty string, unlike every other String field here, which starts as null;
     * toString leaves it out.
     */
    private String allinoneNacos = "";
    /**
     * 配置名称（来自于模块内的 ConfigOption 对象的 configName 属性）
     */
    private String configName;

    /**
     * 配置项名字：configKey_name
     */
    private String configShowName;

    /**
     * 配置项描述：configKey_desc
     */
    private String configDesc;

    /**
     * 配置属于绑定的哪个服务
     */
    private String bindServerInfo;

    /**
     * 服务名称
     */
    private String bindServerName;

    /**
     * 不同的模块的配置，需要按照某个字段进行排序
     * 默认的排序顺序为 0
     */
    private int sort;

    /**
     * 配置key对应的配置项类型，主要用来需要在前锻界面上展示什么内容
     * 1：输入框（平台用来在记录跨端的 ip 地址、端口等）
     * 2：下拉选框
     * 3：在多节点的情况下，会展示出来一个特殊的下拉选框，主要是通过此 key 值，获取到多节点中以某个具体节点为基准，然后获取到该配置信息，然后下面提供选择框，选择要给那些机器做同步配置修改
     * 4：多行文本
     */
    private String configType;

    /**
     * 配置所属于的配置文件的信息
     */
    private ConfigFile configFile;


    /**
     * 匹配其规则值
     * 可多条记录，每条记录以分号隔开，将第一个分号后的字符串作为真正的匹配字符串
     */
    private String configMatch;

    /**
     * 匹配规则的 value 需要进行替换，movePath(rule-manager-engine\score)  ---> rule-manager-engine\score
     * <p>
     * value: 值 --- 配置文件读取的结果值
     * key: 非空 则替换，替换后的值为 key 的内容
     *
     * weaver.wea.app.app.path;movePath(${ROOT_PATH}\wea-weaver-portal\score,)
     * 表示：wea.app.app.path 配置项，匹配读取到的值：${ROOT_PATH}\wea-weaver-portal\score 替换为空字符串
     * weaver.wea.app.auth.path;⁋appPath⁋\score;movePath(-common-risk-control)===服务分割
     * <p>
     * 以上是针对 []=== 作为服务分割再进行替换的
     * 目前规则是：
     * 1、针对值进行转小写后，用来匹配 [${ROOT_PATH}\-common-risk-control] 则为自己
     * 2、以 ${ROOT_PATH} 开头转化为服务自己的路径；
     */
    private Map<String, String> configMatchReplace;

    /**
     * 配置项，在进行对比以及格式化的过程中，按照下面的规则进行分割，默认是一行一行的，最后进行转换
     * demo: 进行-===-分割；最后一个分割字符是多余的，需要去掉
     * weaver.portal.create.deploy.service=[fileService,pythonserver,wea-weaver-portal,-auth-center],-===-,
     * portal-deploy-service
     */
    private Map<String, String> configMatchSplit;

    /**
     * 是否能在界面上展示出来并维护，1：展示，0：不展示
     * 默认给是能在界面上展示的
     */
    private int canShow = 1;

    /**
     * 是否能在界面修改此配置项
     * 1：能修改，0：不能修改
     */
    private int canModify = 1;

    /**
     * 针对不能界面统一修改的配置，做特殊处理
     * 1：不能统一修改，0：能统一修改，默认情况下该字段不生效，需要手工进行配置，然后在同步修改的时候，判断该字段的相关内容
     */
    private int cannotSimModify = 0;

    /**
     * 是否属于加密的文本内容：0：否，1：是
     */
    private int ciphertext = 0;

    /**
     * 多服务节点，进行访问，然后存储时，是否需要弹框进行服务的选择（是否需要选择那些机器进行部分服务重启）
     * 默认是 false，在修改信息时，系统会额外增加一个重启参数，然后存储的时候，需要先弹出个选择框，选择哪些机器的哪些服务进行重启
     */
    private int chooseRestart = 0;

    /**
     * 用作验证的接口 URI 地址，主要目的是验证当前配置项的 key，value 生成后的值的合法性
     * 发现有些接口自己会作校验，如：后端接口自己会校验密码复杂度是否满足配置 MinPassLength
     * 如果没有提供字段，默认不进行接口校验
     * 配置值的验证-验证接口地址
     * {contextPath}/wincenter/#/existingModules
     */
    private String configValuesVerify;


    /**
     * 接口的返回值需要进行（是/true，success）校验
     * 当给出 oldPassVerifyInterface - 以后，configValuesVerify 就永远不会生效，需要平台额外过滤
     */
    private String oldPassVerifyInterface;

    /**
     * Leaves each field at its declared default: canShow and canModify are 1; cannotSimModify,
     * ciphertext and chooseRestart are 0; sort is 0; the maps and the other reference fields are
     * null.
     */
    public ConfigOption() {
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigShowName() {
        return configShowName;
    }

    public void setConfigShowName(String configShowName) {
        this.configShowName = configShowName;
    }

    public String getConfigDesc() {
        return configDesc;
    }

    public void setConfigDesc(String configDesc) {
        this.configDesc = configDesc;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public ConfigFile getConfigFile() {
        return configFile;
    }

    public void setConfigFile(ConfigFile configFile) {
        this.configFile = configFile;
    }

    public String getConfigMatch() {
        return configMatch;
    }

    /**
     * 匹配其规则值
     * 可多条记录，每条记录以分号隔开，将第一个分号后的字符串作为真正的匹配字符串
     */
    public void setConfigMatch(String configMatch) {
        // Stores the whole string as given; nothing in this class splits it at semicolons or
        // checks its form.
        this.configMatch = configMatch;
    }

    /**
     * Returns null when no verify URI was set, and nothing here parses or calls it.
     */
    public String getConfigValuesVerify() {
        return configValuesVerify;
    }

    public void setConfigValuesVerify(String configValuesVerify) {
        this.configValuesVerify = configValuesVerify;
    }

    public String getBindServerInfo() {
        return bindServerInfo;
    }

    public void setBindServerInfo(String bindServerInfo) {
        this.bindServerInfo = bindServerInfo;
    }

    public String getBindServerName() {
        return bindServerName;
    }

    public void setBindServerName(String bindServerName) {
        this.bindServerName = bindServerName;
    }


    /**
     * Returns the field itself, not a copy, so changes made by the caller show up in this object;
     * it is null until setConfigMatchReplace or putConfigMatchReplace runs.
     */
    public Map<String, String> getConfigMatchReplace() {
        return configMatchReplace;
    }

    public int getCanShow() {
        return canShow;
    }

    public void setCanShow(int canShow) {
        this.canShow = canShow;
    }

    public int getCanModify() {
        return canModify;
    }

    public void setCanModify(int canModify) {
        this.canModify = canModify;
    }

    /**
     * By convention 1 means the value is encrypted and 0 means it is not; the setter accepts any
     * int.
     */
    public int getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(int ciphertext) {
        this.ciphertext = ciphertext;
    }

    /**
     * 匹配规则的 value 需要进行替换，movePath(rule-manager-engine\score)  ---> rule-manager-engine\score
     *
     * @param configMatchReplace value: 值 --- 配置文件读取的结果值
     *                           key: 非空 则替换，替换后的值为 key 的内容
     */
    public void setConfigMatchReplace(Map<String, String> configMatchReplace) {
        // Keeps the caller's map as the field, so later putConfigMatchReplace calls write into
        // that same map; if the map is unmodifiable, put throws UnsupportedOperationException.
        this.configMatchReplace = configMatchReplace;
    }

    /**
     * Adds one rule with originValue as the map key and replaceVle as its value; a repeated
     * originValue overwrites the earlier replacement instead of adding a second entry.
     */
    public void putConfigMatchReplace(String originValue, String replaceVle) {
        // A HashMap is made only on the first put, so rules added this way are not kept in
        // insertion order, unlike the split rules below.
        if (configMatchReplace == null) {
            configMatchReplace = new HashMap<>();
        }
        configMatchReplace.put(originValue, replaceVle);
    }


    /**
     * Null unless set; it is a separate string from configValuesVerify, and this class does not
     * choose between the two.
     */
    public String getOldPassVerifyInterface() {
        return oldPassVerifyInterface;
    }

    public void setOldPassVerifyInterface(String oldPassVerifyInterface) {
        this.oldPassVerifyInterface = oldPassVerifyInterface;
    }

    /**
     * An int flag, 0 by default; the setter does not restrict it to 0 and 1.
     */
    public int getChooseRestart() {
        return chooseRestart;
    }

    public void setChooseRestart(int chooseRestart) {
        this.chooseRestart = chooseRestart;
    }

    /**
     * 配置项，在进行对比以及格式化的过程中，按照下面的规则进行分割，默认是一行一行的
     */
    public Map<String, String> getConfigMatchSplit() {
        // Returns the live map, or null if no split rule was ever set or added.
        return configMatchSplit;
    }

    /**
     * 配置项，在进行对比以及格式化的过程中，按照下面的规则进行分割，默认是一行一行的，最后进行转换
     * demo: 进行-===-分割；最后一个分割字符是多余的，需要去掉
     * weaver.portal.create.deploy.service=[fileService,pythonserver,wea-weaver-portal,-auth-center],-===-,
     * portal-deploy-service
     * key: 进行分割
     * value: 对于分割的字符串，根据该规则切割后，最后进行转换
     */
    public void setConfigMatchSplit(Map<String, String> configMatchSplit) {
        this.configMatchSplit = configMatchSplit;
    }

    /**
     * Adds one split rule keyed by splitFlag; with a repeated splitFlag the new format replaces
     * the old one, and the entry keeps its first position.
     */
    public void putConfigMatchSplit(String splitFlag, String valueFormat) {
        if (configMatchSplit == null) {
            // A LinkedHashMap keeps the rules in the order they were added, so code that reads the
            // map sees the splits in the order they were given.
            configMatchSplit = new LinkedHashMap<>();
        }
        this.configMatchSplit.put(splitFlag, valueFormat);
    }


    /**
     * Defaults to 0, and nothing in this class reads it.
     */
    public int getCannotSimModify() {
        return cannotSimModify;
    }

    public void setCannotSimModify(int cannotSimModify) {
        this.cannotSimModify = cannotSimModify;
    }

    @Override
    public String toString() {
        // Joins the fields into a JSON-like text, for example configName "db.url" and sort 2 give
        // {"ConfigOption":{"configName":"db.url",...,"sort":2,...}}. A null string shows as "null"
        // inside quotes. configFile and both maps are added through their own toString.
        return "{\"ConfigOption\":{" +
                "\"configName\":\"" + configName + '\"' +
                ",\"configShowName\":\"" + configShowName + '\"' +
                ",\"configDesc\":\"" + configDesc + '\"' +
                ",\"bindServerInfo\":\"" + bindServerInfo + '\"' +
                ",\"bindServerName\":\"" + bindServerName + '\"' +
                ",\"sort\":" + sort +
                ",\"configType\":\"" + configType + '\"' +
                ",\"configFile\":" + configFile +
                ",\"configMatch\":\"" + configMatch + '\"' +
                ",\"configMatchReplace\":" + configMatchReplace +
                ",\"configMatchSplit\":" + configMatchSplit +
                ",\"canShow\":" + canShow +
                ",\"canModify\":" + canModify +
                ",\"cannotSimModify\":" + cannotSimModify +
                ",\"ciphertext\":" + ciphertext +
                ",\"chooseRestart\":" + chooseRestart +
                ",\"configValuesVerify\":\"" + configValuesVerify + '\"' +
                ",\"oldPassVerifyInterface\":\"" + oldPassVerifyInterface + '\"' +
                "}}";
    }

    @Override
    public boolean equals(Object obj) {
        // Falls back to Object identity, so two instances are equal only when they are the same
        // object.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The hash comes from configName alone, so two options with the same name hash alike; a
        // null configName gives Objects.hash(null) = 31*1 + 0 = 31.
        return Objects.hash(configName);
    }
}
