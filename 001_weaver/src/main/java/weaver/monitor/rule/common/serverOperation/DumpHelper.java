/*
 * Takes heap dumps of a local Java process by running the jmap tool as a child process, reached
 * through a lazily created singleton. dump runs a normal binary dump. If jmap's merged output says
 * it cannot open the target's socket, dump kills that run and retries through enforceDump with the
 * -F option. When a websocket page is given, both dump paths start a one-thread watcher. Once a
 * second it compares the growing dump file with the target's resident memory and pushes a
 * percentage to that page. dumpResin parses a pid string and dumps to a path chosen by
 * ServerOperationRule.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ThreadUtils;

import oshi.SystemInfo;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.process.base.WatchProcessThread;
import weaver.monitor.websocket.SendWsProcessor;

public class DumpHelper {
    private static final Logger logger = Logger.getLogger(DumpHelper.class);


    /**
     * the default time out dump is 30 * 60 * 1000
     */
    public static final long DEFAULT_TIMEOUT = 30 * 60 * 1000;

    /**
     * Private, so the holder class below is the single place an instance is made.
     */
    private DumpHelper() {
    }

    /**
     * The JVM initializes this nested class, and so the instance, on the first call to
     * getInstance, and class initialization makes that creation happen once even across threads.
     */
    private static class KillHelperHolder {
        private static final DumpHelper dumpHelper = new DumpHelper();
    }

    /**
     * get the {@code DumpHelper}
     *
     * @return {@code DumpHelper} instance
     */
    static DumpHelper getInstance() {
        return DumpHelper.KillHelperHolder.dumpHelper;
    }

    /**
     * run jmap to dump
     *
     * @param pid      a given pid
     * @param dumpFile a dump file
     * @return the dump file on success, null on failure
     */
    File dump(int pid, File dumpFile) {
        // Passes no target page, so no progress watcher thread is started.
        return dump(pid,dumpFile,null);
    }

    /**
     * Holds the last rounded progress and how many samples in a row repeated it. It is read and
     * written only inside the watcher lambda, so each value belongs to the pool thread running
     * that loop and is cleared when the loop ends.
     */
    private  static  ThreadLocal<Map<String,Object>> lastProgress=new ThreadLocal();
    /**
     * run jmap to dump
     *
     * @param pid        a given pid
     * @param dumpFile   a dump file
     * @param targetPage the websocket page receiving progress, or null for none
     * @return the dump file on success, null on failure
     */
    File dump(int pid, File dumpFile,String targetPage) {
        //测试用模拟进程
        if (pid == 99999) {
            // Returns null at once for this pid without running jmap.
            return null;
        }

        try {
            ProcessBuilder jmapBuilder = new ProcessBuilder();
            // jmap runs with the web app root as working directory and with this JVM's environment
            // variables added to its own.
            jmapBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
            List<String> command = new ArrayList<>();
            command.add(HelperUtil.getJmapExe());
            // The dump path is made absolute, so where the file lands does not depend on that
            // working directory.
            command.add("-dump:format=b,file=" + dumpFile.getAbsolutePath());
            command.add(new Integer(pid).toString());
            jmapBuilder.command(command);
            jmapBuilder.environment().putAll(System.getenv());
            // Merging stderr into stdout lets the single reader below see jmap's error text
            // through one pipe.
            jmapBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            ExecutorService executorService=null;
            try {
                p = jmapBuilder.start();
                // DEFAULT_TIMEOUT is 1,800,000 ms, or 30 minutes, and goes to
                // WatchProcessThread.watch for this jmap process.
                WatchProcessThread.watch(p, DEFAULT_TIMEOUT, "jmap dump-" + pid);
                SystemInfo si = new SystemInfo();
                // Resident set size of the target in bytes, read once before the watcher starts;
                // it is the denominator for every progress value in this run.
                Long memSize = si.getOperatingSystem().getProcess(pid).getResidentSetSize();
                if (targetPage != null) {
                    // Captured here on the calling thread so the watcher can later look that
                    // thread up and stop once it has died or been interrupted.
                    long threadId = Thread.currentThread().getId();
                    executorService= ExecutorFactory.getFixedThreadPool("dump-watcher-"+pid,1);
                    executorService.execute(() -> {
                        while (true) {
                            try {
                                // Polls once a second; an interrupt, such as from the shutdownNow
                                // calls below, ends the loop.
                                Thread.sleep((long) 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            if (dumpFile.exists()) {
                                Map<String,Object> rs=new HashMap<>();
                                // Without a usable memory size no percentage can be computed, so
                                // the watcher stops without sending anything.
                                if(memSize==0||memSize==-1) {
                                    logger.error("dump-Memsize-error,{}",memSize);
                                    break;
                                }
                                Long fileLength = dumpFile.length();
                                // For example, a 512 MB file against 1024 MB of resident memory
                                // gives 50.0, while 1 MB against 3 MB gives 33.333…, which the
                                // next lines round half up to 33.33.
                                Double progress = fileLength.doubleValue() * 100/ memSize;
                                logger.info("第一次progress:"+progress+"//fileLength:"+fileLength+"//memSize:"+memSize);
                                BigDecimal bigDecimal = BigDecimal.valueOf(progress);
                                progress = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                // These branches only track how many samples in a row had the same
                                // rounded value. A new or changed value restarts count at 1 and a
                                // repeat adds 1, except that once count is above 3 a repeat at 100
                                // or more keeps the old entry. showProgress is always set equal to
                                // progress.
                                if(lastProgress.get()!=null&&lastProgress.get().get("progress").equals(progress)&&(Integer)lastProgress.get().get("count")>3){
                                    if(progress<100) {
                                        Map map = new HashMap();
                                        map.put("progress", progress);
                                        map.put("showProgress", progress);
                                        map.put("count", (Integer) lastProgress.get().get("count") + 1);
                                        lastProgress.set(map);
                                    }
                                }else if(lastProgress.get()==null) {
                                    Map map=new HashMap();
                                    map.put("progress",progress);
                                    map.put("showProgress",progress);
                                    map.put("count",1);
                                    lastProgress.set(map);
                                }else if(!lastProgress.get().get("progress").equals(progress)){
                                    Map map=new HashMap();
                                    map.put("progress",progress);
                                    map.put("showProgress",progress);
                                    map.put("count",1);
                                    lastProgress.set(map);
                                }else if(lastProgress.get().get("progress").equals(progress)&&(Integer)lastProgress.get().get("count")<=3) {
                                    Map map=new HashMap();
                                    map.put("progress",progress);
                                    map.put("showProgress",progress);
                                    map.put("count",(Integer)lastProgress.get().get("count")+1);
                                    lastProgress.set(map);
                                }
                                // The file can grow past resident memory, so the value sent is
                                // capped, e.g. 104.2 is sent as 100.
                                rs.put("progress",(Double)lastProgress.get().get("showProgress")>100?new Double(100):lastProgress.get().get("showProgress") );
                                logger.info("第二次progress:"+progress);
                                rs.put("file", dumpFile.getName());
                                rs.put("threadId",threadId);
                                logger.info("dump-watcher-{},{}",pid,rs);
                                SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);

                                Thread masterThread = ThreadUtils.findThreadById(threadId);
                                // Stops on exactly 100.00, when the dump file has vanished, or
                                // when the caller's thread is gone, interrupted or dead. A value
                                // above 100 does not meet the first test.
                                if (progress == 100d || !dumpFile.exists() || masterThread == null || masterThread.isInterrupted() || !masterThread.isAlive()) {
                                    logger.info("dump-watcher-{},return",pid);
                                    break;
                                }
                            }
                        }
                        // Clears this pool thread's entry so a later dump run on the same thread
                        // starts with no history.
                        lastProgress.remove();
                    });
                }
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));

                String line = null;
                // jmap prints this text when it cannot attach to the target through its socket
                // file.
                String error="Unable to open socket file: target process not responding or HotSpot VM not loaded";
                while ((line = br.readLine()) != null) {
                    // On that text the watcher is stopped and this jmap run killed before retrying
                    // with enforceDump, whose result is returned unchanged; the finally block
                    // still runs afterwards.
                    if(line.contains(error)){
                        if(executorService!=null)
                            executorService.shutdownNow();

                        p.destroy();
                        logger.error("dump error,will enforceDump:{}",line);
                        return enforceDump(pid,dumpFile,targetPage);
                    }
                }

                // Any nonzero jmap exit counts as failure, even if a partial file was written.
                if (p.waitFor() != 0) {
                    return null;
                }
                if(executorService!=null)
                    executorService.shutdownNow();
                return dumpFile;
            } finally {
                // Runs on every exit path, including the enforceDump fallback, so the reader is
                // closed, the watcher stopped and the process destroyed in each case.
                IOUtils.closeQuietly(input);
                if(executorService!=null)
                    executorService.shutdownNow();

                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) { /* ignore */
                }
            }
        } catch (Throwable t) {
            // Any error, such as failing to start jmap or to read the target's memory, is logged
            // and reported as null.
            logger.error("dump error, pid: {}, msg: {}", pid, t.getMessage());
            return null;
        }
    }


    /**
     * Runs jmap -heap and adds up the number on each line whose trimmed text starts with used. For
     * a line like "  used = 1048576 (1.0MB)", the words used and = are removed, the text before (
     * is kept, and 1048576 is added. Returns -1 when jmap cannot attach, null on a nonzero exit,
     * and the sum so far if an exception is thrown.
     */
    private static Long getHeapTotalMem(int pid){
        Long rs=0L;
        ProcessBuilder jmapBuilder = new ProcessBuilder();
        jmapBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
        List<String> command = new ArrayList<>();
        command.add(HelperUtil.getJmapExe());
        command.add("-heap");
        command.add(new Integer(pid).toString());
        jmapBuilder.command(command);
        jmapBuilder.environment().putAll(System.getenv());
        jmapBuilder.redirectErrorStream(true);

        Process p = null;
        InputStream input = null;
        try {
            p = jmapBuilder.start();
            WatchProcessThread.watch(p, DEFAULT_TIMEOUT, "jmap dump-" + pid);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));

            String line = null;
            String error="Unable to open socket file: target process not responding or HotSpot VM not loaded";
            while ((line = br.readLine()) != null) {
                if(line.contains(error)){
                    p.destroy();
                    logger.error("dump error,will enforceDump:{}",line);
                    return -1l;
                }else {
                    if(line.trim().startsWith("used")){
                        String used=line.replace("used","").replace("=","").split("\\(")[0];
                        // Long.parseLong throws on a non-numeric remainder; the catch below then
                        // returns whatever was summed before that line.
                        rs+=Long.parseLong(used.trim());

                    }
                }
            }

            if (p.waitFor() != 0) {
                return null;
            }
            return rs;
        }catch (Exception e){
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * run jmap to enforceDump
     *
     * @param pid        a given pid
     * @param dumpFile   a dump file
     * @param targetPage the websocket page receiving progress, or null for none
     * @return the dump file on success, null on failure
     */
    File enforceDump(int pid, File dumpFile, String targetPage) {
        //测试用模拟进程
        if (pid == 99999) {
            return null;
        }

        try {
            ProcessBuilder jmapBuilder = new ProcessBuilder();
            jmapBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
            List<String> command = new ArrayList<>();
            command.add(HelperUtil.getJmapExe());
            // -F makes jmap force the dump when the target does not respond, which is why dump
            // falls back to this method.
            command.add("-F");
            command.add("-dump:format=b,file=" + dumpFile.getAbsolutePath());
            command.add(new Integer(pid).toString());
            jmapBuilder.command(command);
            jmapBuilder.environment().putAll(System.getenv());
            jmapBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            ExecutorService executorService =null;
            try {
                p = jmapBuilder.start();
                WatchProcessThread.watch(p, DEFAULT_TIMEOUT, "jmap dump-" + pid);

                // Unlike dump, this watcher reads resident memory again each second. It sends the
                // raw rounded progress with no repeat counting and no cap at 100, plus both sizes
                // in whole megabytes.
                if (targetPage != null) {
                    long threadId = Thread.currentThread().getId();
                    executorService=ExecutorFactory.getFixedThreadPool("dump-watcher-"+pid,1);
                    executorService.execute(() -> {
                        while (true) {
                            try {
                                Thread.sleep((long) 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            Map<String,Object> rs=new HashMap<>();
                            SystemInfo si = new SystemInfo();
                            // Read on every sample, so the denominator follows the target's
                            // current memory use rather than its size at the start.
                            Long memSize = si.getOperatingSystem().getProcess(pid).getResidentSetSize();
                            Long fileLength = dumpFile.length();
                            Double progress = fileLength.doubleValue() * 100/ memSize;
                            BigDecimal bigDecimal = BigDecimal.valueOf(progress);
                            progress = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            rs.put("progress", progress);
                            rs.put("file", dumpFile.getName());
                            // Integer division truncates: 1,600,000,000 bytes becomes 1525MB.
                            rs.put("fileTotal",(memSize)/1024/1024+"MB");
                            rs.put("fileSize",(fileLength)/1024/1024+"MB");

                            rs.put("threadId",threadId);
                            logger.info("dump-watcher-{},{}",pid,rs);
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);

                            Thread masterThread = ThreadUtils.findThreadById(threadId);
                            if (progress == 100d || !dumpFile.exists() || masterThread == null || masterThread.isInterrupted() || !masterThread.isAlive()) {
                                logger.info("dump-watcher-{},return",pid);
                                break;
                            }
                        }
                    });
                }
                input = p.getInputStream();
                // The merged output goes to HelperUtil.consumeInput before waitFor, so this path
                // does not scan it for the socket error.
                HelperUtil.consumeInput(input);
                // A nonzero exit returns null here with no further fallback.
                if (p.waitFor() != 0) {
                    return null;
                }
                if(executorService!=null)
                    executorService.shutdownNow();
                return dumpFile;
            } finally {
                IOUtils.closeQuietly(input);
                if(executorService!=null)
                    executorService.shutdownNow();

                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) { /* ignore */
                }
            }
        } catch (Throwable t) {
            logger.error("dump error, pid: {}, msg: {}", pid, t.getMessage());
            return null;
        }
    }

    File dumpResin(String serverpid,String targetPage){
        // A non-numeric pid string throws NumberFormatException here, outside dump's catch, so the
        // exception reaches the caller.
        int pid=Integer.parseInt(serverpid);
        File dumpFile=ServerOperationRule.getInstance().generateDumpFilePath(pid);
        // The target page is passed on, so progress is pushed whenever it is non-null.
        return dump(pid,dumpFile,targetPage);
    }

}
