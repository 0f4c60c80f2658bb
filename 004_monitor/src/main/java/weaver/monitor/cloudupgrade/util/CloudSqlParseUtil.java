/*
 * Classifies SQL upgrade scripts and records each statement with what it targets and how risky it
 * is to run without a backup. parseSignalSqlFile reads a script file line by line, cuts it into
 * statements at separator lines, strips comments and whitespace with formatSqlcommand, then hands
 * each statement to addSqlParseInfo and saves the script and file records through repositories.
 * addSqlParseInfo first asks druid's parser for a table and operation, and falls back to keyword
 * matching on the upper-cased text from formatSql for triggers, views, sequences, indexes and
 * similar objects. It then sets a type, target name, operation, parse status and backup type on
 * the Script. parseSql runs a reduced form of the same analysis and returns a JSON object instead.
 */
package weaver.monitor.cloudupgrade.util;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.ScriptRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.SqlFileRepositoryImpl;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.SqlFile;
import weaver.monitor.upgrade.domain.repository.ScriptRepository;
import weaver.monitor.upgrade.domain.repository.SqlFileRepository;
import weaver.monitor.util.Util;

/**
 * SQL脚本解析工具
 */
public class CloudSqlParseUtil {

    /**升级日志**/
	private static UpgradeLogger uplogger = new UpgradeLogger();
	private static Logger logger = LogManager.getLogger(CloudSqlParseUtil.class);
	/** 匹配 /* *&#47; 和 -- 注释的正则表达式模式 **/
    private Pattern commentPattern = Pattern.compile("(\\/\\*[^(\\/)]*\\*\\/)|(--[^\\n]*\\n)");
    
    /**
     * 脚本表信息仓库
     */
    private ScriptRepository upSqlScriptBeanRepository;

    /**
     * 升级公共方法
     */
    private UpDBHelper upDbHelper;

    /**
     * 构造函数
     */
    public CloudSqlParseUtil() {
    	// Each instance builds its own repository and helper; upDbHelper is what addSqlParseInfo
    	// uses to check whether a created table already exists.
    	this.upSqlScriptBeanRepository = new ScriptRepositoryImpl();
        this.upDbHelper = new UpDBHelper();
    }
    
