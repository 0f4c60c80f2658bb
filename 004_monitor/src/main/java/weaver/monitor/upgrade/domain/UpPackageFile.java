/*
 * Describes one upgrade package. It covers its identity (id, pgCode, md5 and check code), its file
 * locations (upload, decrypted, history and extracted root), its type, category and status, and
 * its size in raw and formatted form. packageVersionMap holds per-service version constraints,
 * each as an UpPackageVersion of string sets, under String keys. PackageStatusEnum turns the
 * stored numeric status back into a constant through parse. Apart from that lookup, the class only
 * holds values set by callers.
 */
package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.upgrade.entity.PackageCategoryEnum;
import weaver.monitor.upgrade.entity.PackageTypeEnum;

public class UpPackageFile {
    /**
     * -- GETTER --
     *  获取 ID
     */
    private String id;
    /**
     * -- GETTER --
     *  获取 补丁包编号
     */
    private String pgCode;
    /**
     * -- GETTER --
     *  获取 md5值
     */
    private String md5Code;

    /**
     * Set and read only through its accessor pair; nothing in this class fills it.
     */
    private String emonitorUpgPath;
    /**
     * -- GETTER --
     *  获取 补丁包名称
     */
    private String pgFileName;
    /**
     * The original, decrypted and history paths are three independent fields; setting one does not
     * change the others.
     */
    private String pgFullPath;
    private String decryptPgFullPath;
    private String historyFullPath;


    /**
     * -- GETTER --
     *  获取 校验码
     */
    private String checkCode;
    /**
     * -- GETTER --
     *  获取 补丁包类型
     */
    private PackageTypeEnum pgType;
    /**
     * -- GETTER --
     *  获取 备注、标签解释
     */
    private String content;

    /**
     * -- GETTER --
     *  获取 标签
     */
    private String lable;


    /**
     * Unlike serverDirNames, it starts null, so callers must set a map before reading entries. The
     * getter hands back the stored map, so changes made through it show in this object.
     */
    private Map<String, UpPackageVersion> packageVersionMap;
    /**
     * -- GETTER --
     *  @return 获取 补丁包分类
     */
    private PackageCategoryEnum pgCategory;

    /**
     * -- GETTER --
     *  @return 获取 补丁包解压后的跟路径
     */
    private String rootDir;

    /**
     * -- GETTER --
     *  @return 获取 补丁包大小
     */
    private long pglength;

    /**
     * -- GETTER --
     *  @return 获取格式化后的补丁包大小
     */

    private String pglengthStr;

    /**
     * -- GETTER --
     *  @return 获取补丁文件状态
     */
    private PackageStatusEnum pgStatus;

    /**
     * -- GETTER --
     *  @return 获取上传成功时间
     */
    private String createTime;

    /**
     * Defaults to 0 until setCheckpass is called.
     */
    private int checkpass = 0;
    /**
     * Starts at -1 instead of the int default 0, so an object never given a value reads
     * differently from one set explicitly to 0.
     */
    private int upgradeAfterInstall = -1;

    /**
     * Starts as an empty ArrayList, so the getter returns a list rather than null unless
     * setServerDirNames(null) is called.
     */
    private List<String> serverDirNames = new ArrayList<String>();

    private String sysVersion;


    public boolean deletePackage(String pgCode){
        return false;
    }


    /**
     * Each constant carries a display label and a numeric code. The codes 0, 1, 2 and 3 are all
     * distinct, so parse maps each code to at most one constant.
     */
    public enum PackageStatusEnum {

        /**
         * 已删除
         */
        DELETED("已删除", 0),
        /**
         * 正常
         */
        NORMAL("正常", 1),
        /**
         * 已丢失
         */
        LOSE("已丢失", 2),

        AUTO_CLEAR("自动清理",3);

        /**
         * Enum constructors are private in any case; this one stores both values for the getters
         * below.
         */
        private PackageStatusEnum(String info, int code) {
            this.code = code;
            this.info = info;
        }


        private String info;

        private int code;

        public int getCode(){
            return this.code;
        }

        public String getInfo(){
            return this.info;
        }

        /**
         * 从数字转换成枚举值，未知的code返回null
         * @param code
         * @return
         */
        public static PackageStatusEnum parse(int code){

            // A linear scan over values() that returns the first constant whose code matches. For
            // example, parse(2) gives LOSE and parse(7) finds nothing.
            for (PackageStatusEnum enumInstance:PackageStatusEnum.values()){
                if (enumInstance.getCode() == code){
                    return enumInstance;
                }
            }

            // Reached for any code outside 0 to 3, so callers must check for null before calling
            // getCode or getInfo on the result.
            return null;
        }

    }


