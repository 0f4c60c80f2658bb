/*
 * Turns async-profiler text execution-profile dumps into a per-server report of hot CPU frames.
 * doFile splits each input file into sampled traces and hands each one to processStack.
 * processStack picks the first frame that is neither a JDK nor a native frame as the trace's CPU
 * point, and adds the trace's sample count into the static hotCpuPoint map. analyseAsprofLog
 * clears that shared map, parses every listed file, sorts the collected items and writes a summary
 * section and a detail section to a newly created directory.
 */
package weaver.monitor.robot.e10.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilDate;
import weaver.monitor.robot.e10.entity.AsyncIptVO;
import weaver.monitor.robot.e10.entity.CreateLogDTO;

public class WProfilerDoTrace {
    /**
     * Supplies the robot root path under which report directories are created.
     */
    private static HelperRobot helperRobot = HelperRobot.getInstance();

        /**
         * Frame prefixes treated as JVM or library frames, so they are never chosen as a trace's
         * CPU point; "-" also matches separator-style lines.
         */
        static String[] innerLine = new String[]{
                "-",
                "java.",
                "javax.",
                "sun.",
                "sunw.",
                "com.sun.",
        };
        /**
         * Empty, so noCpuLine always returns false and no trace is skipped as idle.
         */
        static String[] noCpuLines = new String[]{
        };
        /**
         * Accumulates results across all files of one analysis, keyed by the chosen CPU frame
         * text; it is only safe to use while the synchronized analyseAsprofLog holds the class
         * lock.
         */
        static Map<String, TraceItem> hotCpuPoint = new HashMap<String, TraceItem>();

