package weaver.monitor.rule.base.frontend;

public class FrontUpgradeUtil {
}
