/*
 * Works out which time-partitioned Elasticsearch indices cover a time window, so that subclasses
 * search only those. An index name is a prefix plus a date suffix (yyyy.MM.dd) or a date-hour
 * suffix (yyyy.MM.dd-HH). Each resolver moves the times back eight hours, steps through the window
 * and formats each step in the JVM default time zone. It then checks which of the candidate names
 * exist, using a client borrowed from ElasticSearchPoolUtil and handed back in a finally block.
 * getTargetIndexList picks the daily or hourly resolver for each filebeat log family, or merges
 * all seven families when no name is given.
 */
package weaver.monitor.rule.common.elk.collect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class BaseQuerier {

     protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.ES_SEARCH);

     /**
      * 根据事件范围获取目标Index,按天分集合
      * @param pre  索引名称
      * @param startTime
      * @param endTime
      * @return
      */
     protected List<String> getTargetIndex(String pre,Date startTime,Date endTime){
          // Rounds the span up to whole days, so a 30-hour span gives one full day plus a
          // remainder and days becomes 2.
          long oneDay=1000*60*60*24;
          long timeStep=endTime.getTime()-startTime.getTime();
          long days=timeStep/oneDay;
          if(timeStep%oneDay>0)
               days=days+1;
          // A zero span yields null rather than an empty list, so callers must test for null.
          if(days==0){
               return null;
          }
          // From here days counts the extra days after the first one, and the loop below runs
          // days+1 times.
          days=days-1;


          // 时区不同 8个小时差
          long time=1000*60*60*8;
          // Only the start is shifted and the end is left as it is, so a start earlier than 08:00
          // local time is named by the previous date.
          startTime=new Date(startTime.getTime()-time);

          // 起止日期不同时多查一天
          SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
          // Continuing the 30-hour example, days is 1 after the decrement. If the shifted start
          // and the end format to different dates it becomes 2, and the loop probes three
          // consecutive day names starting at the shifted start.
          if(!sdf.format(startTime).equals(sdf.format(endTime))){
               days++;
          }

          List<String> targetIndexList=new ArrayList<String>();


          for(int i=0;i<=days;i++){
               // i*oneDay is computed as a long because oneDay is long. Names that do not exist
               // are dropped without notice, so the result can be empty.
               String targetIndex=pre+sdf.format(new Date(startTime.getTime()+i*oneDay));
               if(isExitIndex(targetIndex)){
                    targetIndexList.add(targetIndex);
               }
          }
          return targetIndexList;
     }

     /**
      * 根据事件范围获取目标Index,按小时分集合
      * @param pre
      * @param startTime
      * @param endTime
      * @return
      */
     protected List<String> getSqlTargetIndex(String pre,Date startTime,Date endTime){
          // Uses the same scheme as getTargetIndex with hour steps. A 90-minute span gives
          // hours=2, which becomes 1 after the decrement, plus 1 if the shifted start and the end
          // fall in different hours, so the loop probes three hourly names.
          long oneHour=1000*60*60;
          long timeStep=endTime.getTime()-startTime.getTime();
          long hours=timeStep/oneHour;
          if(timeStep%oneHour>0)
               hours=hours+1;
          // A zero span gives null, not an empty list; searchByServer treats both as "no index".
          if(hours==0){
               return null;
          }
          hours=hours-1;


          // 时区不同 8个小时差
          long time=1000*60*60*8;
          startTime=new Date(startTime.getTime()-time);

          // 起止小时不同时多查一小时
          SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd-HH");
          if(!sdf.format(startTime).equals(sdf.format(endTime))){
               hours++;
          }

          List<String> targetIndexList=new ArrayList<String>();


          for(int i=0;i<=hours;i++){
               String targetIndex=pre+sdf.format(new Date(startTime.getTime()+i*oneHour));
               if(isExitIndex(targetIndex)){
                    targetIndexList.add(targetIndex);
               }
          }
          return targetIndexList;
     }

     /**
      * 判断es中certain Index是否存在
      * @param index
      * @return
      */
     protected boolean isExitIndex(String index) {
          // The client is borrowed for each call and returned in finally even when getClient
          // threw, in which case esClient is still null.
          RestHighLevelClient esClient=null;
          try {
               esClient= weaver.monitor.es.ElasticSearchPoolUtil.getClient();
               GetIndexRequest request = new GetIndexRequest(index);
               boolean result=esClient.indices().exists(request, RequestOptions.DEFAULT);
               if(!result){
                    return false;
               }
               return true;
          } catch (Exception e) {
               // Any failure, including a connection error, is logged and reported as "absent", so
               // callers cannot tell a missing index from an unreachable cluster.
               logger.error(e);
               return false;
          }
          finally{
               weaver.monitor.es.ElasticSearchPoolUtil.returnClient(esClient);
          }
     }



     /**
      * 根据事件范围获取目标IndexList
      *
      * @param name
      * @param startTime
      * @param endTime
      * @return
      */
     protected List<String> getTargetIndexList(String name,Date startTime,Date endTime){
          List<String> targetIndexList=null;
          if (StringUtils.isNotBlank(name)) {
               StringBuilder stringBuilderLogName=new StringBuilder();
               // The catalina log family is indexed under the tomcat prefix, so catalina and
               // tomcat resolve to the same indices.
               if (name.equals("catalina")) {
                    name="tomcat";
               }
               String logName=stringBuilderLogName.append("filebeat-").append(name).append("-").toString();
               // Only the sys-redis and sys-sql prefixes use hourly indices; every other prefix,
               // listed here or not, is resolved by day.
               if(logName.equals("filebeat-sys-err-")||logName.equals("filebeat-sys-log-")||logName.equals("filebeat-sys-http-")||logName.equals("filebeat-sys-dubbo-")||logName.equals("filebeat-tomcat-")){
                    targetIndexList=getDubboIndex(logName, startTime, endTime);
               }else if(logName.equals("filebeat-sys-redis-")||logName.equals("filebeat-sys-sql-")) {
                    targetIndexList=getRedisIndex(logName, startTime, endTime);
               }else {
                    targetIndexList=getDubboIndex(logName, startTime, endTime);
               }

          } else {
               // With no name, the seven families are concatenated in this order. addAll works
               // because getDubboIndex returns a new mutable list and never null.
               targetIndexList=getDubboIndex("filebeat-sys-http-", startTime, endTime);
               targetIndexList.addAll(getDubboIndex("filebeat-sys-dubbo-", startTime, endTime));
               targetIndexList.addAll(getDubboIndex("filebeat-tomcat-", startTime, endTime));
               targetIndexList.addAll(getDubboIndex("filebeat-sys-log-", startTime, endTime));
               targetIndexList.addAll(getDubboIndex("filebeat-sys-err-", startTime, endTime));
               targetIndexList.addAll(getRedisIndex("filebeat-sys-redis-", startTime, endTime));
               targetIndexList.addAll(getRedisIndex("filebeat-sys-sql-", startTime, endTime));
          }
          return targetIndexList;
     }

     /**
      * Builds daily index names from the oldest day up to the end day. Existence is checked only
      * for the days before the end; the end day's name is always appended, whether or not it
      * exists. On failure the error is logged and whatever was collected so far is returned.
      */
     protected List<String> getDubboIndex(String indexPre,Date startTime,Date endTime){
          RestHighLevelClient esClient=null;
          List<String> targetIndedxList=new ArrayList<String>();
          try {
               esClient=weaver.monitor.es.ElasticSearchPoolUtil.getClient();
               //gmt 和时间戳相差8个小时，在此处扣除
               long eightHoure=1000*60*60*8;
               long dayTime=1000*60*60*24;
               // Both ends are shifted back eight hours here, unlike getTargetIndex, which shifts
               // only the start.
               Date startTime1=new Date(startTime.getTime()-eightHoure);
               Date endTime1=new Date(endTime.getTime()-eightHoure);
               SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
               long day=((endTime1.getTime()-startTime1.getTime())%dayTime)>0?((endTime1.getTime()-startTime1.getTime())/dayTime+1):((endTime1.getTime()-startTime1.getTime())/dayTime);
               // For a 10-hour span within one shifted date, day goes from 1 to 0, so only the end
               // day is returned. For a 30-hour span day stays 2, and the loop checks end minus
               // two days and end minus one day before the end day is appended.
               if(sdf.format(startTime1).equals(sdf.format(endTime1))&&day>0){
                    day=day-1;
               }
               // 结束日之前的各天只收录已存在的index
               for(long i=day;i>=1;i--){
                    // Counting i down keeps the list ordered from oldest to newest.
                    String index=indexPre+sdf.format(new Date(endTime1.getTime()-dayTime*i));
                    org.elasticsearch.action.admin.indices.get.GetIndexRequest request=new org.elasticsearch.action.admin.indices.get.GetIndexRequest();
                    request.indices(index);
                    boolean flag=esClient.indices().exists(request,RequestOptions.DEFAULT);
                    if(flag){
                         targetIndedxList.add(index);
                    }
               }
               targetIndedxList.add(indexPre+sdf.format(endTime1));
          } catch (Exception e) {
               // The list is still returned after an error and may hold only some of the names.
               logger.error("es查询失败",
                       new Object[]{e.getMessage()});
          }finally{
               weaver.monitor.es.ElasticSearchPoolUtil.returnClient(esClient);
          }
          return targetIndedxList;
     }

     /**
      * Hourly counterpart of getDubboIndex. Existing hour indices before the end hour are listed
      * oldest first, and the end hour's name is appended without a check, and only when the end is
      * not exactly on the hour.
      */
     protected List<String> getRedisIndex(String indexPre,Date startTime,Date endTime){
          RestHighLevelClient esClient=null;
          List<String> targetIndedxList=new ArrayList<String>();
          try {
               esClient=weaver.monitor.es.ElasticSearchPoolUtil.getClient();
               //gmt 和时间戳相差8个小时，在此处扣除
               long eightHoure=1000*60*60*8;
               long dayTime=1000*60*60*24;
               long hourTime=1000*60*60;
               Date startTime1=new Date(startTime.getTime()-eightHoure);
               Date endTime1=new Date(endTime.getTime()-eightHoure);
               SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
               SimpleDateFormat sdfHour=new SimpleDateFormat("yyyy.MM.dd-HH");
               long hour=0;
               //获取开始时的小时与结束时小时，取差值
               Calendar startCal=Calendar.getInstance();
               startCal.setTime(startTime1);
               int startHour=startCal.get(Calendar.HOUR_OF_DAY);//获取时

               Calendar  endtCal=Calendar.getInstance();
               endtCal.setTime(endTime1);
               int endHour=endtCal.get(Calendar.HOUR_OF_DAY);//获取时

               // The hour count is a difference of clock hours, not of elapsed time: on the same
               // date, 10:50 to 11:10 gives 1.
               if(sdf.format(startTime1).equals(sdf.format(endTime1))){
                    hour=(endHour-startHour);
               }else{
                    // Across dates, the count is the hours to midnight plus the hours past
                    // midnight. For 22:xx to 03:xx the next day that is 2+3=5, and the loop probes
                    // hours 22, 23, 00, 01 and 02.
                    hour=(24-startHour)+endHour;
                    // The whole-date difference between the formatted days is rounded, so a day
                    // not exactly 24 hours long still counts as one. A ParseException here lands
                    // in the catch below.
                    long day=Math.round((double)(sdf.parse(sdf.format(endTime1)).getTime()-sdf.parse(sdf.format(startTime1)).getTime())/dayTime);
                    // 跨多天时补上中间整天的小时数
                    if(day>1){
                         // Example: 22:xx to 03:xx two dates later gives 5+24=29.
                         hour=hour+24*(day-1);
                    }
               }

               for(long i=hour;i>=1;i--){
                    String index=indexPre+sdfHour.format(new Date(endTime1.getTime()-hourTime*i));
                    org.elasticsearch.action.admin.indices.get.GetIndexRequest request=new org.elasticsearch.action.admin.indices.get.GetIndexRequest();
                    request.indices(index);
                    boolean flag=esClient.indices().exists(request,RequestOptions.DEFAULT);
                    if(flag){
                         targetIndedxList.add(index);
                    }
               }
               int minute=endtCal.get(Calendar.MINUTE);
               int second=endtCal.get(Calendar.SECOND);
               // An end at exactly hh:00:00 (milliseconds ignored) adds no index for its hour.
               // Otherwise that hour's name is added without an existence check.
               if(minute>0||second>0){
                    targetIndedxList.add(indexPre+sdfHour.format(endTime1));
               }
          } catch (Exception e) {
               logger.error("es查询失败",
                       new Object[]{e.getMessage()});
          }finally{
               weaver.monitor.es.ElasticSearchPoolUtil.returnClient(esClient);
          }
          return targetIndedxList;
     }

}
