/*
 * Finds files by name under a directory and inspects them. A static helper deletes a matching
 * direct child of one directory, while the instance methods search a whole directory tree.
 * traverseFolder records a match in two instance fields; checkFileExists and checkFileOption call
 * it first and then read those fields, and checkFileOption also scans the found file line by line
 * for a substring. The fields are never reset, so an instance that is used again keeps reporting
 * an earlier match.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import weaver.monitor.log.Logger;

public class ToolUpgradeFileUtil {

    private static final Logger logger = Logger.getLogger(ToolUpgradeFileUtil.class);

    /**
     * 文件是否存在
     */
    private boolean fileExists = false;

    /**
     * The last file matched by traverseFolder; it stays null until a match is seen.
     */
    private File checkFile = null;

    /**
     * 根据文件名称删除文件
     * 
     * @param dirPath：文件所在的目录
     * @param fileName：文件名
     */
    public static boolean deleteFileByName(String dirPath, String fileName) {
        // Only direct children of dirPath are checked, not subdirectories. The result of deleting
        // the first match is returned, and false when the directory is missing or no name matches.
        File fileDir = new File(dirPath);
        if (fileDir.exists() && fileDir.isDirectory()) {
            File[] files = fileDir.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    if (null != file && file.getName().equals(fileName)) {
                        try {
                            return file.delete();
                        } catch (Exception e) {
                            logger.info("删除文件失败，需要删除的文件路径是:"+dirPath+"//文件名是：fileName："+fileName);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查配置项是否存在于文件中
     */
    public boolean checkFileOption(File sourceFileDir, String fileName, String option) {
        traverseFolder(sourceFileDir, fileName);
        if(null!=checkFile && checkFile.exists()){
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(checkFile), "UTF-8");
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // This is a plain substring test, so an option such as timeout also matches a
                    // line holding timeout2; the first matching line ends the scan, and a read
                    // error leaves the result false.
                    if(line.contains(option)){
                        logger.info("----目标文件中存在对应配置-----");
                        return true;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 验证文件是否存在
     */
    public boolean checkFileExists(File sourceFileDir, String fileName) {
        traverseFolder(sourceFileDir, fileName);
        return this.fileExists;
    }

    /**
     * 遍历指定目录下指定名称的文件是否存在
     */
    public void traverseFolder(File file, String fileName) {
        // A return after a match leaves only the current level, while the callers' loops go on, so
        // a later match in another subdirectory replaces checkFile.
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null == files || files.length == 0) {
                logger.info("文件夹为空");
                return;
            } else {
                for (File cFile : files) {
                    if (cFile.isDirectory()) {
                        traverseFolder(cFile, fileName);
                    } else {
                        String name = cFile.getName();
                        if (name.equals(fileName)) {
                            logger.info("文件存在，退出检测");
                            this.checkFile = cFile;
                            this.fileExists = true;
                            return;
                        }
                    }
                }
            }
        } else {
            logger.info("文件不存在");
        }
    }

}
