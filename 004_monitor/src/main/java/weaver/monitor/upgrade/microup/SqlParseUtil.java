/*
 * Classifies SQL upgrade scripts by the database object they touch, and splits SQL files into
 * stored scripts. parseSignalSqlFile reads a file line by line and cuts statements at separator
 * lines. It cleans each statement with formatSqlcommand and hands it to addSqlParseInfo, which
 * fills the Script with object type, name, operation, backup type and parse status before the
 * Script is stored; a SqlFile record for the file is written last. addSqlParseInfo and the static
 * parseSql both try the Druid parser on the raw text for table statements first. Only when that
 * yields nothing do they fall back to keyword matching on the uppercased, space-collapsed text
 * from formatSql. Parse status is 1 for a Druid result, 2 for a keyword result and 0 for none,
 * though addSqlParseInfo's trigger and Oracle sequence rules may overwrite it.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.SqlFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.ScriptRepository;
import weaver.monitor.upgrade.domain.repository.SqlFileRepository;
import weaver.monitor.util.Util;

/**
 * The instance methods depend on the compiled comment pattern and the database helper held in
 * fields; parseSignalSqlFile creates a fresh SqlParseUtil for each file it reads.
 */
public class SqlParseUtil {
	private static UpgradeLogger uplogger = new UpgradeLogger();
	
	private static Logger logger = LogManager.getLogger(SqlParseUtil.class);
	
	/**
	 * Matches block comments whose body holds none of the characters (, / or ), and -- comments up
	 * to and including their newline. A block comment containing parentheses is not matched and
	 * stays in the statement.
	 */
	private Pattern commentPattern = Pattern.compile("(/\\*[^(/)]*\\*/)|(--[^\\n]*\\n)");
	
	private ScriptRepository upSqlScriptBeanRepository = new ScriptRepositoryImpl();
	
	/**
	 * Used only by addSqlParseInfo to check whether a CREATE TABLE target already exists, which
	 * decides its backup type.
	 */
	private UpDBHelper upDbHelper = new UpDBHelper();
	
