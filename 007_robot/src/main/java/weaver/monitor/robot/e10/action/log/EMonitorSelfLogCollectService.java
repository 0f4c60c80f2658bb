/*
 * Packs the robot's own server log files for a range of days into one zip archive and reports the
 * archive's name and size. createLog makes an output folder named by the uuid under the robot root
 * and checks that it stays inside the download folder. It then expands the date range with
 * getDateList and, for each day, uses isToDay to choose between undated and dated log names. All
 * of the day's files go to ZipUtils through one shared ZipOutputStream. The service is a
 * singleton, and messageStr is instance state that each call resets.
 */
package weaver.monitor.robot.e10.action.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.e10.util.ZipUtils;

/***
 * 监控平台服务器-文件采集
 */
public class EMonitorSelfLogCollectService  {
    private static final Logger logger = LogManager.getLogger(EMonitorSelfLogCollectService.class);
    
    /**
     * Supplies the robot root path for output and the Resin home whose logs folder is read.
     */
    private HelperRobot helperRobot = HelperRobot.getInstance();
    
    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, so
     * there is one shared instance without explicit locking.
     */
    private static class EMonitorSelfLogCollectServiceHolder{
        private static final EMonitorSelfLogCollectService eMonitorSelfLogCollectService= new EMonitorSelfLogCollectService();
    }
    
    public static EMonitorSelfLogCollectService getInstance(){
        return EMonitorSelfLogCollectServiceHolder.eMonitorSelfLogCollectService;
    }
    
    private EMonitorSelfLogCollectService(){}
    
    private StringBuilder messageStr = new StringBuilder("");
        
