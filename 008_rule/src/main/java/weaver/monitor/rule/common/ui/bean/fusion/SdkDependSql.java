/*
 * Lombok supplies the accessors, and equality and hash use only sqlName because sqlPath is
 * excluded.
 */
package weaver.monitor.rule.common.ui.bean.fusion;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class SdkDependSql
{
	/**
	 * 名称
	 */
	private String sqlName;

	/**
	 *sql路径
	 */
	@EqualsAndHashCode.Exclude
	private String sqlPath;
}
