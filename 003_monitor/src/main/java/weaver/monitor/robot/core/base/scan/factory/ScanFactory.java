package weaver.monitor.robot.core.base.scan.factory;

/**
 * 扫描工厂接口
 *
 */
public interface ScanFactory {
}
