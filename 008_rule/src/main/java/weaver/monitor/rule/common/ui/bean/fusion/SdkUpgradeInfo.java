package weaver.monitor.rule.common.ui.bean.fusion;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over all five fields, including both lists.
 */
@Data
public class SdkUpgradeInfo
{
	/** short name of the sdk*/
	private String sdkSimpName;
	
	/** full name of the sdk*/
	private String sdkName;
	
	/** path of the sdk jar*/
	private String sdkJarPath;
	
	/** jars the sdk depends on*/
	private List<SdkDependJar> sdkDependJars;
	
	/** sql scripts the sdk depends on*/
	private List<SdkDependSql> sdkDependSqls;
}