        /**
         * 分析async-profiler输出的底层日志
         * @param asyncIptVO 分析参数
         * @return 文件路径和大小
         */
        public static synchronized CreateLogDTO analyseAsprofLog(AsyncIptVO asyncIptVO) throws Exception {
            // Results from a previous call would otherwise leak into this report.
            hotCpuPoint.clear();
            List<String> files = asyncIptVO.getFiles();

            for (String s : files) {
                File filess = new File(s);
                doFile(filess);
            }
            /**
             * 输出结果
             */
            TraceItem[] sortedHot = hotCpuPoint.values().toArray(new TraceItem[0]);
            int sumCount = 0;
            for (TraceItem stackItem : sortedHot) {
                // The total counts self samples only, which makes it the denominator for every
                // per-mille figure below.
                sumCount += stackItem.hitCountSelf;
            }
            // The order comes from TraceItem's natural ordering.
            Arrays.sort(sortedHot);

            System.out.println("samples=" + sumCount);
            /*写到文件*/
            StringBuffer downlowdUrls = new StringBuffer();
            UtilDate.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            // A fresh UUID directory per call keeps concurrent or repeated reports from
            // overwriting each other.
            String outFilePath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/downloadlog/"
                    + UUID.randomUUID();
            if (!new File(outFilePath).exists()) {
                new File(outFilePath).mkdirs();
            }
            File outFile = new File(outFilePath + File.separator + asyncIptVO.getServerName() + ".log");
            // The server name is joined into the path, so a name such as "../x" would resolve
            // outside outFilePath; such names are rejected here before any file is opened.
            if (!isInsideDir(new File(outFilePath), outFile)) {
                throw new IllegalArgumentException("invalid server name: " + asyncIptVO.getServerName());
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
            int curSum = 0;
            int curSum2 = 0;
            /**
             * 第一部分，热点方法
             */
            for (TraceItem stackItem : sortedHot) {
                curSum += stackItem.hitCountSelf;
                // Only frames containing a dot count toward curSum2, so special frames like
                // start_thread do not advance the stop condition.
                if (stackItem.cpuLine.contains(".")) {
                    curSum2 += stackItem.hitCountSelf;
                }
                // Per-mille shares use integer division: 37 of 1000 samples gives p=37, and 3 of
                // 5000 gives 0.
                int p = stackItem.hitCountSelf * 1000 / sumCount;
                int p2 = curSum * 1000 / sumCount;
                int p3 = curSum2 * 1000 / sumCount;
                bw.write("**** (" + p + "/1000/" + p2 + ")" + stackItem.cpuLine + "\n");
                // The line is written before this check, so the frame that pushes dotted frames
                // past half of all samples is still listed.
                if (p3 > 500) {
                    break;
                }
            }
            /**
             * 第二部分，热点方法对应的sample
             */
            bw.write("\n====detail traces====");
            // The counters restart because the detail section recomputes cumulative shares from
            // the top of the sorted list.
            curSum = 0;
            curSum2= 0;
            for (TraceItem stackItem : sortedHot) {
                curSum += stackItem.hitCountSelf;
                int p = stackItem.hitCountSelf * 1000 / sumCount;

                // Stops at the first item below one per mille.
                if (p == 0) {
                    break;
                }
                bw.write("**** (" + p + "/1000/" + curSum * 1000 / sumCount + ")" + stackItem.cpuLine + "\n");
                for (String line : stackItem.stackSample) {
                    bw.write(line+"\n");
                }
            }
            bw.flush();
            bw.close();
            return CreateLogDTO.builder().fileName(outFilePath + File.separator + asyncIptVO.getServerName() + ".log")
                    .fileSize(downlowdUrls.toString()).build();
        }

        /**
         * The separator is appended so that a sibling such as /logs/abc is not accepted for base
         * /logs/ab.
         */
        private static boolean isInsideDir(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Entries of a directory are passed to doFile, so only one level of subdirectories is
         * read.
         */
        private static void scanFile( File inFile) throws Exception{
            if (inFile.isDirectory()) {
                File[] files = inFile.listFiles();
                for (File file : files) {
                    doFile(file);
                }
            } else {
                doFile(inFile);
            }
        }

        private static void doFile( File inFile) throws Exception{
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
                String line = null;
                // isBegin is true between a trace header line and the blank line that ends its
                // frames.
                boolean isBegin = false;
                String threadName = "";
                List<String> stackBuffer = new ArrayList<String>();
                while ((line = bufferedReader.readLine()) != null) {//按行读取
                    // The section banner also starts with "---", so it must be excluded before the
                    // trace-header test.
                    if (line.startsWith("--- Execution profile ---")) {
                        continue;
                    } else if (line.startsWith("---")) {
                        //线程
                        isBegin = true;
                        // The header is kept so processStack can read the sample count from it.
                        threadName = line;
                        continue;
                    } else if (isBegin && line.trim().length() == 0) {

                        // A trace is processed only when a blank line follows it, so trailing
                        // frames at end of file without one are not counted.
                        isBegin = false;
                        if (stackBuffer.size() > 0) {
                            processStack(threadName, stackBuffer);
                            stackBuffer = new ArrayList<String>();
                        }
                        continue;
                    } else if (isBegin) {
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

        /**
         * 处理记录
         * @param thread 采样的线程
         * @param stack 线程的调用栈
         */
        private static void processStack(String thread, List<String> stack) {
            int idx1 = thread.indexOf(",");
            int idx2 = thread.indexOf("sample");
            // Takes the text between the first comma and "sample" as the count: a header "--- 500
            // ns (1.00%), 17 samples" gives 17.
            int samplesCount = Integer.parseInt(thread.substring(idx1 + 1, idx2).trim());

            String doLine = null;
            String cpuLine = null;
            String firstLine = null;
            for (String stackLine : stack) {
                // Drops the frame index: "  [ 3] com.a.B.run" becomes "com.a.B.run".
                doLine = getDoLine(stackLine);
                if (firstLine == null) {
                    firstLine = doLine;
                }
                //判断是否不占用CPU，如果不占用CPU整个逻辑跳过
                if (cpuLine == null && noCpuLine(doLine)) {
                    break;
                }
                //判断占用CPU的方法
                if (cpuLine == null && !isInnerLine(doLine)) {
                    cpuLine = doLine;
                }
                //递归统计
                if (cpuLine != null) {
                    // Callers already known as CPU points get this trace's samples added to their
                    // total hitCount.
                    TraceItem stackItem = hotCpuPoint.get(doLine);
                    if (stackItem != null) {
                        stackItem.hitCount += samplesCount;
                    }
                }
            }
            if (cpuLine != null) {
                TraceItem stackItem = hotCpuPoint.get(cpuLine);
                // A new item starts with hitCountSelf equal to this trace's samples; an existing
                // one adds them to both counters.
                if (stackItem == null) {
                    stackItem = new TraceItem(cpuLine);
                    stackItem.hitCountSelf = samplesCount;
                    hotCpuPoint.put(cpuLine, stackItem);
                } else {
                    stackItem.hitCount += samplesCount;
                    stackItem.hitCountSelf += samplesCount;
                }
                // Each trace keeps at most its first 100 frames.
                stackItem.addStackLine(joinStack(stack, 100));
            }
        }

        private static String getDoLine(String input) {
            String ret = input.trim();
            // Only text after a "]" past position 0 is kept; a line without one is returned
            // trimmed.
            int idx = ret.indexOf("]");
            if (idx > 0) {
                ret = ret.substring(idx + 1).trim();
            }
            return ret;
        }

        private static boolean isInnerLine(String input) {
            // These thread-loop frames are accepted as CPU points even though they contain no dot.
            if (input.contains("CompileBroker::compiler_thread_loop") || input.contains("GangWorker::loop") || input.contains("start_thread")) {
                return false;
            }
            for (String start : innerLine) {
                if (input.startsWith(start)) {
                    return true;
                }
            }
            // Outside the listed prefixes, a dotted name such as "com.a.B.run" counts as
            // application code, while an undotted name is treated as inner.
            if (input.contains(".")) {
                return false;
            }
            return true;
        }

        private static boolean noCpuLine(String input) {
            for (String line : noCpuLines) {
                if (input.startsWith(line)) {
                    return true;
                }
            }
            return false;
        }

        private static String joinStack(List<String> stack, int lineNum) {
            StringBuilder sb = new StringBuilder();
            for (String line : stack) {
                // With lineNum at 0, no lines are added and an empty string is returned.
                if (lineNum == 0) {
                    break;
                }
                sb.append(line).append('\n');
                lineNum--;
            }
            return sb.toString();
        }



}
