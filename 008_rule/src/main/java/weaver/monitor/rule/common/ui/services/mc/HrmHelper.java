/*
 * Looks up employees by exact user name in the employee table and maps each row to an Employee. It
 * fails with a BaseException on blank input, on any query or mapping error, or when nothing
 * matches, so callers never get an empty list.
 */
package weaver.monitor.rule.common.ui.services.mc;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.ui.bean.mc.Employee;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;

public class HrmHelper {
    private static final Logger logger = Logger.getLogger(HrmHelper.class);

    /**
     * The private constructor keeps this a static-only helper.
     */
    private HrmHelper() {
    }

    public static List<Employee> getEmployees(String input) {
        if (StringUtils.isBlank(input)) {
            throw new BaseException("500", "请输入正确的姓名！");
        }
        List<Employee> rs = new ArrayList<>();
        String sql = "select id,username,mobile,tenant_key,job_num from employee where username=?";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeCommondbSql(sql, true, new Object[]{input});
            while (dbUtils.next()) {
                String idString = dbUtils.getString("id");
                String mobileString = dbUtils.getString("mobile");
                // A blank mobile maps to null; a non-numeric one throws NumberFormatException,
                // which the catch below turns into a query-error BaseException.
                Employee employee = Employee.builder().employeeId(idString)
                        .username(dbUtils.getString("username"))
                        .mobile(StringUtils.isBlank(mobileString) ? null : Long.valueOf(Long.parseLong(mobileString)))
                        .tenantKey(dbUtils.getString("tenant_key"))
                        .jobNum(dbUtils.getString("job_num"))
                        .build();
                rs.add(employee);
                logger.info("搜索到人员：{}", new Object[]{employee});
            }
        } catch (Exception e) {
            logger.error("", e);
            throw new BaseException("500", "查询人员异常:" + e.getMessage());
        }
        // This check sits outside the try, so the not-found error is not rewrapped as a query
        // error.
        if (rs.size() == 0) {
            throw new BaseException("500", "未查询到此用户！");

        }
        return rs;
    }
}
