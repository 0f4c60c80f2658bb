/*
 * Constants of the outward data-push interface: the push ids that may be called, and a mapping
 * from a JDBC driver class name to a short database type name.
 */
package weaver.monitor.rule.api.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import weaver.monitor.rule.common.constant.DBTypeEnum;

/**
 * 对外数据推送接口常量
 */
public class APIConstant {

    /**
     * 允许调用的推送接口ID：刷新全部服务的nacos信息、刷新ecode服务所需数据、合同管理模块刷新ebuilder服务数据
     */
    public static final Set<String> IDSET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "2580807dae5e4f15ba3471a1119854563",
            "1fc0807dae5e4f15ba3471a11198506a",
            "3fc0807dae5e4f15ba3471a111982369")));

    /**
     * 由驱动类名得到数据库类型简称（mysql、oracle、sqlserver、dm、st、pg ...），未知驱动返回空串
     */
    public static String parseDbType(String dbDriver) {
        if (dbDriver == null) {
            return "";
        }
        String driver = dbDriver.trim();
        for (DBTypeEnum e : DBTypeEnum.values()) {
            // The input is trimmed and compared ignoring case; enum entries with an empty driver
            // are skipped, so they are never matched.
            if (!e.driver().isEmpty() && e.driver().equalsIgnoreCase(driver)) {
                return e.dbName();
            }
        }
        return "";
    }
}
