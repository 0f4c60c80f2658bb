package weaver.monitor.rule.common.service;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Fills the solution of a warning that has none with the description of its warn option
 * (warn_center_option, the option of its msgType). The platform keeps no contacts per option, so
 * the contacts stay as the warning has them.
 */
public class WarnOptionSolutionService {

    private static final WarnOptionSolutionService INSTANCE = new WarnOptionSolutionService();

    private WarnOptionSolutionService() {
    }

    public static WarnOptionSolutionService getInstance() {
        return INSTANCE;
    }

    public WarningMessage setContactsAndSolution(WarningMessage warningMessage) {
        if (warningMessage == null || StringUtils.isNotBlank(warningMessage.getSolution()) || warningMessage.getMsgType() == null) {
            return warningMessage;
        }
        WarnOption warnOption = SpringContextUtil.getBean(WarnOptionMapper.class).selectById(warningMessage.getMsgType());
        if (warnOption != null && StringUtils.isNotBlank(warnOption.getDescription())) {
            warningMessage.setSolution(warnOption.getDescription());
        }
        return warningMessage;
    }
}
