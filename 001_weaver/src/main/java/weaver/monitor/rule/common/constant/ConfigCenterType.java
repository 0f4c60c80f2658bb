/*
 * Declares the string constant that names the nacos config center type.
 */
package weaver.monitor.rule.common.constant;

/**
 * @Description: 配置中心类型常量
 */
public interface ConfigCenterType {
	String NACOS = "nacos";
}
