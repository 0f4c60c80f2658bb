/*
 * Keeps a list of error-message keywords in table up_sqlexclude and tests SQL error text against
 * it, so that an error containing any keyword is passed over rather than treated as a failure. The
 * static block fills sqlmap with one CREATE TABLE statement per database type. It also fills
 * sqlExcludeInfos with the seed rows, each getting an id from generateId once at class load.
 * verifyKeyword compares the table's row count with the seed list and rewrites the table when it
 * holds fewer rows. isExistByKeyword reads every stored keyword and does a case-insensitive
 * substring match.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlExcludeInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 用于存储SQL执行过程中，不识别的错误信息，用于与数据库返回的错误信息进行比对，只要包含特定的关键词就不当做错误走忽略逻辑
 *
 */
public class UpSqlExcludeMapper extends UpBaseMapper {

	private static Logger logger = LogManager.getLogger(UpSqlExcludeMapper.class);
	/**
	 * Looked up through SpringContextUtil when each instance is created, so the Spring context has
	 * to be available before this class is constructed.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	public static String tableName = "up_sqlexclude";

	/**
	 * Keyed by database type name; each value is the list of DDL statements that creates the table
	 * for that database.
	 */
	public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

	/**
	 * Each element is {id, keyword}, in the same order as the two placeholders of the insert in
	 * verifyKeyword.
	 */
	public static List<Object[]> sqlExcludeInfos = new ArrayList<>();

	/**
	 * 验证数据库关键字表中的数据是否完整，不完整时清空后重新写入
	 * 
	 * @return false执行过程中遇到异常
	 */
	public boolean verifyKeyword() {
		String baseSql = "select count(*) from " + tableName;
		Integer integer;
		try {
			integer = jdbcTemplate.queryForObject(baseSql, Integer.class);
		} catch (DataAccessException e) {
			logger.error("查询数据库数据失败", e);
			return false;
		}
		// Only the count decides completeness: 10 stored rows against 18 seeds rewrites the table,
		// while 18 or more rows of any content leave it untouched.
		if (integer < sqlExcludeInfos.size()) {
			// Clearing first lets the batch insert write each seed id into the primary-key column
			// without meeting rows left by an earlier partial write.
			String deSql = "truncate table " + tableName;
			try {
				jdbcTemplate.update(deSql);
			} catch (DataAccessException e) {
				logger.error("执行数据库删除数据失败", e);
				return false;
			}
			String insertSql = "insert into " + tableName + "(id,keyword) values (?,?)";
			try {
				// If this fails after the truncate, false is returned with the table short, and
				// the next call rewrites it again because the count is still below the seed size.
				jdbcTemplate.batchUpdate(insertSql, sqlExcludeInfos);
			} catch (DataAccessException e) {
				logger.error("批量插入关键词失败", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断是否存在与关键词相匹配的字段
	 * 
	 * @param error 执行SQL时出现的异常信息
	 * @return 存在则返回true，不存在返回false
	 */
	public boolean isExistByKeyword(String error) {
		String baseSql = "select keyword from " + tableName;
		// Keywords are read from the table on every call, so rows added to up_sqlexclude count at
		// once.
		List<String> keywordList = jdbcTemplate.queryForList(baseSql, String.class);
		for (String s : keywordList) {
			// Both sides are lower-cased, so "Duplicate entry '1' for key 'PRIMARY'" matches the
			// keyword "duplicate"; a null error text throws NullPointerException.
			if (error.toLowerCase().contains(s.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	static {
		sqlmap.put("mysql",
				Arrays.asList("CREATE TABLE " + tableName
						+ "(id  decimal(20,0) primary key comment 'ID', keyword varchar(256) comment '关键字' )"));
		sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
		sqlmap.put("sqlserver", Arrays
				.asList("create table " + tableName + "(id bigint primary key , keyword varchar(256) )"));

		sqlmap.put("oracle", Arrays
				.asList("create table " + tableName + "(id number primary key , keyword varchar2(256) )"));
		sqlmap.put("dm", Arrays
				.asList("create table " + tableName + "(id number primary key , keyword varchar(256) )"));
		sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
		sqlmap.put("pg", Arrays
				.asList("create table " + tableName + "(id bigint primary key , keyword varchar(256) )"));

		sqlExcludeInfos.add(new Object[] { generateId(), "duplicate" });
		sqlExcludeInfos.add(new Object[] { generateId(), "violation of unique key constraint" });
		sqlExcludeInfos.add(new Object[] { generateId(), "唯一性约束" });
		sqlExcludeInfos.add(new Object[] { generateId(), "重复的列名" });
		sqlExcludeInfos.add(new Object[] { generateId(), "已索引" });
		sqlExcludeInfos.add(new Object[] { generateId(), "唯一约束" });
		sqlExcludeInfos.add(new Object[] { generateId(), "已经存在" });
		sqlExcludeInfos.add(new Object[] { generateId(), "已存在" });
		sqlExcludeInfos.add(new Object[] { generateId(), "多次指定了列名" });
		sqlExcludeInfos.add(new Object[] { generateId(), "已由现有对象使用" });
		sqlExcludeInfos.add(new Object[] { generateId(), "插入重复键" });
		sqlExcludeInfos.add(new Object[] { generateId(), "already exists" });
		sqlExcludeInfos.add(new Object[] { generateId(), "more than once" });
		sqlExcludeInfos.add(new Object[] { generateId(), "already" });
		sqlExcludeInfos.add(new Object[] { generateId(), "Multiple primary key" });
		sqlExcludeInfos.add(new Object[] { generateId(), "unique constraint" });
		sqlExcludeInfos.add(new Object[] { generateId(), "unique index" });
		sqlExcludeInfos.add(new Object[] { generateId(), "only one primary key" });

	}

	/**
	 * 行映射
	 */
	private RowMapper<SqlExcludeInfo> upSqlExcludeBeanRemoteRowMapper = (rs, rowNum) -> {
		try {
			SqlExcludeInfo sqlExcludeInfo = new SqlExcludeInfo();
			sqlExcludeInfo.setId(rs.getString("id"));
			sqlExcludeInfo.setKeyword(rs.getString("keyword"));
			return sqlExcludeInfo;
		} catch (Exception e) {
			logger.warn("UpSqlExcludeMapper row mapper error ", e);
			throw new SQLException("UpSqlExcludeMapper row mapper error", e);
		}
	};
}
