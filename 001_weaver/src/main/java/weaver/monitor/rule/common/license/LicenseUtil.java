package weaver.monitor.rule.common.license;

public class LicenseUtil {
}
