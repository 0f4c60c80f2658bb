/*
 * Copies streams into a "join" directory under a configured root, reads or searches the tail of a
 * file, counts a file's line separators and copies whole files. The tail readers and the counter
 * walk a RandomAccessFile backward in 2048-byte blocks and count separators with countLineSep. The
 * search instead walks backward one byte at a time. The only state shared between calls is the
 * static root directory, which copyToApp reloads from MonitorConfig when it is empty. Most methods
 * log or print failures and return quietly; only copyFile rethrows.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.Const;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;

public class AppFileUtils {
    private static final Logger logger = Logger.getLogger(AppFileUtils.class);
    /**
     * Read once when the class loads. copyToApp reads the property again whenever this is still
     * null or empty, so a root configured later is picked up on the next copy.
     */
    private static String ECOLOGY_ROOT_DIR = (String) MonitorConfig.getProperty("ecologyRootDirectory");

    /**
     * ISO-8859-1 maps each char 0-255 back to the same byte, which undoes
     * RandomAccessFile.readLine's byte-per-char decoding before the requested charset is applied.
     */
    private static final Charset COMMON_CHARSET = Charset.forName("ISO-8859-1");
    private static final char N = '\n';
    private static final char R = '\r';

    /**
     * 将文件拷贝到ecology的join目录下
     *
     * @param input      流
     * @param targetName 目标文件名称（文件相对路径）
     * @param exreturn   目标文件已存在时是否直接返回
     */
    public static void copyToApp(InputStream input, String targetName, boolean exreturn) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(ECOLOGY_ROOT_DIR))
            ECOLOGY_ROOT_DIR = (String) MonitorConfig.getProperty("ecologyRootDirectory");

        BufferedReader tmpReader = null;
        BufferedWriter tmpWriter = null;
        try {
            // The target is resolved under root/join, so targetName may hold subdirectories. They
            // are not created here, and a missing one makes the open fail, which is only logged.
            File targetFile = new File(ECOLOGY_ROOT_DIR, "join" + File.separator + targetName);
            // With exreturn set, an existing target is kept as is, and the input stream is then
            // neither read nor closed by this method.
            if (exreturn && targetFile.exists()) return;

            logger.info("=============执行Jsp拷贝=============" + targetFile);

            String ecologyIp = (String) MonitorConfig.getProperty("ecologyIp");
            // A null or loopback ecologyIp takes the plain copy. Any other value goes through a
            // .tmp file so the text can be edited line by line before the target is written.
            if (ecologyIp != null && !"127.0.0.1".equals(ecologyIp)) {
                // 通过临时文件拷贝，并在首个本机地址判断处追加ecologyIp
                File tmpFile = new File(ECOLOGY_ROOT_DIR, "join" + File.separator + targetName + ".tmp");
                // copyTo closes input, so the stream is fully consumed before the temp file is
                // reopened for reading.
                copyTo(input, tmpFile);
                tmpReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile), Const.UTF8_CHARSET));
                tmpWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), Const.UTF8_CHARSET));
                String line = null;
                boolean replaceIp = false;
                while ((line = tmpReader.readLine()) != null) {
                    // Only the first line holding the localhost check is widened, by wrapping it
                    // in parentheses and OR-ing an equals test against ecologyIp. replaceIp stops
                    // any later match from being rewritten.
                    if (!replaceIp && line.indexOf("\"localhost\".equals(clientAddr)") != -1) {
                        line = line.replace("\"localhost\".equals(clientAddr)", "(\"localhost\".equals(clientAddr) || \"" + ecologyIp + "\".equals(clientAddr))");
                        replaceIp = true;
                    }
                    // readLine drops the original endings, so every line, the last one included,
                    // is written with the host's separator.
                    tmpWriter.append(line).append(SystemUtils.LINE_SEPARATOR);
                }
            } else {
                copyTo(input, targetFile);
            }
        } catch (Throwable t) {
            logger.error("copyToApp error, targetName: " + targetName, t);
        } finally {
            IOUtils.closeQuietly(new Closeable[]{tmpReader, tmpWriter});
        }
    }

    public static void copyToApp(InputStream input, String targetName) {
        copyToApp(input, targetName, false);
    }

    /**
     * Closes the given input stream as well as its own output, so callers cannot reuse input
     * afterward. Failures are logged, not thrown, and can leave a partial target.
     */
    public static void copyTo(InputStream input, File targetFile) {
        FileOutputStream lnOut = null;
        try {
            lnOut = new FileOutputStream(targetFile);
            IOUtils.copy(input, lnOut);
        } catch (Throwable t) {
            logger.error("copyToApp error, targetFile: " + targetFile, t);
        } finally {
            IOUtils.closeQuietly(new Closeable[]{lnOut, input});
        }
    }

    /**
     * 获取文件最后N行内容，换行符为文件本身
     *
     * @param file  文件
     * @param lines 行数
     */
    public static String readLastLines(File file, int lines) {
        // Decodes with the platform default charset, since the Writer overload passes a null
        // encoding.
        StringWriter out = new StringWriter();
        readLastLines(file, lines, out);
        return out.toString();
    }

    public static void readLastLines(File file, int lines, Writer out, String encoding) {
        readLastLinesInner(file, lines, out, encoding);
    }

    public static void readLastLines(File file, int lines, Writer out) {
        readLastLinesInner(file, lines, out, null);
    }

    public static void readLastLines(File file, int lines, OutputStream out) {
        readLastLinesInner(file, lines, out);
    }

    private static void readLastLinesInner(File file, int lines, Writer out, String encoding) {
        // Nothing is written when the writer, file or count is unusable. The writer is never
        // closed here, so the caller owns it.
        if (out == null || file == null || !file.isFile() || lines <= 0) return;
        Charset charset = null;
        // A null encoding decodes with the platform default charset. The blocks are gathered and
        // decoded together, so a multi-byte character at a block edge stays whole.
        if (encoding != null) charset = Charset.forName(encoding);

        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(file, "r");
            // start is 0 for a freshly opened file, and max is the offset of the last byte.
            long len = rf.length();
            long start = rf.getFilePointer();
            long max = start + len - 1;
            int bufLen = 2048;
            byte[] buf = new byte[bufLen];
            // Example: a 5000-byte file gives max 4999 and a first block at 2951. Files up to 2048
            // bytes start at 0 and are read in one pass.
            long nextend = max - bufLen > 0 ? max - bufLen : 0;
            int readLines = 0;
            int c = -1;
            int l = 0;
            int maxReadLength = bufLen;
            // Steps back one block at a time until more than lines separators are counted or
            // offset 0 is reached. Example: after a full read at 2951, nextend moves to 903. The
            // read at 903 is also full, and because 903 is below c, the last read is capped at 903
            // bytes from offset 0.
            while (nextend >= start && readLines <= lines) {
                rf.seek(nextend);
                if ((c = rf.read(buf, 0, maxReadLength)) != -1) {
                    l = countLineSep(buf, c);
                    readLines += l;
                } else break;

                // Once offset 0 has been read there is nothing further back.
                if (nextend == 0) break;
                // When less than a block remains, the final read is capped at nextend bytes so it
                // ends where the previous block began.
                if (nextend < c) {
                    maxReadLength = (int) nextend;
                    nextend = 0;
                } else nextend -= c;
            }

            // Every byte from where the backward walk stopped to the end of the file is gathered.
            // That point is a block boundary, not a line start. When the count ends the walk,
            // nextend has already moved one block further back. The text can therefore hold more
            // lines than asked, beginning with a partial line.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (; nextend <= max; nextend += c) {
                rf.seek(nextend);
                c = rf.read(buf);
                if (c != -1) {
                    bytes.write(buf, 0, c);
                } else break;
            }
            if (charset != null) out.write(new String(bytes.toByteArray(), charset));
            else out.write(new String(bytes.toByteArray()));
        } catch (Throwable t) {
            logger.error("readLastLinesInner error, file: " + file, t);
        } finally {
            IOUtils.closeQuietly(rf);
        }
    }

    /**
     * Uses the same walk as the Writer version, but writes raw bytes with no decoding. Failures go
     * to standard error, and out is left open.
     */
    private static void readLastLinesInner(File file, int lines, OutputStream out) {
        if (out == null || file == null || !file.isFile() || lines <= 0) return;

        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(file, "r");
            long len = rf.length();
            long start = rf.getFilePointer();
            long max = start + len - 1;
            int bufLen = 2048;
            byte[] buf = new byte[bufLen];
            long nextend = max - bufLen > 0 ? max - bufLen : 0;
            int readLines = 0;
            int c = -1;
            int l = 0;
            int maxReadLength = bufLen;
            while (nextend >= start && readLines <= lines) {
                rf.seek(nextend);
                if ((c = rf.read(buf, 0, maxReadLength)) != -1) {
                    l = countLineSep(buf, c);
                    readLines += l;
                } else break;

                if (nextend == 0) break;
                if (nextend < c) {
                    maxReadLength = (int) nextend;
                    nextend = 0;
                } else nextend -= c;
            }

            for (; nextend <= max; nextend += c) {
                rf.seek(nextend);
                c = rf.read(buf);
                if (c != -1) {
                    out.write(buf, 0, c);
                } else break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IOUtils.closeQuietly(rf);
        }
    }

    public static int getFileTotalLineNums(File file) {
        // An empty file, a directory or a missing path gives -1, as does a read error. Otherwise
        // the result is the number of separator bytes counted by countLineSep. A last line without
        // a trailing newline is not counted, and off Windows a CRLF counts twice.
        if (file == null || !file.isFile() || file.length() == 0) return -1;

        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(file, "r");
            long len = rf.length();
            long start = rf.getFilePointer();
            long max = start + len - 1;
            int bufLen = 2048;
            byte[] buf = new byte[bufLen];
            // Unlike in the tail readers, the first block here ends exactly at the last byte.
            // Example: 5000 bytes gives reads at 2952 and 904, then a 904-byte read at 0, covering
            // each byte once.
            long nextend = max - bufLen + 1 > 0 ? max - bufLen + 1 : 0;
            int readLines = 0;
            int c = -1;
            int l = 0;
            int maxReadLength = bufLen;
            // There is no line limit here; the walk runs back to offset 0 unless a read returns
            // -1.
            while (nextend >= start) {
                rf.seek(nextend);
                if ((c = rf.read(buf, 0, maxReadLength)) != -1) {
                    l = countLineSep(buf, c);
                    readLines += l;
                } else break;

                if (nextend == 0) break;
                if (nextend < c) {
                    maxReadLength = (int) nextend;
                    nextend = 0;
                } else nextend -= c;
            }
            return readLines;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IOUtils.closeQuietly(rf);
        }
        return -1;
    }

    private static int countLineSep(byte[] buf, int maxlength) {
        int count = 0;
        // The rule follows the host OS, not the file. On Windows only LF bytes count; elsewhere
        // each LF and each CR counts, so "a\r\nb" gives 1 on Windows and 2 elsewhere.
        boolean isWin = SystemUtils.IS_OS_WINDOWS;
        if (isWin) {
            // Only the first maxlength bytes hold data from the latest read; the rest of the
            // buffer may still hold an earlier block.
            for (int i = 0; i < maxlength && i < buf.length; i++) {
                if (buf[i] == 0x0A) count++;
            }
        } else {
            for (int i = 0; i < maxlength && i < buf.length; i++) {
                if (buf[i] == 0x0A || buf[i] == 0x0D) count++;
            }
        }
        return count;
    }

    /**
     * 文件最后N行是否包含某文本
     *
     * @param file      文件
     * @param lines     行数
     * @param key       文本内容
     * @param encoding  编码
     * @param ignoreCase 大小写是否忽略不计
     * @return boolean
     */
    public static boolean lastLinesContains(File file, int lines, String key, String encoding, boolean ignoreCase) {
        return lastLinesSearchInner(file, lines, key, encoding, ignoreCase) != null;
    }

    /**
     * 文件从结尾（下）位置往上查找，检索行数lines，一旦当前行符合查询关键字，则终止继续检索
     *
     * @param file  文件
     * @param lines 从结尾（下）位置往上查找，需要检索的文件行数
     * @param key   查询关键字
     * @return boolean
     */
    public static boolean lastLinesContains(File file, int lines, String key) {
        return lastLinesSearchInner(file, lines, key, null, false) != null;
    }

    /**
     * 文件从结尾（下）位置往上查找，检索行数lines，一旦当前行符合查询关键字，则终止继续检索
     *
     * @param file  文件
     * @param lines 从结尾（下）位置往上查找，需要检索的文件行数
     * @param key   查询关键字
     * @return 如果包含，返回当前行文本，否则返回null
     */
    public static String lastLinesSearch(File file, int lines, String key) {
        // Without an encoding, each byte is read as one char, so multi-byte text is matched byte
        // by byte.
        return lastLinesSearchInner(file, lines, key, null, false);
    }

    public static String lastLinesSearch(File file, int lines, String key, String encoding, boolean ignoreCase) {
        return lastLinesSearchInner(file, lines, key, encoding, ignoreCase);
    }

    private static String lastLinesSearchInner(File file, int lines, String key, String encoding, boolean ignoreCase) {
        // A blank key, an unusable file or a non-positive count returns null without opening the
        // file.
        if (org.apache.commons.lang3.StringUtils.isBlank(key) || file == null || !file.isFile() || lines <= 0)
            return null;

        Charset charset = null;
        if (encoding != null) charset = Charset.forName(encoding);
        // The key is lowercased once, and each line is lowercased before testing, but the line
        // returned keeps its original case.
        if (ignoreCase) key = key.toLowerCase();

        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(file, "r");
            long len = rf.length();
            long start = rf.getFilePointer();
            // Scanning starts at the last byte and moves toward the start one byte per step.
            long nextend = start + len - 1;
            int readLines = 0;
            rf.seek(nextend);
            int c = -1;

            // readLines <= lines lets lines + 1 separators be examined. A newline at the very end
            // uses one of them, since readLine after it hits end of file and returns null.
            while (nextend > start && readLines <= lines) {
                // read() advances the pointer by one, so after a separator readLine starts at the
                // first byte of the following line and stops at its CR, LF or CRLF.
                c = rf.read();
                if (c == N || c == R) {
                    String line = rf.readLine();
                    readLines++;
                    if (line != null) {
                        // readLine turned each byte into one char; re-encoding with ISO-8859-1
                        // restores the bytes so they can be decoded with the requested charset.
                        if (charset != null) line = new String(line.getBytes(COMMON_CHARSET), charset);
                        if (ignoreCase) {
                            if (line.toLowerCase().indexOf(key) >= 0) return line;
                        } else {
                            if (line.indexOf(key) >= 0) return line;
                        }
                    }
                    // Together with the decrement below, this steps back two bytes past a
                    // separator, passing over the CR of a CRLF pair so one ending is not counted
                    // twice.
                    nextend--;
                }
                nextend--;
                // Once nextend drops below 0 the seek is skipped and the loop ends.
                if (nextend >= 0) rf.seek(nextend);
                // The first line has no separator before it, so it is tested here at offset 0,
                // with the same charset conversion applied above.
                if (nextend == 0) {
                    String cuLine = rf.readLine();
                    if (charset != null) cuLine = new String(cuLine.getBytes(COMMON_CHARSET), charset);
                    if (ignoreCase) {
                        if (cuLine.toLowerCase().indexOf(key) >= 0) return cuLine;
                    } else {
                        if (cuLine.indexOf(key) >= 0) return cuLine;
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("lastLinesContains error, file: " + file + ", key: " + key, t);
        } finally {
            IOUtils.closeQuietly(rf);
        }
        return null;
    }

    /**
     * Copies through a 2 MB buffer, creating or truncating newPath. Unlike the other methods, it
     * rethrows any failure wrapped in a new Exception. Close errors are ignored.
     */
    public static void copyFile(String oldPath, String newPath) throws Exception {
        File oldFile = new File(oldPath);
        File file = new File(newPath);
        FileInputStream in = null;
        FileOutputStream out = null;
        byte buffer[] = new byte[1024 * 2048];//缓冲2M
        try {
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(file);
            int readByte = 0;
            while ((readByte = in.read(buffer)) != -1) {
                out.write(buffer, 0, readByte);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e2) {
            }
        }
    }
}
