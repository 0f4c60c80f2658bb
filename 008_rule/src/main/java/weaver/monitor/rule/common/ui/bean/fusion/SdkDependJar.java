package weaver.monitor.rule.common.ui.bean.fusion;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * jarPath is excluded from equals and hashCode, so jars with the same names are equal wherever
 * they sit.
 */
@Data
public class SdkDependJar
{
	/**
	 *short name of the jar
	 */
	private String jarSimpName;
	
	/**
	 *full name of the jar
	 */
	private String jarName;
	/**
	 *path of the jar
	 */
	@EqualsAndHashCode.Exclude
	private String jarPath;
}