    /**
     * Version data for one service. Every set starts as an empty HashSet, so duplicate entries
     * collapse into one and iteration order is not defined.
     */
    public static class UpPackageVersion {
        /**
         * -- GETTER --
         *  获取 服务名
         */
        private String serverName;
        /**
         * -- GETTER --
         *  获取 依赖的最小e9版本
         */
        private Set<String> depSysVer = new HashSet<String>();
        /**
         * -- GETTER --
         *  获取 当前版本
         */
        private Set<String> curServiceVer = new HashSet<String>();
        /**
         * -- GETTER --
         *  获取 前版本
         */
        private Set<String> preServiceVer = new HashSet<String>();

        /**
         * -- GETTER --
         *  获取 依赖本服务的版本
         */
        private Set<String> depSelfVer = new HashSet<String>();

        /**
         * -- GETTER --
         *  获取 依赖其他服务的版本
         */
        private Set<String> depOtherServiceVer = new HashSet<String>();

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        /**
         * Each getter returns the live set, so adding to it changes this object directly.
         */
        public Set<String> getDepSysVer() {
            return depSysVer;
        }

        /**
         * Replaces the whole set with the given reference. Passing null makes the matching getter
         * return null instead of an empty set.
         */
        public void setDepSysVer(Set<String> depSysVer) {
            this.depSysVer = depSysVer;
        }

        public Set<String> getCurServiceVer() {
            return curServiceVer;
        }

        public void setCurServiceVer(Set<String> curServiceVer) {
            this.curServiceVer = curServiceVer;
        }

        public Set<String> getPreServiceVer() {
            return preServiceVer;
        }

        public void setPreServiceVer(Set<String> preServiceVer) {
            this.preServiceVer = preServiceVer;
        }

        public Set<String> getDepSelfVer() {
            return depSelfVer;
        }

        public void setDepSelfVer(Set<String> depSelfVer) {
            this.depSelfVer = depSelfVer;
        }

        public Set<String> getDepOtherServiceVer() {
            return depOtherServiceVer;
        }

        public void setDepOtherServiceVer(Set<String> depOtherServiceVer) {
            this.depOtherServiceVer = depOtherServiceVer;
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getPgCode() {
        return pgCode;
    }

    public void setPgCode(String pgCode) {
        this.pgCode = pgCode;
    }


    public String getPgFileName() {
        return pgFileName;
    }

    public void setPgFileName(String pgFileName) {
        this.pgFileName = pgFileName;
    }

    public String getPgFullPath() {
        return pgFullPath;
    }

    public void setPgFullPath(String pgFullPath) {
        this.pgFullPath = pgFullPath;
    }

    public String getDecryptPgFullPath() {
        return decryptPgFullPath;
    }

    public void setDecryptPgFullPath(String decryptPgFullPath) {
        this.decryptPgFullPath = decryptPgFullPath;
    }

    public String getHistoryFullPath() {
        return historyFullPath;
    }

    public void setHistoryFullPath(String historyFullPath) {
        this.historyFullPath = historyFullPath;
    }


    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public PackageTypeEnum getPgType() {
        return pgType;
    }

    public void setPgType(PackageTypeEnum pgType) {
        this.pgType = pgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    /**
     * Returns the stored list itself, so additions through it change this object.
     */
    public List<String> getServerDirNames() {
        return serverDirNames;
    }

    public void setServerDirNames(List<String> serverDirNames) {
        this.serverDirNames = serverDirNames;
    }

    /**
     * A primitive long defaulting to 0. pglengthStr is stored separately and is never derived
     * here, so updating one leaves the other unchanged.
     */
    public long getPglength() {
        return pglength;
    }

    public void setPglength(long pglength) {
        this.pglength = pglength;
    }

    public String getPglengthStr() {
        return pglengthStr;
    }

    public void setPglengthStr(String pglengthStr) {
        this.pglengthStr = pglengthStr;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public void setMd5Code(String md5Code) {
        this.md5Code = md5Code;
    }

    public PackageCategoryEnum getPgCategory() {
        return pgCategory;
    }

    public void setPgCategory(PackageCategoryEnum pgCategory) {
        this.pgCategory = pgCategory;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Null when never set, and also when a caller stores the result of PackageStatusEnum.parse for
     * an unknown code.
     */
    public PackageStatusEnum getPgStatus() {
        return pgStatus;
    }

    public void setPgStatus(PackageStatusEnum pgStatus) {
        this.pgStatus = pgStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Map<String, UpPackageVersion> getPackageVersionMap() {
        return packageVersionMap;
    }

    public void setPackageVersionMap(Map<String, UpPackageVersion> packageVersionMap) {
        this.packageVersionMap = packageVersionMap;
    }

    public int getCheckpass() {
        return checkpass;
    }

    public void setCheckpass(int checkpass) {
        this.checkpass = checkpass;
    }

    public String getEmonitorUpgPath() {
        return emonitorUpgPath;
    }

    public void setEmonitorUpgPath(String emonitorUpgPath) {
        this.emonitorUpgPath = emonitorUpgPath;
    }

    public int getUpgradeAfterInstall() {
        return upgradeAfterInstall;
    }

    public void setUpgradeAfterInstall(int upgradeAfterInstall) {
        this.upgradeAfterInstall = upgradeAfterInstall;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }
}
