/*
 * Lombok data holder for one message receiver, holding employee number, name and tenant key, built
 * by builder or either constructor.
 */
package weaver.monitor.rule.common.ui.bean.mc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Reciver {

	/**
	 * 员工工号
	 */
	private String employeeId;

	/**
	 * 员工姓名
	 */
	private String name;

	/**
	 * 租户标识
	 */
	private String tenantKey;
}
