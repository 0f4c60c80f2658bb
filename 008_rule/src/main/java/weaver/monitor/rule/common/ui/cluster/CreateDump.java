/*
 * Produces a heap dump of a server process and publishes it as a zip in the web app's download
 * directory. createDump clears earlier .hprof.zip files there and asks ServerOperationRule to
 * write the dump. It then zips the dump, moves the zip into the download directory, deletes the
 * raw dump and sends a progress of 100 over a websocket to targetPage. It returns the zip's full
 * path, or an empty string when no dump is produced or any step throws.
 */
package weaver.monitor.rule.common.ui.cluster;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * dump内存
 */
public class CreateDump{

    /**
     * Eagerly created shared instance; the class keeps no other state, so callers reach the same
     * object through getInstance.
     */
    private static CreateDump single = new CreateDump();

    public static CreateDump getInstance() {
        return single;
    }

    public String createDump(String serverpid, String targetPage) {
        try {
            String dir = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;
            File dumpPath = new File(dir);
            if(!dumpPath.isDirectory()){
                dumpPath.mkdirs();
            }
            //先删除File 中历史dump文件
            for (File oldDump : dumpPath.listFiles()){
                // Only zipped dumps are removed; any other file in the download directory is left
                // in place.
                if (oldDump.getName().endsWith(".hprof.zip")){
                    System.out.println("<delete file>: " + oldDump.getAbsolutePath());
                    oldDump.delete();
                }
            }

            ServerOperationRule serverOperationRule = ServerOperationRule.getInstance();
            File file = serverOperationRule.dumpResin(serverpid, targetPage);
            String dumpName = "";
            // A null file means no dump was produced, so nothing is zipped and the caller gets an
            // empty string.
            if (file==null){
                return "";
            }else{
                // The zip sits beside the dump with .zip appended, so heap.hprof becomes
                // heap.hprof.zip, a name the cleanup loop above matches on a later call.
                dumpName=file.getPath()+".zip";
            }
            File dumpFileZip = new File(dumpName);
            ZipUtils.packEntry(file,dumpFileZip);
            try {
                // From here dumpName holds only the zip's file name, which is used below to build
                // the returned path inside the download directory.
                dumpName = dumpFileZip.getName();
                calculateSize(dumpFileZip.length());
                FileUtils.moveFile(dumpFileZip, new File(dir+File.separator+dumpFileZip.getName()));
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            String fileFullPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "download", File.separator, dumpName);
            Map<String, Object> rs = new HashMap<>();
            // The websocket message carries only this progress value, which marks the dump as
            // complete for the page named by targetPage.
            rs.put("progress",100);
            SendWsProcessor.getInstance().sendWebsocket(targetPage,rs);
            Thread.sleep(1000);
            return fileFullPath;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /***
     * 文件大小换算
     *
     */
    public  String calculateSize(double byteSize) {
        BigDecimal curBd = new BigDecimal(byteSize);
        BigDecimal calsize = new BigDecimal(0);
        String unit = "";
        //如果为B
        if (byteSize <= 1024) {
            return byteSize + "B";
        } else if (byteSize <= 1048576) {
            unit = "K";
            // Dividing by powers of 1024 always gives a finite decimal, so divide without a
            // rounding mode cannot throw here; 1536 bytes gives 1.5 and "1.5K".
            calsize = curBd.divide(new BigDecimal(1024));
        } else if (byteSize <= 1073741824) {
            unit = "M";
            calsize = curBd.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        } else {
            unit = "G";
            calsize = curBd.divide(new BigDecimal(1024)).divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        }
        // Rounds half-up to two places; for example 1572864000 bytes is 1.46484375 after three
        // divisions and is returned as "1.46G".
        double val = calsize.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        return val + unit;
    }
}
