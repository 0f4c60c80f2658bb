/*
 * Lists the optional add-on installs, each with an id, a display label and a description. Each
 * name string equals its constant's identifier, so valueOf(getName()) resolves today. setName can
 * break that match, and it also changes the shared constant for the whole JVM.
 */
package weaver.monitor.rule.common.constant;

public enum InstallAddEnum {
	ebuilder("ebuilder","EB独立部署","将eb的服务进行独立部署"),
	secondev("secondev","二开个性化扩展","二开个性化扩展"),
	elasticsearch("elasticsearch","elasticsearch（微搜）","补充安装微搜需要的elasticsearch服务"),
	elk("elk","安装elk","安装elk所需服务，微服务模式下需要此服务");


	private InstallAddEnum(String name,String showName,String desc){
		this.name = name;
		this.showName = showName;
		this.desc = desc;
	}
	private String name;
	private String showName;
	private String desc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
