/*
 * Holds per-service details of a package: id, pgCode, service and project names, creation time,
 * and two string lists, delHis and jarList. It also declares its own nested UpPackageVersion,
 * which has the same fields as the one in UpPackageFile but is a separate type. No field of this
 * class uses that nested type.
 */
package weaver.monitor.upgrade.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpPackageFileDetail {

    private String id;

    private String pgCode;

    /**
     * Both lists start null, unlike the sets in the nested class, so callers must set them or
     * check for null before iterating.
     */
    private List<String> delHis;
    
    private List<String> jarList;
    
    private String serverName;
    
    private String projectname;
    
    /**
     * Kept as text; no date parsing or formatting happens here.
     */
    private String createTime;


	/**
	 * A distinct type from UpPackageFile.UpPackageVersion despite the same name and fields, so
	 * instances of one cannot be assigned to the other.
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
         * The sets start empty and are returned live, so callers can add entries without calling
         * the setter.
         */
        public Set<String> getDepSysVer() {
            return depSysVer;
        }

        /**
         * Stores the given reference; a null argument makes this getter return null from then on.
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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

    public List<String> getDelHis() {
        return delHis;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getDelHis.
     */
    public void setDelHis(List<String> delHis) {
        this.delHis = delHis;
    }

	public List<String> getJarList() {
        return jarList;
    }

    /**
     * Keeps the caller's list reference, so changes to it show through getJarList.
     */
    public void setJarList(List<String> jarList) {
        this.jarList = jarList;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProjectname() {
        return projectname;
    }

    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }
}
