package weaver.monitor.rule.common.ui.imservice.common.validate;

/**
 * 配置校验抽象类
 *
 */
public abstract class AbstractValidateTorService implements ValidateTorService {

}