	/**
	 * Reports its findings as a JSON object with keys sqlTargetName, sqlType, operateType and
	 * parsestatus, and consults no database. A Druid result leaves operateType empty except for
	 * CREATE and DROP table statements. The object stays empty if the coarse stage throws before
	 * writing.
	 */
	public static JSONObject parseSql(String originalsql, String dbtype) {
		JSONObject result = new JSONObject();
		String formatsql = formatSql(originalsql);

		String[] typeEnumArr = "TRIGGER,FUNCTION,PROCEDURE,VIEW,SEQUENCE,INDEX,TYPE".split(",");
		String operateEnumStr = "INSERT,UPDATE,DELETE,ALTER,DROP,TRUNCATE,CREATE";

		String sqltype = "";
		String dbObjectName = "";
		String operateType = "";
		int parsestatus = 0;
		int baktype = 0;

		// 1、阿里解析
		try {
			// Druid parses the raw text, not formatsql, and only the first statement is inspected.
			// A cast failure, such as an UPDATE whose table source is not a plain table
			// expression, throws into the catch below and passes the work to the coarse stage.
			List<SQLStatement> statementList = SQLUtils.parseStatements(originalsql, dbtype);
			if (originalsql.length() > 1 && statementList.size() > 0) {
				SQLStatement sqlStatement = statementList.get(0);
				if (sqlStatement instanceof SQLUpdateStatement) {
		            SQLExprTableSource tableSource = (SQLExprTableSource) ((SQLUpdateStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
				} else if (sqlStatement instanceof SQLDeleteStatement) {
					SQLTableSource tableSource = ((SQLDeleteStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.toString();
		        } else if (sqlStatement instanceof SQLInsertStatement) {
		        	SQLExprTableSource tableSource = ((SQLInsertStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
		        } else if (sqlStatement instanceof SQLAlterTableStatement) {
		        	dbObjectName = ((SQLAlterTableStatement) sqlStatement).getTableSource().toString();
		        } else if (sqlStatement instanceof SQLCreateTableStatement) {
		        	SQLExprTableSource tableSource = ((SQLCreateTableStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "CREATE";
		        } else if (sqlStatement instanceof SQLDropTableStatement) {
		        	SQLExprTableSource tableSource = ((SQLDropTableStatement) sqlStatement).getTableSources().get(0);
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "DROP";
		        }
				
				// Statements of any other kind leave the name empty, so parsestatus stays 0 and
				// the coarse stage runs.
				if (!"".equals(dbObjectName)) {
					result.put("sqlTargetName", dbObjectName);
					result.put("sqlType", "TABLE");
					result.put("operateType", operateType);
					result.put("parsestatus", 1);
					parsestatus = 1;
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
			parsestatus = 0;
		}

		// 2、粗略解析
		if (parsestatus == 0) {
			try {
				// A type keyword found after a space is kept only when it reads as the object of
				// the leading verb. For CREATE VIEW V_A AS SELECT 1 the prefix up to VIEW is
				// CREATE VIEW, with one space, so VIEW, is added. CREATE OR REPLACE TRIGGER has
				// three spaces and is accepted only by the TRIGGER/PROCEDURE branch, which puts
				// the comma first.
				for (String type : typeEnumArr) {
					if (formatsql.indexOf(" " + type) >= 0) {
						String str = formatsql.substring(0, formatsql.indexOf(" " + type) + type.length() + 1);
						if (getCharCount(str, ' ') == 1) {
							sqltype += type + ",";
						} else if ("TRIGGER,PROCEDURE".contains(type) && (str.indexOf("CREATE OR REPLACE " + type) >= 0 || str.indexOf("CREATE " + type) >= 0)) {
							sqltype += "," + type;
						} else {
							sqltype += ",UNKNOWN";
						}
					}
				}

				// Every match, accepted or not, adds one comma, so one comma means exactly one
				// keyword was seen. Two matches, e.g. a view body that also mentions INDEX, fall
				// to UNKNOWN.
				if (getCharCount(sqltype, ',') == 1) {
					sqltype = sqltype.replace(",", "");
					String sqlsplit = formatsql.substring(formatsql.indexOf(sqltype) + sqltype.length()).trim();
					// The name is the token after the type keyword, "V_A" above, and operateType
					// is everything before it, "CREATE". A name with nothing after it is taken
					// whole.
					dbObjectName = sqlsplit.indexOf(" ") >= 0 ? sqlsplit.substring(0, sqlsplit.indexOf(" ")) : sqlsplit;
					operateType = formatsql.substring(0, formatsql.indexOf(" " + sqltype));
					parsestatus = 2;
				} else {
					sqltype = "UNKNOWN";
					dbObjectName = "";
					operateType = "";
					parsestatus = 0;
				}

				result.put("sqlTargetName", dbObjectName);
				result.put("sqlType", sqltype);
				result.put("operateType", operateType);
				result.put("parsestatus", parsestatus);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		}

		return result;
	}
	
	/**
	 * Fills script's parse fields and returns the same object. The Druid dialect is the database
	 * type UpDBUtils reports for the common database or for serverId's database, so isCommondb
	 * must match where the script runs. Unlike parseSql, every Druid table branch also sets
	 * operateType and backup type 1, except a CREATE TABLE whose target the lookup reports absent,
	 * which gets 2.
	 */
	public Script addSqlParseInfo(Script script, String serverId, boolean isCommondb) throws Exception {
		String originalsql = script.getScriptContent();
		String formatsql = formatSql(originalsql);
		String dbtype = "";
		if (isCommondb) {
			dbtype = new UpDBUtils().getCommondbOrgindbtype();
		} else {
			dbtype = new UpDBUtils().getOrgindbtype(serverId);
		}

		String[] typeEnumArr = "TRIGGER,FUNCTION,PROCEDURE,VIEW,SEQUENCE,INDEX,TYPE".split(",");
		String operateEnumStr = "INSERT,UPDATE,DELETE,ALTER,DROP,TRUNCATE,CREATE";

		String sqltype = "";
		String dbObjectName = "";
		String operateType = "";
		int parsestatus = 0;
		int baktype = 0;

		// 1、阿里解析
		try {
			List<SQLStatement> statementList = SQLUtils.parseStatements(originalsql, dbtype);
			if (originalsql.length() > 1 && statementList.size() > 0) {
				SQLStatement sqlStatement = statementList.get(0);
				if (sqlStatement instanceof SQLUpdateStatement) {
		            SQLExprTableSource tableSource = (SQLExprTableSource) ((SQLUpdateStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "UPDATE";
		            parsestatus = 1;
		            baktype = 1;
				} else if (sqlStatement instanceof SQLDeleteStatement) {
					SQLTableSource tableSource = ((SQLDeleteStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.toString();
		            operateType = "DELETE";
		            parsestatus = 1;
		            baktype = 1;
		        } else if (sqlStatement instanceof SQLInsertStatement) {
		        	SQLExprTableSource tableSource = ((SQLInsertStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "INSERT";
		            parsestatus = 1;
		            baktype = 1;
		        } else if (sqlStatement instanceof SQLAlterTableStatement) {
		        	dbObjectName = ((SQLAlterTableStatement) sqlStatement).getTableSource().toString();
		        	operateType = "ALTER";
		        	parsestatus = 1;
		        	baktype = 1;
		        } else if (sqlStatement instanceof SQLCreateTableStatement) {
		        	SQLExprTableSource tableSource = ((SQLCreateTableStatement) sqlStatement).getTableSource();
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "CREATE";
		            parsestatus = 1;
		            
					boolean exsit = false;
					if (isCommondb) {
						exsit = upDbHelper.judgeExsitTableInEc(formatTableName(dbObjectName), serverId);
					} else {
						exsit = upDbHelper.judgeExsitTableInCommondb(formatTableName(dbObjectName));
					}
					
					if (!exsit) {
			            baktype = 2;
					} else {
						baktype = 1;
					}
		        } else if (sqlStatement instanceof SQLDropTableStatement) {
		        	SQLExprTableSource tableSource = ((SQLDropTableStatement) sqlStatement).getTableSources().get(0);
		            dbObjectName = tableSource.getExpr().toString();
		            operateType = "DROP";
		            parsestatus = 1;
		            baktype = 1;
		        }
				
				// Only a non-empty name is written, after formatTableName strips brackets and
				// quotes and uppercases it.
				if (!"".equals(dbObjectName)) {
					script.fillParseSqlResult("TABLE", formatTableName(dbObjectName), operateType, baktype, parsestatus);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
			parsestatus = 0;
		}

		// 2、粗略解析
		if (parsestatus == 0) {
			try {
				for (String type : typeEnumArr) {
					if (formatsql.indexOf(" " + type) >= 0) {
						String str = formatsql.substring(0, formatsql.indexOf(" " + type) + type.length() + 1);
						if (getCharCount(str, ' ') == 1) {
							sqltype += type + ",";
						} else if ("TRIGGER,PROCEDURE".contains(type) && (str.indexOf("CREATE OR REPLACE " + type) >= 0 || str.indexOf("CREATE " + type) >= 0)) {
							sqltype += "," + type;
						} else {
							sqltype += ",UNKNOWN";
						}
					}					
				}

				// A single rejected match gives ",UNKNOWN", which also has one comma, so the
				// UNKNOWN test is what sends it to the else branch.
				if (getCharCount(sqltype, ',') == 1 && !sqltype.contains("UNKNOWN")) {
					sqltype = sqltype.replace(",", "");
					String sqlsplit = formatsql.substring(formatsql.indexOf(sqltype) + sqltype.length()).trim();
					dbObjectName = sqlsplit.indexOf(" ") >= 0 ? sqlsplit.substring(0, sqlsplit.indexOf(" ")) : sqlsplit;
					
					operateType = formatsql.substring(0, formatsql.indexOf(" " + sqltype));
					parsestatus = 2;
					// Coarse results carry backup type -1; the trigger and Oracle rules below may
					// replace it.
					baktype = -1;
				} else {
					sqltype = "UNKNOWN";
					dbObjectName = "";
					operateType = "";
					parsestatus = 0;
					baktype = -1;
				}
				script.fillParseSqlResult(sqltype, formatTableName(dbObjectName), operateType, baktype, parsestatus);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("解析语句失败：" + formatsql, e);
			}
		}
		
		Integer baktype_confirm = null;
		Integer parsestatus_confirm = null;
		// 触发器特殊处理
		if ("TRIGGER".equals(sqltype)) {
			String fmtSql = formatSql(script.getScriptContent());
			if (fmtSql.contains("UPDATE ") || fmtSql.contains("DELETE ") || fmtSql.contains("INSERT ") || fmtSql.contains("ALTER ") || fmtSql.contains("DROP ") || fmtSql.contains("TRUNCATE ")) {
				parsestatus_confirm = 2;
				baktype_confirm = 2;
			} else {
				parsestatus_confirm = 1;
				baktype_confirm = 0;
			}
		}
		
		// For Oracle these rules replace the trigger decision above. CREATE, OR and REPLACE are
		// tested as substrings anywhere in the text, not as one phrase. A sequence gets status 1
		// and backup type 0 whenever CREATE appears.
		if ("oracle".equalsIgnoreCase(dbtype)) {
			String fmtSql = formatSql(script.getScriptContent());

			if ("TRIGGER".equals(sqltype)) {
				if (fmtSql.contains("CREATE") && fmtSql.contains("OR") && fmtSql.contains("REPLACE")) {
					parsestatus_confirm = 1;
					baktype_confirm = 0;
				} else {
					parsestatus_confirm = 2;
					baktype_confirm = 2;
				}
			} else if ("SEQUENCE".equals(sqltype)) {
				if (fmtSql.contains("CREATE")) {
					parsestatus_confirm = 1;
					baktype_confirm = 0;
				} else {
					parsestatus_confirm = 2;
					baktype_confirm = 2;
				}
			}
		}
		
		// Set only for a trigger or an Oracle sequence. The name already stored on script is kept
		// while status and backup type are replaced.
		if (parsestatus_confirm != null && baktype_confirm != null) {
			script.fillParseSqlResult(sqltype, script.getSqlTargetName(), operateType, baktype_confirm, parsestatus_confirm);
		}
			
		return script;
	}

	/**
	 * Splits the file into statements at lines that are exactly GO, / or ; (any case). Text after
	 * the last such line is stored as a final statement. If the same file name and database
	 * already have a successful load, that id is reused and the file is not read.
	 */
	public String parseSignalSqlFile(File sqlFile, String taskId, UpServerInfo upServerInfo) throws Exception {
		SqlFileRepository sqlFileRepository = new SqlFileRepositoryImpl();
		List<Script> scriptList = new ArrayList<Script>();
	
		UpDBUtils upDBUtils = new UpDBUtils();
		UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
		
		String serverId = upServerInfo.getServerId();
		String serverName = upServerInfo.getServerName();
		String sqlFileId = UUID.randomUUID().toString();
		String dbname = "";
		String orgindbtype = "";
		
		boolean isCommondb =  false;
		String sqlfileAbsPath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
		// A path containing a directory named after the task's common database marks the file as
		// common-database SQL. Its scripts target the database DBUtil.getFinalDB returns for
		// eteams and use the common database's type; any other file targets the server's main
		// database.
		if (sqlfileAbsPath.contains("/" + upTask.getCommondbName() + "/")) {
			dbname = DBUtil.getFinalDB("eteams");
			isCommondb = true;
			orgindbtype = upDBUtils.getCommondbOrgindbtype();
		} else {
			dbname = upServerInfo.getMainDb();
			orgindbtype = upDBUtils.getOrgindbtype(serverId);
		}
		// Starting separator for the database type, replaced by each separator line that is read.
		String spiltSign = DBTypeEnum.getScriptbreak(orgindbtype);
		
		String sqlFileName = sqlFile.getName();
		String exceptionMsg = "";
		int loadsuccess = 1;
		
		BufferedReader reader = null;
		LineNumberReader lineReader = null;
		StringBuffer sqlcommand = null;
		
		boolean parsedInHistory = false;
		
		String linepara1 = "GO";
		String linepara2 = "/";
		String linepara3 = ";";
		
		try {
			// Only a record with loadSuccess 1 counts; after failed earlier loads the file is read
			// again under a new id.
			List<SqlFile> list = sqlFileRepository.queryListInEm(sqlFileName, dbname);
			if (list != null) {
				for (SqlFile sf : list) {
					if (sf.getLoadSuccess() == 1) {
						parsedInHistory = true;
						sqlFileId = sf.getId();
						break;
					}
				}
			}
			
			if (!parsedInHistory) {
				SqlParseUtil sqlParseUtil = new SqlParseUtil();
				ScriptRepository scriptRepository = new ScriptRepositoryImpl();
				
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFile), "UTF-8"));
				lineReader = new LineNumberReader(reader);
				String readline = null;
				
				// Uppercased TABLE target names parsed so far; it is local to one file, so names
				// never carry over between files.
				Set<String> parseTargetNames = new HashSet<String>();
				
				// The second condition keeps the loop running after end of file while
				// Util.isNotBlank accepts the buffer, so a last statement without a closing
				// separator line is still processed.
				while ((readline = lineReader.readLine()) != null || Util.isNotBlank(sqlcommand)) {
					if (sqlcommand == null) {
						sqlcommand = new StringBuffer();
					}

					// At the end of the file, text left after the last separator line is closed
					// with the current separator.
					readline = readline == null ? spiltSign : readline.trim();
					// The leading space keeps adjacent lines apart once newlines are collapsed.
					String trimmedLine = " " + readline.trim();

					if (readline.equalsIgnoreCase(linepara1) || readline.equalsIgnoreCase(linepara2) || readline.equalsIgnoreCase(linepara3)) {
						spiltSign = readline;
						trimmedLine = trimmedLine.trim();
						// For a separator line the prefix is empty, so only the separator itself
						// is appended, and formatSqlcommand cuts exactly that many characters off
						// the end. Example: buffer " SELECT 1\n" plus GO gives " SELECT 1 GO",
						// then " SELECT 1 ".
						trimmedLine = trimmedLine.substring(0, trimmedLine.trim().length() - spiltSign.length());
						trimmedLine = trimmedLine + spiltSign;
						sqlcommand.append(trimmedLine);
						String sql = formatSqlcommand(spiltSign, sqlcommand, sqlFileName);
						
						// 生成脚本解析信息
						String scriptId = UUID.randomUUID().toString();
						Script script = new Script(scriptId, sqlFileId, serverId, sqlFile.getName(), serverName, dbname, sql);
						
						// 已解析过的表对象，跳过脚本解析
						boolean hasParsedScript = false;
						// A script is skipped, neither parsed nor stored, when its uppercased text
						// contains " " plus a table name already parsed from this file, as a whole
						// name.
						for (String parseTargetName : parseTargetNames) {
							// With T1 recorded, " INSERT INTO T1 VALUES(1)" is skipped but "
							// INSERT INTO T1_BAK" is not, because _ is a word character. Names are
							// quoted, so a dot in them matches literally.
							if (Pattern.compile(" " + Pattern.quote(parseTargetName) + "(?![\\w$#])").matcher(script.getScriptContent().toUpperCase()).find()) {
								hasParsedScript = true;
								break;
							}
						}
						
						if (!hasParsedScript) {
							sqlParseUtil.addSqlParseInfo(script, serverId, isCommondb);
							
							// Only TABLE results feed the skip set, so views, triggers and other
							// coarse results never cause later scripts to be skipped.
							if (script.getSqlTargetName() != null && "TABLE".equalsIgnoreCase(script.getSqltype())) {
								parseTargetNames.add(script.getSqlTargetName().toUpperCase());
							}
							
							scriptRepository.insertOrUpdateInEm(script);
						}

						sqlcommand = null;
					} else {
						// Other lines, including ones ending in a semicolon, are kept with their
						// newline, which the -- comment pattern needs to find a comment's end.
						sqlcommand.append(trimmedLine + "\n");
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Any exception marks the load as failed.
			exceptionMsg = e.getMessage();
			loadsuccess = 0;
			uplogger.info("读取脚本文件异常，无法获取当前文件：" + e.getMessage());
		} catch (IOException e) {
			exceptionMsg = e.getMessage();
			loadsuccess = 0;
			uplogger.info("读取脚本文件异常，IO报错：" + e.getMessage());
		}catch (Exception e) {
			// Other exceptions record no message, so the stored file record keeps an empty
			// exceptionMsg.
			loadsuccess = 0;
			e.printStackTrace();
			logger.error("", e);
		} finally {
			// Streams exist only when the file was read; the line reader is closed before the
			// reader it wraps.
			if (!parsedInHistory) {
				try {
					if (lineReader != null) {
						lineReader.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					uplogger.info("文件读取文件后，文件流关闭异常：" + e.getMessage());
				}
			}
			
			// The file record is written in every outcome, including reuse of an earlier load,
			// under the same id that is returned. A failure in this write is only logged.
			SqlFile usfb = SqlFile.Builder().id(sqlFileId).sqlfilename(sqlFileName).serverName(serverName).taskId(taskId).dbname(dbname).exceptionMsg(exceptionMsg).loadSuccess(loadsuccess).build();
			try {
				sqlFileRepository.insertOrUpdateInEm(usfb);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		}
		return sqlFileId;		
	}
	
	/**
	 * Each comment match is removed with a plain replace, so identical comment text elsewhere in
	 * the statement is removed as well. If the text is shorter than the separator, substring
	 * throws, the error is logged and the text is returned uncut.
	 */
	private String formatSqlcommand(String spiltSign, StringBuffer sqlcommand, String sqlFileName) {
		String sqlContext = sqlcommand.toString();
		Matcher m = commentPattern.matcher(sqlContext);
		while (m.find()) {
			String sqlnumbertext = m.group();
			sqlContext = sqlContext.replace(sqlnumbertext, "");
		}

		// Example: " -- note\n SELECT 1\n;" loses "-- note\n" above, becomes " SELECT 1 ;" here,
		// and " SELECT 1 " after the cut below.
		sqlContext = sqlContext.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ").replaceAll("\\s+", " ");
		
		try {
			sqlContext = sqlContext.substring(0, sqlContext.length() - spiltSign.length());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
		}
		
		return sqlContext;
	}
	
	/**
	 * The coarse stages count spaces before a type keyword and commas in the match list with it;
	 * for CREATE OR REPLACE TRIGGER and a space it returns 3. A null str throws
	 * NullPointerException.
	 */
	public static int getCharCount(String str, char countTarget) {
		int count = 0;
		for (char c : str.toCharArray()) {
			if (c == countTarget) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 格式化sql<br/>
	 * 1、全部转为大写<br/>
	 * 2、如果有换行、多个空格等，均转为单个空格<br/>
	 * @param sql
	 * @return 格式化后的sql语句
	 */
	public static String formatSql(String sql) {
		String result = "";
		if (StringUtils.isEmpty(sql)) {
			return "";
		}

		result = sql.replaceAll("\t|\r|\n", " ");
		return result.replaceAll("\\s+", " ").toUpperCase().trim();
	}
	
	/**
	 * Removes every [, ], double quote and single quote, then uppercases, so "[dbo].[t1]" becomes
	 * "DBO.T1". The skip set in parseSignalSqlFile compares names in this form.
	 */
	public static String formatTableName(String tableName) {
		return Util.null2String(tableName).replaceAll("\\[|\\]|\"|'", "").toUpperCase();
	}
}
