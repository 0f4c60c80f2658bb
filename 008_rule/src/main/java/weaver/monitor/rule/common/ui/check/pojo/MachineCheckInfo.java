/*
 * Lombok data holder for one machine's total and free memory and disk as byte-count strings, plus
 * user, architecture and JDK. toString shows the sizes in whole gigabytes.
 */
package weaver.monitor.rule.common.ui.check.pojo;

import lombok.Data;

@Data
public class MachineCheckInfo {

	/**
	 * 内存总量 B
	 */
	private String totalMem;
	/**
	 * 剩余内存 B
	 */
	private String freeMem;

	/**
	 * 磁盘总量
	 */
	private String totalDisk;
	/**
	 * 剩余磁盘
	 */
	private String freeDisk;

	/**
	 * 当前用户
	 */
	private String user;

	/**
	 * 架构
	 */
	private String arch;

	private String jdk;

	@Override
	public String toString() {
		// Integer division by 1024 three times rounds down, so 17179869184 gives 16GB and
		// 1610612736 gives 1GB; a null or non-numeric size throws.
		return "{内存总量=" + Long.parseLong(totalMem) / 1024 / 1024 / 1024 + "GB, 剩余内存=" + Long.parseLong(freeMem) / 1024 / 1024 / 1024 + "GB, 磁盘总量=" + Long.parseLong(totalDisk) / 1024 / 1024 / 1024 + "GB, 剩余磁盘=" + Long.parseLong(freeDisk) / 1024 / 1024 / 1024 + "GB, jdk=" + jdk + ", user=" + user + ", arch=" + arch + "}";
	}
}
