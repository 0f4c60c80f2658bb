package weaver.monitor.rule.common.ui.language;

public class MutiLanguageService {

}
