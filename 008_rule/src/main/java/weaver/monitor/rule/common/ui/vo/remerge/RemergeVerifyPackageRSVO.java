package weaver.monitor.rule.common.ui.vo.remerge;

public class RemergeVerifyPackageRSVO {

}
