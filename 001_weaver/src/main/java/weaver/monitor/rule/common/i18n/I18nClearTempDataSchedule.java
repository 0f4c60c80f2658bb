/*
 * On each cron-triggered run, deletes every row of i18n_cndesc_temp through the Spring-managed
 * JdbcTemplate.
 */
package weaver.monitor.rule.common.i18n;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class I18nClearTempDataSchedule extends CronScheduleRuleTemplate {
	
	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	
	@Override
	public void process() {
		logger.info("I18nClearTempDataSchedule开始执行");
		try {
			// There is no WHERE clause, so the whole table is emptied; a database error is logged
			// and swallowed, and the end of the run is still logged.
			jdbcTemplate.update("delete from i18n_cndesc_temp");
		} catch (Exception e) {
			logger.error("I18nClearTempDataSchedule执行异常");
			logger.error(e.getMessage(), e);
		}
		logger.info("I18nClearTempDataSchedule执行结束");
	}

}
