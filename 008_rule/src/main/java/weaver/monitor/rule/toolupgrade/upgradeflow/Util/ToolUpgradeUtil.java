/*
 * Helpers for editing text files and reading zip archives. acuqireFileToStr reads a UTF-8 file
 * into a list of lines. modifyFileByRegex applies a regex replacement to such a list and rewrites
 * a file with the result. acquireZipName returns the name of the first entry of a zip archive,
 * read with zip4j.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ToolUpgradeUtil {

    /**
     * 按照正则表达式匹配指定内容替换为相应内容
     */
    public static boolean modifyFileByRegex(List<String> fileStrList, String regex, String fileModifyAbsPath, String replaceContent) {
        // Nothing is written, and false is returned, when the line list is null or empty or no
        // target path is given.
        if (null != fileStrList && fileStrList.size() >= 1 && null != fileModifyAbsPath) {
            Pattern pr = Pattern.compile(regex);
            List<String> replacedList = new ArrayList<String>();
            for (String lineStr : fileStrList) {
                Matcher matcher = pr.matcher(lineStr);
                // Matcher.replaceAll expands $-group references in replaceContent; for example
                // regex port=\d+ with replacement port=8080 turns port=80 into port=8080.
                replacedList.add(matcher.replaceAll(replaceContent));
            }
            // The target is deleted and then written anew, with a \n after every line, so the
            // original line separators are not kept.
            if (new File(fileModifyAbsPath).exists()) {
                new File(fileModifyAbsPath).delete();
            }
            OutputStreamWriter osw = null;
            try {
                osw = new OutputStreamWriter(new FileOutputStream(fileModifyAbsPath), "UTF-8");
                for (String replacedStr : replacedList) {
                    osw.write(replacedStr);
                    osw.write("\n");
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (null != osw) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 按行读取文件内容
     *
     * @param file configFile 配置文件全路径
     */
    public static List<String> acuqireFileToStr(String file) {
        File confiFile = new File(file);
        // Returns null when the file is missing; on a read error it returns the lines read so far.
        if (null != confiFile && confiFile.exists()) {
            List<String> resultList = new ArrayList<String>();
            InputStreamReader read = null;
            try {
                read = new InputStreamReader(new FileInputStream(confiFile), "utf-8");
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                // readLine strips line terminators, so these lines can go straight to
                // modifyFileByRegex, which adds \n back.
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    resultList.add(lineTxt);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(null!=read) {
                    try {
                        read.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return resultList;
        }
        return null;
    }

    public static String acquireZipName(String path){
        if(null==path || path.length()<=0 || !(new File(path).exists())){
            return null;
        }
        ZipFile zipFile = new ZipFile(path);
        try {
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            if(null==fileHeaders || fileHeaders.size()<=0){
                return null;
            }
            // Only the first header is used, and every slash is removed from its name, so a
            // directory entry tool/ gives tool and tool/lib/ gives toollib.
            FileHeader header = fileHeaders.get(0);
            String name = header.getFileName();
            if(null==name || name.length()<=0){
                return null;
            }
            name = name.replaceAll("/","");
            return name;
        }catch (ZipException e){
            e.printStackTrace();
        }
        return null;
    }
}
