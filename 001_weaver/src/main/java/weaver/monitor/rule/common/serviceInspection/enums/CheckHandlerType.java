/*
 * Maps each check-type key to the one CheckHandler that carries out that kind of check. Each
 * constant builds its handler once, when the enum is initialized, so every caller that looks up a
 * type gets the same shared instance. get() turns a key into its constant.
 */
package weaver.monitor.rule.common.serviceInspection.enums;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ContainCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.FixedCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.FixedForListCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ForbidCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ForbidItemCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.LowerLimitCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.NeedItemCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.RangeCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ReverseContainCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ReverseContainForListCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.SimpleCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.UnFixedCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.UpperLimitCheckHandler;

/**
 * 检查类型，用以获取具体的内部校验逻辑实现类
 */
public enum CheckHandlerType {
    /**
     * The handler is created once here and shared by all lookups, so it must not keep state from
     * one check to the next.
     */
    SIMPLED("simple", new SimpleCheckHandler()),
    FIXED("fixed", new FixedCheckHandler()),
    FORBID("forbid", new ForbidCheckHandler()),
    FORBID_ITEM("forbid_item", new ForbidItemCheckHandler()),
    RANGE("range", new RangeCheckHandler()),
    LOWER_LIMIT("lower_limit", new LowerLimitCheckHandler()),
    UPPER_LIMIT("upper_limit", new UpperLimitCheckHandler()),
    /**
     * The key "must" is not the constant name in lower case, so a lookup by "need_item" returns
     * null.
     */
    NEED_ITEM("must", new NeedItemCheckHandler()),
    CONTAIN("contain", new ContainCheckHandler()),
    REVERSE_CONTAIN("reverse_contain", new ReverseContainCheckHandler()),
    REVERSE_CONTAIN_LIST("reverse_contain_list", new ReverseContainForListCheckHandler()),
    FIXED_LIST("fixed_list", new FixedForListCheckHandler()),
    UN_FIXED("un_fixed", new UnFixedCheckHandler());

    private String type;
    private CheckHandler handler;

    CheckHandlerType(String type, CheckHandler handler) {
        this.type = type;
        this.handler = handler;
    }

    public String getType() {
        return type;
    }

    public CheckHandler getHandler() {
        return handler;
    }

    /**
     * Scans every constant and compares keys without regard to case, so "FIXED_LIST" and
     * "fixed_list" both return FIXED_LIST. A null or unknown key matches nothing and returns null,
     * so callers must check for null before calling getHandler().
     */
    public static CheckHandlerType get(String type) {
        for (CheckHandlerType it : CheckHandlerType.values()) {
            if (it.getType().equalsIgnoreCase(type)) {
                return it;
            }
        }
        return null;
    }
}
