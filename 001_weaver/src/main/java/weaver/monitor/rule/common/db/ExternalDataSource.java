package weaver.monitor.rule.common.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.druid.pool.DruidDataSource;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.MonitorDataSource;

/**
 * JdbcTemplates of the external data sources that warning data sources query, one per data source
 * name. A name's connection comes from the system settings datasource.&lt;name&gt;.url, .user,
 * .password and .driver (the driver is derived from the url when not set).
 */
public class ExternalDataSource {

    private static final ExternalDataSource INSTANCE = new ExternalDataSource();

    private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<>();

    public static ExternalDataSource getInstance() {
        return INSTANCE;
    }

    private ExternalDataSource() {
    }

    public JdbcTemplate getJdbcTemplate(MonitorDataSource monitorDataSource) {
        String name = monitorDataSource.getDatasourceName();
        return templates.computeIfAbsent(name, n -> {
            String prefix = "datasource." + n + ".";
            String url = SystemSetting.getProperty(prefix + "url");
            if (url == null || url.isEmpty()) {
                throw new IllegalStateException("外部数据源未配置:" + n);
            }
            String driver = SystemSetting.getProperty(prefix + "driver", AppDbUtils.getDriver(url));
            DruidDataSource dataSource = DruidDataSourceManager.getDataSource(driver, url,
                    SystemSetting.getProperty(prefix + "user"), SystemSetting.getProperty(prefix + "password"));
            return new JdbcTemplate(dataSource);
        });
    }
}