    /**
     * 解析sql脚本，先用druid解析表操作，无法解析时按规则判断对象类型
     * 
     * @param originalsql
     * @param dbtype
     * @return
     */
    public static JSONObject parseSql(String originalsql, String dbtype) {
		// The result stays empty unless druid yields a table name or the keyword fallback
		// completes; if the fallback throws, an empty object is returned.
		JSONObject result = new JSONObject();
		// Upper-cased, single-spaced text used only by the keyword fallback, so " VIEW" and
		// "CREATE OR REPLACE" match regardless of case or line breaks.
		String formatsql = formatSql(originalsql);
		// Search order matters: matching types are appended to sqltype in this order, and more
		// than one hit makes the result UNKNOWN.
		String[] typeEnumArr = new String[] { "TRIGGER",
			"FUNCTION", "PROCEDURE", "VIEW", "SEQUENCE", "INDEX", "TYPE" };
		String operateEnumStr = "INSERT,UPDATE,DELETE,ALTER,DROP,TRUNCATE," +
			"CREATE";
		String sqltype = "";
		String dbObjectName = "";
		String operateType = "";
		// 解析状态:0失败,1成功，2简单解析成功-只能解析到对象名
		int parsestatus = 0;
		// 备份状态:-1未判断，0不需备份，1需要备份，2不一定需要备份
		int baktype = 0;
    	try{
	    	// dbtype selects druid's dialect; text druid cannot parse throws here and falls
	    	// through to the keyword rules with parsestatus still 0.
	    	List<SQLStatement> statementList = SQLUtils.parseStatements(originalsql, dbtype);
	    	// Only the first statement is examined, even when several are parsed.
	    	if (originalsql.length() > 1 && statementList.size() > 0) {
	    		SQLStatement sqlStatement = statementList.get(0);
	    		if (sqlStatement instanceof SQLUpdateStatement) {
	    			// If the update's table source is not a plain table expression, this cast
	    			// throws and the keyword fallback runs instead.
	    			SQLExprTableSource tableSource = (SQLExprTableSource) ((SQLUpdateStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    		}else if (sqlStatement instanceof SQLDeleteStatement) {
	    			SQLTableSource tableSource = ((SQLDeleteStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.toString();
	    		}else if (sqlStatement instanceof SQLInsertStatement) {
	    			SQLExprTableSource tableSource = ((SQLInsertStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    		}else if (sqlStatement instanceof SQLAlterTableStatement) {
	    			dbObjectName = ((SQLAlterTableStatement) sqlStatement).getTableSource().toString();
	    		}else if (sqlStatement instanceof SQLCreateTableStatement) {
	    			SQLExprTableSource tableSource = ((SQLCreateTableStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    			// Here only CREATE and DROP set operateType; the UPDATE, DELETE, INSERT and
	    			// ALTER branches leave it empty.
	    			operateType = "CREATE";
	    		}else if (sqlStatement instanceof SQLDropTableStatement) {
	    			// Only the first of several dropped tables is taken as the target.
	    			SQLExprTableSource tableSource = ((SQLDropTableStatement) sqlStatement).getTableSources().get(0);
	    			dbObjectName = tableSource.getExpr().toString();
	    			operateType = "DROP";
	    		}
	    		// Statements druid parses but that are none of the six handled kinds, such as
	    		// CREATE INDEX, leave the name empty, so parsestatus stays 0 and the keyword rules
	    		// run.
	    		if (!"".equals(dbObjectName)) {
	    			parsestatus = 1;
	    			result.put("sqlTargetName", dbObjectName);
	    			result.put("sqlType", "TABLE");
	    			result.put("operateType", operateType);
	    			result.put("parsestatus", 1);
	    		}
	    	}
		}catch(Exception e){
			e.printStackTrace();
			parsestatus = 0;
		}
		//只能通过规则判断类型，特殊类型无法解析出名称
		if(parsestatus==0){
			try {
				for(String type:typeEnumArr){
					if(formatsql.indexOf(" "+type)>=0){
						//由于找到的第一个空格一般处于操作类型之后，所以截取"CREATE TYPE"
						String typeSql = formatsql.substring(0,formatsql.indexOf(" "+type)+type.length()+1);
						// Exactly one space means one word precedes the type, as in "CREATE VIEW",
						// which appends "VIEW,".
						if(getCharCount(typeSql, ' ')==1){
							sqltype+=type+",";
						}else{
							// Matches TRIGGER and PROCEDURE only, which alone may be preceded by
							// "CREATE OR REPLACE".
							if("TRIGGER,PROCEDURE".contains(type)){
								if(typeSql.indexOf("CREATE OR REPLACE "+type)>=0||typeSql.indexOf("CREATE "+type)>=0){
									sqltype+=","+type;
								}else{
									sqltype+=",UNKNOWN";
								}
							}else{
								// A type word found deeper in the text, such as " INDEX" inside a
								// longer statement, is recorded as UNKNOWN.
								sqltype+=",UNKNOWN";
							}
						}
					}
				}
				// One comma means exactly one type hit; "CREATE INDEX IDX_A ON T(A)" yields
				// "INDEX,", so sqltype becomes INDEX, the name IDX_A and the operation CREATE.
				if(getCharCount(sqltype, ',')==1){
					sqltype = sqltype.replace(",", "");
					// The name is the word after the type, and the operation is everything before
					// it. "CREATE VIEW V_A AS SELECT" gives V_A and CREATE. A name that is the
					// last word is taken whole.
					String sqlsplit = formatsql.substring(formatsql.indexOf(sqltype)+sqltype.length()).trim();
					dbObjectName = sqlsplit.indexOf(" ")>=0 ? sqlsplit.substring(0,sqlsplit.indexOf(" ")) : sqlsplit;
					// For "CREATE OR REPLACE PROCEDURE P_A" the operation is "CREATE OR REPLACE".
					operateType = formatsql.substring(0,formatsql.indexOf(" "+sqltype));
					parsestatus = 2;
				}else{
					// Reached when no type word or more than one was found.
					sqltype = "UNKNOWN";
					dbObjectName = "";
					operateType = "";
					parsestatus = 0;
				}
				result.put("sqlTargetName", dbObjectName);
				result.put("sqlType", sqltype);
				result.put("operateType", operateType);
				result.put("parsestatus", parsestatus);
			}catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		}
		return result;
	}
    
    /**
     * 向脚本对象填充解析的结果
     * 
     * @param script
     * @return
     * @throws Exception 
     */
    public Script addSqlParseInfo(Script script, String serverId, boolean isCommondb) throws Exception {
		String originalsql = script.getScriptContent();
		String formatsql = formatSql(originalsql);
		String dbtype = "";
		// The druid dialect comes from the commondb database or from the given server's database.
		if(isCommondb){
			dbtype = new UpDBUtils().getCommondbOrgindbtype();
		}else{
			dbtype = new UpDBUtils().getOrgindbtype(serverId);
		}
		String[] typeEnumArr = new String[] { "TRIGGER",
			"FUNCTION", "PROCEDURE", "VIEW", "SEQUENCE", "INDEX", "TYPE" };
		String operateEnumStr = "INSERT,UPDATE,DELETE,ALTER,DROP,TRUNCATE," +
			"CREATE";
		String sqltype = "";
		String dbObjectName = "";
		String operateType = "";
		// 解析状态:0失败,1成功，2简单解析成功-只能解析到对象名
		int parsestatus = 0;
		// 备份状态:-1未判断，0不需备份，1需要备份，2不一定需要备份
		int baktype = 0;
    	try{
	    	List<SQLStatement> statementList = SQLUtils.parseStatements(originalsql, dbtype);
	    	if (originalsql.length() > 1 && statementList.size() > 0) {
	    		SQLStatement sqlStatement = statementList.get(0);
	    		if (sqlStatement instanceof SQLUpdateStatement) {
	    			SQLExprTableSource tableSource = (SQLExprTableSource) ((SQLUpdateStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    			operateType = "UPDATE";
	    		    parsestatus = 1;
	    		    // Data changes, ALTER and DROP on a table always get backup type 1.
	    		    baktype = 1;
	    		}else if (sqlStatement instanceof SQLDeleteStatement) {
	    			SQLTableSource tableSource = ((SQLDeleteStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.toString();
	    			operateType = "DELETE";
	    		    parsestatus = 1;
	    		    baktype = 1;
	    		}else if (sqlStatement instanceof SQLInsertStatement) {
	    			SQLExprTableSource tableSource = ((SQLInsertStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    			operateType = "INSERT";
	    		    parsestatus = 1;
	    		    baktype = 1;
	    		}else if (sqlStatement instanceof SQLAlterTableStatement) {
	    			dbObjectName = ((SQLAlterTableStatement) sqlStatement).getTableSource().toString();
	    			operateType = "ALTER";
	    		    parsestatus = 1;
	    		    baktype = 1;
	    		}else if (sqlStatement instanceof SQLCreateTableStatement) {
	    			SQLExprTableSource tableSource = ((SQLCreateTableStatement) sqlStatement).getTableSource();
	    			dbObjectName = tableSource.getExpr().toString();
	    			operateType = "CREATE";
	    		    parsestatus = 1;
	    			// For CREATE TABLE the backup type depends on whether the table already
	    			// exists: 2 when not found, 1 when found.
	    			boolean exsit = false;
	    			if(isCommondb){
	    				// The name is stripped of brackets and quotes and upper-cased before the
	    				// existence lookup.
	    				exsit = upDbHelper.judgeExsitTableInEc(CloudSqlParseUtil.formatTableName(dbObjectName), serverId);
				    }else{
				    	exsit = upDbHelper.judgeExsitTableInCommondb(CloudSqlParseUtil.formatTableName(dbObjectName));
				    }
				    if(!exsit){
				    	baktype = 2;
				    }else{
				    	baktype = 1;
				    }
	    		}else if (sqlStatement instanceof SQLDropTableStatement) {
	    			SQLExprTableSource tableSource = ((SQLDropTableStatement) sqlStatement).getTableSources().get(0);
	    			dbObjectName = tableSource.getExpr().toString();
	    			operateType = "DROP";
	    		    parsestatus = 1;
	    		    baktype = 1;
	    		}
	    		// When the statement is none of the handled kinds, nothing is written here and
	    		// parsestatus stays 0, so the keyword rules below decide the result.
	    		if (!"".equals(dbObjectName)) {
	    			script.fillParseSqlResult("TABLE",
	    					CloudSqlParseUtil.formatTableName(dbObjectName),
	    					operateType, baktype, parsestatus);
	    		}
	    	}
		}catch(Exception e){
			e.printStackTrace();
			parsestatus = 0;
		}
		//只能通过规则判断类型，特殊类型无法解析出名称
		if(parsestatus==0){
			try {
				for(String type:typeEnumArr){
					if(formatsql.indexOf(" "+type)>=0){
						//由于找到的第一个空格一般处于操作类型之后，所以截取"CREATE TYPE"
						String typeSql = formatsql.substring(0,formatsql.indexOf(" "+type)+type.length()+1);
						if(getCharCount(typeSql, ' ')==1){
							sqltype+=type+",";
						}else{
							if("TRIGGER,PROCEDURE".contains(type)){
								if(typeSql.indexOf("CREATE OR REPLACE "+type)>=0||typeSql.indexOf("CREATE "+type)>=0){
									sqltype+=","+type;
								}else{
									sqltype+=",UNKNOWN";
								}
							}else{
								sqltype+=",UNKNOWN";
							}
						}
					}
				}
				// Unlike parseSql, a lone ",UNKNOWN" hit is rejected, so only one clean type match
				// yields parsestatus 2.
				if(getCharCount(sqltype, ',')==1&&!sqltype.contains("UNKNOWN")){
					sqltype = sqltype.replace(",", "");
					String sqlsplit = formatsql.substring(formatsql.indexOf(sqltype)+sqltype.length()).trim();
					dbObjectName = sqlsplit.indexOf(" ")>=0 ? sqlsplit.substring(0,sqlsplit.indexOf(" ")) : sqlsplit;
					// Everything before the type word is the operation, so "CREATE OR REPLACE
					// TRIGGER TR_A" gives "CREATE OR REPLACE" and name TR_A.
					operateType = formatsql.substring(0,formatsql.indexOf(" "+sqltype));
					parsestatus = 2;
					//高风险需要确认备份
					baktype = -1;
				}else{
					sqltype = "UNKNOWN";
					dbObjectName = "";
					operateType = "";
					parsestatus = 0;
					//高风险需要确认备份
					baktype = -1;
				}
				// The fallback always writes its result, UNKNOWN included, with an empty name when
				// nothing matched.
				script.fillParseSqlResult(sqltype, 
						CloudSqlParseUtil.formatTableName(dbObjectName), 
		    			operateType, baktype, parsestatus);
			}catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		}
		// Both stay null unless a trigger or Oracle sequence rule applies; when set they replace
		// the backup type and parse status written above.
		Integer baktype_confirm = null;
		Integer parsestatus_confirm = null;
		// sqltype is "TRIGGER" only after the keyword fallback found exactly one trigger hit; the
		// druid path leaves sqltype empty.
		if("TRIGGER".equals(sqltype)){
			String fmtSql = formatSql(script.getScriptContent());
			//不存在对表操作，不需要备份
			if(!fmtSql.contains("UPDATE ")&&!fmtSql.contains("DELETE ")
					&&!fmtSql.contains("INSERT ")&&!fmtSql.contains("ALTER ")
					&&!fmtSql.contains("DROP ")&&!fmtSql.contains("TRUNCATE ")){
				//置信度高
				parsestatus_confirm = 1;
				baktype_confirm = 0;
			}else{
				//高风险需要确认备份
				parsestatus_confirm = 2;
				baktype_confirm = 2;
			}
		}
		
		
		// The Oracle rules run after the trigger rule and override its values.
		if("oracle".equalsIgnoreCase(dbtype)){
			String fmtSql = formatSql(script.getScriptContent());
			//oracle触发器只要有REPLACE一定被认为是不需备份的触发器
			if("TRIGGER".equals(sqltype)){
				// Each word is tested on its own anywhere in the text, not as the phrase "CREATE
				// OR REPLACE".
				if(fmtSql.contains("CREATE")&&fmtSql.contains("OR")&&fmtSql.contains("REPLACE")){
					//置信度高
					parsestatus_confirm = 1;
					baktype_confirm = 0;
				}else{
					//高风险需要确认备份
					parsestatus_confirm = 2;
					baktype_confirm = 2;
				}
				//oracle序列只要包含CREATE即视为创建序列
			}else if("SEQUENCE".equals(sqltype)){
				// Any sequence statement containing CREATE is treated as needing no backup.
				if(fmtSql.contains("CREATE")){
					//置信度高
					parsestatus_confirm = 1;
					baktype_confirm = 0;
				}else{
					//高风险需要确认备份
					parsestatus_confirm = 2;
					baktype_confirm = 2;
				}
			}
		}
		// The target name written earlier is kept; only the backup type and parse status change.
		if(parsestatus_confirm!=null&&baktype_confirm!=null){
			script.fillParseSqlResult(sqltype, 
					script.getSqlTargetName(), 
	    			operateType, baktype_confirm, parsestatus_confirm);
		}
		return script;
	}
    
    /**
     * 解析sql脚本文件并记录其中每条脚本
     * 
     * @param sqlFile
     * @param taskId
     * @return
     * @throws Exception
     */
    public String parseSignalSqlFile(File sqlFile, String taskId, String serverId, String serverName)
            throws Exception {
    	SqlFileRepository sqlFileRepository = new SqlFileRepositoryImpl();
        // A new id is used unless an earlier successful load of the same file is found, whose id
        // then replaces it.
        String sqlFileId = UUID.randomUUID().toString();
        new ArrayList<>();
        // 获取当前对象数据库
        String dbname = "";
        new UpDBUtils();
        String orgindbtype = "";
        boolean isCommondb = false;
        try {
			// A path containing a /commondb/ directory sends the file to a fixed database name and
			// sets isCommondb, which steers dialect and existence lookups.
			String sqlFileLIsnuxPath = UpFileUtil.formatLinuxPath(sqlFile.getAbsolutePath());
        	if (sqlFileLIsnuxPath.contains("/commondb/")) {
        		dbname = "eteams";
        		isCommondb = true;
        		orgindbtype = "mysql";
        	}else {
                // If this lookup throws, the error is only logged and dbname stays empty.
                dbname = new UpMicroServerManager().getDbNameByServerName(serverName);
                orgindbtype = "mysql";
        	}
        } catch (Exception e) {
        	e.printStackTrace();
            logger.info("---解析脚本异常:" + e.toString());
        }
        // The dialect is mysql on every path, so the default separator always comes from the mysql
        // entry.
        orgindbtype = "mysql";
        // The default separator closes the last statement at end of file and is also the length
        // stripped off in formatSqlcommand.
        String spiltSign = DBTypeEnum.getScriptbreak(orgindbtype);
        String sqlFileName = sqlFile.getName();
        String exceptionMsg = "";
        // 加载状态(0失败，1成功)
        int loadsuccess = 1;
        BufferedReader reader = null;
        LineNumberReader lineReader = null;
        StringBuffer sqlcommand = null;
        //是否在数据库中已存在
        boolean parsedInHistory = false;
        
    	//语句分隔符
		String linepara1 = "GO";
		String linepara2 = "/";
		String linepara3 = ";";
	    try {
	    	// Earlier records for the same file name and database; one with loadSuccess 1 means
	    	// the file is not read again and its id is reused.
	    	List<SqlFile> list = sqlFileRepository.queryListInEm(sqlFileName, dbname);
	    	if(list!=null){
	    		for(SqlFile sf:list){
	    			if(sf.getLoadSuccess()==1){
	    				parsedInHistory = true;
	    				sqlFileId = sf.getId();
	    				break;
	    			}
	    		}
	    	}
	    	if(!parsedInHistory){
	    		CloudSqlParseUtil sqlParseUtil = new CloudSqlParseUtil();
	    		ScriptRepository scriptRepository = new ScriptRepositoryImpl();
		    	//读取文件
		        reader = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFile), "UTF-8"));
		        lineReader = new LineNumberReader(reader);
		        String readline = null;
		        Set<String> parseTargetNames = new HashSet<String>();
				// After the last line, the loop keeps running while the buffer still holds
				// non-blank text, so trailing text without a separator line is flushed.
				while ((readline = lineReader.readLine()) != null || Util.isNotBlank(sqlcommand)) {
					if (sqlcommand == null) {
	    				sqlcommand = new StringBuffer();
	    			}
					// At the end of the file, text left after the last separator line is closed
					// with the current separator, so the final statement is saved as well.
					readline = readline == null ? spiltSign : readline.trim();
	    			// A leading space keeps joined lines apart and lets name searches find " NAME"
	    			// at the start of a line.
	    			String trimmedLine = " "+readline.trim();
					// A statement ends only on a line that is exactly GO, / or ; (any case), or
					// at the end of the file. A line like "UPDATE T SET A=1;" keeps accumulating.
					if (readline.equalsIgnoreCase(linepara1)
							|| readline.equalsIgnoreCase(linepara2)
							|| readline.equalsIgnoreCase(linepara3)) {
						// Remembering the separator actually used lets formatSqlcommand strip the
						// right number of characters, and makes a later end-of-file flush use it
						// too.
						spiltSign = readline;
						// This leaves the separator at the end of the appended text, with no
						// newline after it, so it is the last thing in the buffer.
						trimmedLine = trimmedLine.trim().substring(0,trimmedLine.trim().length()-spiltSign.length())+spiltSign;
				    	sqlcommand.append(trimmedLine);
	    			    // 获取解析后的脚本内容
	    				String sql = formatSqlcommand(spiltSign, sqlcommand, sqlFileName);
						//记录脚本
	    				String scriptId = UUID.randomUUID().toString();
	    				// The script holds the cleaned text, which is what addSqlParseInfo parses
	    				// and the name check below searches.
	    				Script script = new Script(scriptId, sqlFileId, serverId, sqlFile.getName(), serverName, dbname, sql);
	    				boolean hasParsedScript = false;
	    				for(String parseTargetName : parseTargetNames){
	    					// This tests the upper-cased script for the whole name. Any
	    					// statement that mentions an earlier TABLE target after a space is
	    					// neither parsed nor saved.
	    					if(Pattern.compile(" "+Pattern.quote(parseTargetName)+"(?![\\w$#])").matcher(script.getScriptContent().toUpperCase()).find()){
	    						hasParsedScript = true;
	    					}
	    				}
	    				if(!hasParsedScript){
	    					sqlParseUtil.addSqlParseInfo(script, serverId, isCommondb);
	    					// Only TABLE targets are remembered, upper-cased to match the
	    					// upper-cased script text they are searched in.
	    					if(script.getSqlTargetName()!=null&&"TABLE".equalsIgnoreCase(script.getSqltype())){
	    						parseTargetNames.add(script.getSqlTargetName().toUpperCase());
	    					}
	    					//保存数据
	    					scriptRepository.insertOrUpdateInEm(script);
	    				}
	    				// Clearing the buffer starts the next statement afresh and ends the
	    				// end-of-file loop once the last statement is saved.
	    				sqlcommand = null;
						continue;
	    			}
					// The newline keeps each "--" comment ending where its line ended, so the
					// comment pattern can match it.
					sqlcommand.append(trimmedLine+"\n");
				}
	    	}
		} catch (FileNotFoundException e) {
			exceptionMsg = e.getMessage();
            // 表明没有成功加载
            loadsuccess = 0;
            // A missing file or read error is recorded as a failed load with the exception text
            // stored on the file record.
            uplogger.info("读取脚本文件异常，无法获取当前文件：" + e.getMessage());
		} catch (IOException e) {
			exceptionMsg = e.getMessage();
            // 表明没有成功加载
            loadsuccess = 0;
            uplogger.info("读取脚本文件异常，IO报错：" + e.getMessage());
		} catch (Exception e) {
			loadsuccess = 0;
			e.printStackTrace();
			logger.error("", e);
		}finally {
			// Streams are opened only when the file was not already loaded, so closing is skipped
			// otherwise.
			if(!parsedInHistory){
				try {
					if(lineReader!=null){
						lineReader.close();
					}
					if(reader!=null){
						reader.close();
					}
				} catch (IOException e1) {
					uplogger.info("文件读取文件后，文件流关闭异常：" + e1.getMessage());
				}
			}
			// The file record is written even on failure. Any exception sets loadsuccess to 0.
			SqlFile usfb = SqlFile.Builder()
					.id(sqlFileId).sqlfilename(sqlFileName)
	                .serverName(serverName).taskId(taskId).dbname(dbname)
	                .exceptionMsg(exceptionMsg).loadSuccess(loadsuccess).build();
	        try {
				// A failure to save the file record is logged and the file id is still returned.
				sqlFileRepository.insertOrUpdateInEm(usfb);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}
		}
        return sqlFileId;
    }

    /**
     * 组装多行sql
     * 
     * @param spiltSign
     * @param sqlcommand
     * @param sqlFileName
     * @return
     */
    private String formatSqlcommand(String spiltSign, StringBuffer sqlcommand,
                                    String sqlFileName) {
        // Example: lines "UPDATE T", "SET A=1" and ";" arrive as " UPDATE T\n SET A=1\n;", and
        // come out as " UPDATE T SET A=1 " once whitespace is collapsed and the one-character
        // separator is cut.
        String sqlContext = sqlcommand.toString();
        Matcher matcher = commentPattern.matcher(sqlContext);
        // Every comment match is removed, and replace removes every identical copy of it.
        // The pattern skips block comments that contain "(", ")" or "/". A "--" comment needs a
        // trailing newline, which the line joining supplies.
        while (matcher.find()) {
            String sqlNoteText = matcher.group();
            sqlContext = sqlContext.replace(sqlNoteText, "");
        }
        // Line breaks and tabs become spaces and runs of whitespace collapse to one, so the
        // statement ends up on one line.
        sqlContext = sqlContext.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ").replaceAll("\\s+", " ");
        // 去掉末尾的分隔符
        try {
            // If the text is shorter than the separator, the cut throws, is logged, and the uncut
            // text is returned.
            sqlContext = sqlContext.substring(0, sqlContext.length() - spiltSign.length());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        return sqlContext;
    }

    /**
     * Counts occurrences of any given character; the fallback rules use it for spaces in the type
     * prefix and commas in the type list.
     */
    public static int getCharCount(String str,char countTarget){
        // 对比特定字符出现的次数
        int spaceCount=0;
        for(char c:str.toCharArray()){
            if(c==countTarget){
                spaceCount++;
            }
        }
        return spaceCount;
    }

    /**
     * 格式化sql：合并空白字符并转为大写
     * 
     * @param sql
     * @return
     */
    public static String formatSql(String sql) {
		// Null or empty input gives an empty string, so callers can search the result without a
		// null check.
		String result = "";
		if (org.apache.commons.lang.StringUtils.isEmpty(sql)) {
			return "";
		}
		// 将换行符、制表符替换为空格
		result = sql.replaceAll("\t|\r|\n", " ");
		// 将连续空格替换为单个空格
		return result.replaceAll("\\s+", " ").toUpperCase().trim();
	}
    
    /**
	 * 将使用SQL的Server中可能使用[]的命名规范清除
	 * 
	 * @param tableName
	 * @return
	 */
	public static String formatTableName(String tableName) {
		// Removes square brackets and double and single quotes, then upper-cases; "[dbo].[t_a]"
		// becomes "DBO.T_A".
		return Util.null2String(tableName).replaceAll("\\[|\\]|\"|'", "")
				.toUpperCase();
	}
}
