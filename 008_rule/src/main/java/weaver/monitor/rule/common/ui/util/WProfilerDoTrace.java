/*
 * Builds a text hot-spot report from profiler stack dumps: each input file is split into stack
 * blocks, and each block's sample count is credited to its first frame that is not JDK or native
 * code. The per-frame totals are held in the shared static map hotCpuPoint. analyseAsprofLog
 * clears that map, fills it through doFile and processStack, then sorts the entries and writes
 * them to a timestamped file. The method is synchronized because every call reuses the same static
 * map.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.vo.input.AsyncIptVO;

public class WProfilerDoTrace {

    /**
     * Frame prefixes treated as library or runtime code, which is never picked as the hot frame
     * unless isInnerLine matches one of its listed exceptions first.
     */
    static String[] innerLine = new String[]{"-", "java.", "javax.", "sun.", "sunw.", "com.sun."};
    static String[] noCpuLines = new String[]{};
    /**
     * Keyed by the trimmed frame text, so samples from different stacks that end in the same frame
     * add up in one TraceItem.
     */
    static Map<String, TraceItem> hotCpuPoint = new HashMap<String, TraceItem>();


    public static synchronized String analyseAsprofLog(AsyncIptVO asyncIptVO, MonitorInfo monitorInfo) throws Exception {
        hotCpuPoint.clear();
        // 处理日志文件
        List<String> files = asyncIptVO.getFiles();
        for (String s : files) {
            File filess = new File(s);
            doFile(filess);
        }
        // The sample total is taken before sorting; it is the denominator for every per-mille
        // figure below.
        TraceItem[] sortedHot = hotCpuPoint.values().toArray(new TraceItem[0]);
        // 获取样本数
        int sumCount = 0;
        for (TraceItem stackItem : sortedHot) {
            sumCount += stackItem.hitCountSelf;
        }
        // 排序
        Arrays.sort(sortedHot);

        System.out.println("samples=" + sumCount);
        // 处理分析结果
        String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        if (!new File(monitorInfo.getMonitorDir() + "/app/download/" + date).exists()) {
            new File(monitorInfo.getMonitorDir() + "/app/download/" + date).mkdirs();
        }
        String outFilePath = monitorInfo.getMonitorDir() + "/app/download/" + date + "/" + asyncIptVO.getServerName() + ".log";
        // Rejects an output path, for example one built from a server name containing "..", whose
        // canonical form lies outside the download directory.
        checkInsideDir(new File(monitorInfo.getMonitorDir() + "/app/download/"), new File(outFilePath));
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFilePath));
        int curSum = 0;
        int curSum2 = 0;
        for (TraceItem stackItem : sortedHot) {
            curSum += stackItem.hitCountSelf;
            if (stackItem.cpuLine.contains(".")) {
                curSum2 += stackItem.hitCountSelf;
            }
            // Shares are in per-mille and use integer division: with sumCount 200 and hitCountSelf
            // 30, p is 150, meaning 15.0%.
            int p = stackItem.hitCountSelf * 1000 / sumCount;
            int p2 = curSum * 1000 / sumCount;
            int p3 = curSum2 * 1000 / sumCount;
            bw.write("**** (" + p + "/1000/" + p2 + ")" + stackItem.cpuLine + "\n");
            // The summary stops once frames containing a dot cover more than half of all samples;
            // other frames are still listed until then.
            if (p3 > 500) break;
        }
        bw.write("\n====detail traces====");
        curSum = 0;
        curSum2 = 0;
        for (TraceItem stackItem : sortedHot) {
            curSum += stackItem.hitCountSelf;
            int p = stackItem.hitCountSelf * 1000 / sumCount;
            // Detail traces stop at the first entry whose share rounds down to 0/1000.
            if (p == 0) break;
            bw.write("**** (" + p + "/1000/" + (curSum * 1000 / sumCount) + ")" + stackItem.cpuLine + "\n");
            for (String line : stackItem.stackSample) {
                bw.write(line + "\n");
            }
        }
        bw.flush();
        bw.close();

        // Yields "downLog/<date>/<server>.log", the part of the path after "download/" with the
        // separators normalised to "/".
        return "downLog/" + outFilePath.split("download/")[1].replace(File.separator, "/");
    }

    private static void checkInsideDir(File baseDir, File file) throws Exception {
        // The trailing separator keeps a sibling such as "download2" from passing the prefix test.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid output file: " + file.getName());
        }
    }

    private static void scanFile(final File inFile) throws Exception {
        if (inFile.isDirectory()) {
            // Only the direct entries go to doFile, so a subdirectory is handed to doFile as if it
            // were a file.
            File files[] = inFile.listFiles();
            for (File f : files) {
                doFile(f);
            }
        } else {
            doFile(inFile);
        }
    }

    private static void doFile(File inFile) throws Exception {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
            String line = null;
            boolean isBegin = false;
            String threadName = "";
            List<String> stackBuffer = new ArrayList<String>();
            while ((line = bufferedReader.readLine()) != null) {
                // The report title also starts with "---" and must be skipped before the
                // block-header test below.
                if (line.startsWith("--- Execution profile ---")) continue;
                if (line.startsWith("---")) {
                    isBegin = true;
                    threadName = line;//this is thread name begin line
                    continue;
                }
                // A block is flushed only at a blank line, so a final block with no blank line
                // before end of file is never processed.
                if (isBegin&&line.trim().length() == 0) {
                    // 一条堆栈结束
                    isBegin = false;
                    if(stackBuffer.size()>0){
                        processStack(threadName, stackBuffer);
                        stackBuffer = new ArrayList<String>();
                    }
                    continue;
                }
                if (isBegin) {//add to stack
                    stackBuffer.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }

    }

    private static void processStack(String threadName, List<String> stack){
        // 样本数
        int idx1 = threadName.indexOf(",");
        int idx2 = threadName.indexOf("sample");
        // Reads the count between the first comma and "sample": for "--- 5000 ns (1.2%), 3
        // samples", the text " 3 " parses to 3. A header without both markers throws.
        int samplesCount = Integer.parseInt(threadName.substring(idx1+1, idx2).trim());
        //先找到CPU执行的代码
        String doLine=null,cpuLine=null,firstLine=null;
        for (String stack1 : stack) {
            doLine=getDoLine(stack1);
            if(firstLine==null) firstLine=doLine;
            // Breaking here, before a hot frame is found, drops the whole sample.
            if(cpuLine==null&&noCpuLine(doLine)){//可能是在等待，不耗CPU，属于小概率事件
                break;
            }
            if(cpuLine==null&&!isInnerLine(doLine)){
                cpuLine=doLine;
            }
            // Frames from the hot frame downward that already have an entry get this sample added
            // to their inclusive hitCount.
            if(cpuLine!=null){
                TraceItem stackItem = hotCpuPoint.get(doLine);
                if(stackItem!=null) {
                    stackItem.hitCount += samplesCount;
                }
            }
        }
        if(cpuLine!=null){
            TraceItem stackItem = hotCpuPoint.get(cpuLine);
            if(stackItem==null){
                stackItem = new TraceItem(cpuLine);
                stackItem.hitCountSelf=samplesCount;
                hotCpuPoint.put(cpuLine, stackItem);
            }else{
                stackItem.hitCount += samplesCount;
                stackItem.hitCountSelf += samplesCount;
            }
            // Only the first 100 frames of each stack are kept as the example trace.
            stackItem.addStackLine(joinStack(stack, 100));
        }

    }

    private static String getDoLine(String input){
        String ret=input.trim();
        // Drops everything up to the first "]" so that only the frame text is compared.
        int idx = ret.indexOf("]");
        if(idx>0){
            ret=ret.substring(idx+1).trim();
        }
        return ret;
    }

    private static boolean isInnerLine(String input){
        // These runtime loop frames count as application frames, so stacks that contain nothing
        // else still get a hot frame.
        if(input.contains("CompileBroker::compiler_thread_loop")||input.contains("GangWorker::loop")||
                input.contains("start_thread")) return false;
        for (String s : innerLine) {
            if(input.startsWith(s)) return true;
        }
        // A dotted name that is not a JDK prefix counts as application code; a name with no dot,
        // such as a native symbol, counts as inner.
        if(input.contains(".")) return false;
        return true;
    }

    private static boolean noCpuLine(String input){
        for (String cellLine : noCpuLines) {
            if(input.startsWith(cellLine)) return true;
        }
        return false;
    }

    // 取指定的行数
    private static String joinStack(List<String> stack, int lineNum){
        StringBuilder sb = new StringBuilder();
        for (String s : stack) {
            // Stops after lineNum lines; a stack shorter than that is copied whole.
            if(lineNum==0) break;
            sb.append(s).append('\n');
            lineNum--;
        }
        return sb.toString();
    }
    
}
