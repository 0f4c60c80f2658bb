package weaver.monitor.bean;

import javax.sql.DataSource;

/**
 * The platform's JdbcTemplate bean over its own data source (core-datasource.xml). Code that looks
 * up Spring's JdbcTemplate type gets this bean too.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    public JdbcTemplate() {
    }

    public JdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