    /**
     * On success returns "<ip>downLog.zip(<size>)". It returns an empty string if the path check
     * fails, the zip can't be opened or the zip close fails. A missing startDate or endDate
     * becomes the text "null", which fails to parse, so no days are packed.
     */
    public String createLog(Map<String, Object> req,String ip,String uuid){
        StringBuffer downlowdUrls = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //开始时间
        String startStr = req.get("startDate") + "";
        //结束时间
        String endStr = req.get("endDate") + "";
        
        //zip打包日志文件
        //存储路径
        messageStr =  new StringBuilder("");
        String downloadLogPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-monitor/downloadlog/";
        String outLogPath = downloadLogPath+uuid+"/";
        
        // Both the folder and the zip path are made canonical and must resolve under
        // downloadLogPath, so a uuid such as "../x" points outside it and is rejected before any
        // folder is created.
        if(!isInsideDir(downloadLogPath, outLogPath)
                || !isInsideDir(downloadLogPath, outLogPath + File.separator + ip + "downLog.zip")){
            logger.error("createLog invalid output path, uuid:" + uuid + ", ip:" + ip);
            return downlowdUrls.toString();
        }
        
        if(!new File(outLogPath).exists()){
            new File(outLogPath).mkdirs();
        }
        
        // From here outLogPath names the zip file, not the folder; the later delete and size
        // lookup rely on this.
        outLogPath = outLogPath + File.separator + ip + "downLog.zip";
        //将当前的开始到结束的日期捞出来 逐个打包
        List<String> dates = getDateList(startStr, endStr);
        String fileName = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outLogPath);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            return downlowdUrls.toString();
        }
        ZipOutputStream zos = new ZipOutputStream(fos);
        zos.setLevel(java.util.zip.Deflater.BEST_SPEED);

        try {
            for(int i=0; i< dates.size(); i++) {
                String date = dates.get(i); 
                // For today the undated catalina.out and server.log are used, plus
                // server.log_<date>*; past days use catalina.<date>.log and server_<date>_*.log,
                // and serverNameDate stays null.
                boolean isToDay = isToDay(date);
                String serverName = null;
                String serverNameDate = null;
                if(isToDay){
                    fileName = helperRobot.getRobotResinHome()+File.separator+"logs"+File.separator+"catalina.out";
                  serverName = helperRobot.getRobotResinHome()+File.separator+"logs"+File.separator+"server.log";
                  serverNameDate = helperRobot.getRobotResinHome()+File.separator
                                                                  +"logs"+File.separator+"server.log_"+date+"*";
                }else{
                    fileName = helperRobot.getRobotResinHome() + File.separator+"logs"+File.separator+"catalina."+date+".log";
                    serverName = helperRobot.getRobotResinHome() + File.separator+"logs"+File.separator+"server_"+date+"_*.log";
                }
                //压缩包根目录文件目录
                String basePath = "EMonitor"+File.separator;
                //文件名格式 localhost_access_log.yyyy-MM-dd.txt、localhost.yyyy-MM-dd.log
                String accessFile = helperRobot.getRobotResinHome() + File.separator+"logs"+File.separator+"localhost_access_log."+date+".txt";
                String localhostFile = helperRobot.getRobotResinHome() + File.separator+"logs"+File.separator+"localhost."+date+".log";
                
                logger.info("fileName:"+fileName);
                logger.info("serverName:"+serverName);
                logger.info("accessFile:"+accessFile);
                logger.info("localhostFile:"+localhostFile);
                logger.info("serverNameDate:"+serverNameDate);
                //批量打包
                
                ZipUtils.compressbyType(false, serverNameDate, zos, basePath,null,null,null);
                ZipUtils.compressbyType(false, fileName, zos, basePath,null,null,null);
                ZipUtils.compressbyType(false, serverName, zos, basePath,null,null,null);
                ZipUtils.compressbyType(false, accessFile, zos, basePath,null,null,null);
                ZipUtils.compressbyType(false, localhostFile, zos, basePath,null,null,null);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        // Closing the zip stream writes the archive's central directory; if this fails, the
        // partial file is deleted and an empty result returned.
        boolean zipClosed = false;
        try {
           zos.close();
           zipClosed = true;
        }catch (Exception e){
           e.printStackTrace();
        }
        
        // Releases the file handle even if zos.close threw; after a successful zos.close this
        // second close has no effect.
        if(fos!=null){
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if(!zipClosed){
            new File(outLogPath).delete();
            return downlowdUrls.toString();
        }
        
        File outLog = new File(outLogPath);
        String fileSize = getFileSize(outLog);
        downlowdUrls.append(ip+"downLog.zip("+fileSize+")");

        return downlowdUrls.toString();
    }
    
    /**
     * Divides bytes by 1024 to two decimals (half up), and again for values over 1024 KB. Example:
     * 2048 bytes gives "2.0KB", and 3,145,728 bytes gives 3072.00 KB and then "3.0M". A missing
     * file gives "0KB".
     */
    public String getFileSize(File file) {
        if (!file.exists()) {
             return "0KB";
        }

        long length = file.length();
        BigDecimal bytes = new BigDecimal(Double.toString(length));

        BigDecimal unit = new BigDecimal(Double.toString(1024));

        BigDecimal kilobytes = bytes.divide(unit,2,BigDecimal.ROUND_HALF_UP);

        float ret = kilobytes.floatValue();

        if( ret > 1024){
            return kilobytes.divide(unit,2,BigDecimal.ROUND_HALF_UP).floatValue()+"M";
        }else{
            return kilobytes.floatValue()+"KB";
        }
    }
    
    /**
     * Canonical paths resolve ".." and links before the prefix test. Appending the separator keeps
     * base /a/b from accepting /a/bc. An IOException counts as outside.
     */
    private boolean isInsideDir(String baseDir, String path){
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Matches only when date is in yyyy-MM-dd form and equals the current local date.
     */
    private boolean isToDay(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        return date.equals(toDay)?true:false;
    }
    
    /**
     * Lists every day from start to end inclusive as yyyy-MM-dd. Equal dates give one entry, an
     * end before the start gives none, and unparsable input is printed and yields an empty list.
     */
    private List<String> getDateList(String startDate, String endDate){
            List<String> list=new ArrayList<String>();
      try {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
          Date start=sdf.parse(startDate);  
          Date end=sdf.parse(endDate);  
          
          Calendar tempStart = Calendar.getInstance();
          tempStart.setTime(start);
          while (start.getTime() <= end.getTime()) {
              list.add(sdf.format(tempStart.getTime()));
              tempStart.add(Calendar.DAY_OF_YEAR, 1);
              // start is refreshed from the advanced calendar so the loop condition sees the next
              // day; Calendar.add rolls over month and year ends.
              start = tempStart.getTime();
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return list;  
  }
}
