package weaver.monitor.rule.common.ui.license;

public class VoLicense {

}
