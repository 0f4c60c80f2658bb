/*
 * Fetches raw alert data for one monitored data source, choosing a query strategy from the
 * source's query-way code. getData first splits the comma-separated select and condition field
 * lists, then picks a JdbcTemplate: the Spring bean when the type is "monitor_db", or an external
 * template when the query way is 2. Query way 1 loads a named class, preferring a matching rule
 * cluster's class loader, and calls its getData by reflection. Way 2 runs the stored SQL
 * unchanged, and ways 3 to 6 build SQL over a recent time window and reduce the rows to one value.
 * getByMapIgnoreCase reads result columns whose key case may differ from the configured field
 * name.
 */
package weaver.monitor.rule.common.warnCenter.manager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.core.RuleClusterInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.db.ExternalDataSource;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class MonitorDataSourceOperating {

    /**
     * Quoted dashes and the quoted space are literal text, so strings read year-month-day
     * hour:minute:second in the JVM default time zone; the time-window queries compare these
     * strings against the time column.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";


    private static final Logger logger = Logger.getLogger(MonitorDataSourceOperating.class);

    /**
     * 获取数据源数据
     * @param monitorDataSource 数据源
     * @param conditions 查询条件参数
     * @return 告警原始数据
     */
    public static WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions){
        String cfs=monitorDataSource.getConditionFields();
        String timeField=monitorDataSource.getTimeField();
        String tableName=monitorDataSource.getTableName();
        String fields=monitorDataSource.getFields();
        String sql=monitorDataSource.getQuerySql();//外部数据源的查询sql
        String className=monitorDataSource.getClassName();
        List<String> selectFields=new ArrayList<>();
        List<String> conditionFields=new ArrayList<>();
        // A null list leaves selectFields empty; split does not trim, so a space after a comma
        // stays part of the next name.
        if(fields!=null) {
            selectFields=new ArrayList<>(Arrays.asList(fields.split(",")));
        }
        if(cfs !=null){
            conditionFields=new ArrayList<>(Arrays.asList(cfs.split(",")));
        }
        WarnRawDataList result=WarnRawDataList.newWarnRawDataList();
        //获取连接池
        Object queryTemplate=null;
        // For any other combination of type and query way, queryTemplate stays null.
        if("monitor_db".equals(monitorDataSource.getType())){
            queryTemplate=SpringContextUtil.getBean(JdbcTemplate.class);
        }else{
            if(monitorDataSource.getQueryWay() == 2){ //外部数据源和外部sql查询的时候才连接外部数据源,dfa类型不走这里
                queryTemplate= ExternalDataSource.getInstance().getJdbcTemplate(monitorDataSource);
            }
        }
        // Way 1 returns the empty result unless className starts with "rule-" and contains a
        // slash.
        if(monitorDataSource.getQueryWay() == 1){ //dfa类型
            //外部查询
            if(className.startsWith("rule-")&&className.contains("/")){ //规则类型
                // For "rule-abc/com.x.Foo", ruleName is "rule-abc" and clazzName is "com.x.Foo";
                // any text after a second slash is ignored.
                String ruleName=className.split("/")[0];
                String clazzName=className.split("/")[1]; //得到类的全名
                List<RuleClusterInfo> ruleClusterInfos = RuleRecorder.getInstance().getAllRuleClusterInfo();
                ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                // The first cluster whose rule path file name contains ruleName supplies the
                // loader; if none matches, the thread's context class loader stays in use.
                for (RuleClusterInfo ruleClusterInfo:ruleClusterInfos){
                    try {
                        if(!new File(ruleClusterInfo.getRulePath()).getName().contains(ruleName)){
                            continue;
                        }else {
                            contextClassLoader=ruleClusterInfo.getRuleClassloader();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //规则第一次安装的时候,使用的是双亲委派的classloader;
                try {
                    // The class needs a public no-argument constructor and a public
                    // getData(MonitorDataSource, Map) returning WarnRawDataList; on any failure
                    // the error is logged or printed and the empty result is returned.
                    Class<?> dFAClazz = contextClassLoader.loadClass(clazzName);
                    Object instance = dFAClazz.newInstance();
                    Method method=dFAClazz.getMethod("getData", MonitorDataSource.class, Map.class);
                    result=(WarnRawDataList)method.invoke(instance, monitorDataSource, conditions);
                } catch (ClassNotFoundException e) {
                    logger.error("数据源{} 数据出错,找不到类",className);
                } catch (IllegalAccessException e) {
                    logger.error("数据源{} 数据出错,非法访问",className);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    logger.error("数据源{} 数据出错,调用异常",className);
                } catch (InstantiationException e) {
                    logger.error("数据源{} 数据出错,实例化异常",className);
                } catch (NoSuchMethodException e) {
                    logger.error("数据源{} 数据出错,找不到方法",className);
                }  catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return result;
        }else{
            if(monitorDataSource.getQueryWay() == 2){//外部sql方式
                // The whole stored-SQL result set goes into a single WarnRawData, and conditions
                // are not applied here.
                result.addData(WarnRawData.builder().data(((JdbcTemplate) queryTemplate).queryForList(sql)).build());
                return result;
            }
            StringBuilder conditionSql=new StringBuilder();
            // With no select fields, ways 3 to 6 return the empty result before any SQL is built.
            if(selectFields.size()==0){
                return result;
            }
            // Each condition field adds "and name=?", and its value is later read from conditions
            // under the same name in the same order, so placeholders and parameters line up; a
            // missing key binds null.
            if(conditionFields.size()>=1){
                for (String conditionField : conditionFields) {
                    conditionSql.append(" and ").append(conditionField).append("=?");
                }
            }
            // Way 3 reads rows from the last 60 seconds in ascending time order and reports the
            // last value of the field minus the first. For example, a counter at 120 in the first
            // row and 150 in the last gives 30.
            if(monitorDataSource.getQueryWay() == 3){ //内部查询,1分钟内某个字段的增量
                long currentTime=System.currentTimeMillis();
                SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT_PATTERN); //设置时间格式
                String startTime = sdf.format(currentTime - 60 * 1000);
                sql="select "+fields+" from "+tableName+" where "+timeField+">=?"+conditionSql.toString()+" order by "+timeField+" asc";
                List<Object> params=new ArrayList<>();
                params.add(startTime);
                for (String condition : conditionFields) {
                    params.add(conditions.get(condition));
                }
                List<Map<String, Object>> sqlRs;
                if((sqlRs=((JdbcTemplate) queryTemplate).queryForList(sql,params.toArray()))==null || sqlRs.size()==0){
                    System.out.println("WarningRule:sql:"+sql+",params:"+params+",null");
                    return result;
                }
                // The value goes through string concatenation and parseInt, so fields must name
                // one column holding whole numbers within int range.
                int rsStart=Integer.parseInt(getByMapIgnoreCase(sqlRs.get(0), fields)+"");
                int rsEnd=Integer.parseInt(getByMapIgnoreCase(sqlRs.get(sqlRs.size()-1), fields)+"");
                Map<String, Object> fieldResult=new HashMap<>();
                fieldResult.put(fields,(rsEnd-rsStart));
                // The added item is the bare Integer difference, not a map keyed by the field
                // name.
                result.addData(rsEnd-rsStart);
                return result;
            }else if(monitorDataSource.getQueryWay() == 4){
                long currentTime=System.currentTimeMillis();
                SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT_PATTERN); //设置时间格式
                String startTime = sdf.format(currentTime - 360 * 1000);
                // The backquoted alias returns the average under the field name itself, so
                // getByMapIgnoreCase can find it; backquotes are MySQL-style identifier quoting.
                sql="select avg("+fields+") as `"+fields+"` from "+tableName+" where "+timeField+">?"+conditionSql.toString();
                List<Object> params=new ArrayList<>();
                params.add(startTime);
                for (String condition : conditionFields) {
                    params.add(conditions.get(condition));
                }
                List<Map<String, Object>> list=((JdbcTemplate) queryTemplate).queryForList(sql,params.toArray());

                // An aggregate with no group by returns one row even when nothing matches, so the
                // added value can be null.
                if(list.size()>0){
                    result.addData(getByMapIgnoreCase(list.get(0), fields));
                }
                return result;
            }else if(monitorDataSource.getQueryWay() == 5){
                long currentTime=System.currentTimeMillis();
                SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT_PATTERN); //设置时间格式
                String startTime = sdf.format(currentTime - 60 * 1000);
                sql="select avg("+fields+") as `"+fields+"` from "+tableName+" where "+timeField+">?"+conditionSql.toString();
                List<Object> params=new ArrayList<>();
                params.add(startTime);
                for (String condition : conditionFields) {
                    params.add(conditions.get(condition));
                }
                List<Map<String, Object>> list=((JdbcTemplate) queryTemplate).queryForList(sql,params.toArray());

                if(list.size()>0){
                    result.addData(getByMapIgnoreCase(list.get(0), fields));
                }
                return result;
            }else if(monitorDataSource.getQueryWay() == 6){
                long currentTime=System.currentTimeMillis();
                SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT_PATTERN); //设置时间格式
                String startTime = sdf.format(currentTime - 3 * 60 * 1000);
                sql="select avg("+fields+") as `"+fields+"` from "+tableName+" where "+timeField+">?"+conditionSql.toString();
                List<Object> params=new ArrayList<>();
                params.add(startTime);
                for (String condition : conditionFields) {
                    params.add(conditions.get(condition));
                }
                List<Map<String, Object>> list=((JdbcTemplate) queryTemplate).queryForList(sql,params.toArray());

                if(list.size()>0){
                    result.addData(getByMapIgnoreCase(list.get(0), fields));
                }
                return result;
            }
        }
        // Query ways other than 1 to 6 fall through to here and return the empty result.
        return result;
    }


    /**
     * Tries an exact key first and, on a miss, takes the first key that matches ignoring case. It
     * returns null when no key matches or the stored value is itself null.
     */
    public static Object getByMapIgnoreCase(Map<String, Object> map,String key){
        Object value = map.get(key);
        if(value==null){
            for (String mapKey : map.keySet()) {
                if(mapKey.equalsIgnoreCase(key)){
                    value=map.get(mapKey);
                    break;
                }
            }
        }
        return value;
    }

}
