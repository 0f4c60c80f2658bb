/*
 * Moves files by copying them and then deleting the source, while keeping each file's path
 * relative to a source root. copyFileToDest walks a file or directory tree recursively and passes
 * each regular file to copyFile. copyFile maps the file's absolute path to the target by dropping
 * its first index characters and prefixing dest, creates the parent directories, copies through
 * FileChannels, and deletes the source only if the copy succeeded. Source directories themselves
 * are left in place, possibly empty.
 */
package weaver.monitor.rule.toolupgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * 文件剪切操作（复制后删除源文件）
 *
 */
public class FileCopy {

    /**
     * index is the number of leading characters of each absolute path to drop. For source root
     * "/opt/old" (8 characters) and dest "/opt/new", the file "/opt/old/conf/a.xml" goes to
     * "/opt/new/conf/a.xml".
     */
    public static void copyFileToDest(String source, String dest, int index){
        File sourceFile = new File(source);
        if(!sourceFile.exists()){
    		return;
        }
        if(sourceFile.isFile()){
        	String absPath = sourceFile.getAbsolutePath();
            copyFile(absPath, dest, index);
        }else if(sourceFile.isDirectory()){
        	File[] files = sourceFile.listFiles();
        	if(files.length>0){
        		for(File file : files){
        			copyFileToDest(file.getAbsolutePath(),dest, index);
        		}
        	}
        }
    }

    public static void copyFile(String absPath, String dest, int index){
        // An index larger than the path length throws StringIndexOutOfBoundsException.
        String absDesPath = dest + absPath.substring(index);
		File paentDir = new File((new File(absDesPath)).getParent());
		if(!paentDir.exists()){
			paentDir.mkdirs();
		}
        boolean copyFlag = copyFileUsingFileChannels(absPath, absDesPath);
        if(!copyFlag) {
            ToolUpgradeLogger.info("该文件剪切失败：" + absPath);
        }else{
			// The source is deleted only after a reported successful copy, so a failed copy leaves
			// the original in place and only logs it.
			new File(absPath).delete();
		}
    }

    public static boolean copyFileUsingFileChannels(String source, String dest) {
        boolean isCopy = false;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            // Opening FileOutputStream truncates any existing file at dest, so a file already at
            // the target is overwritten.
            outputChannel = new FileOutputStream(dest).getChannel();
            // Success is declared once this single transferFrom call returns.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            isCopy = true;
        } catch(Exception e) {
        	e.printStackTrace();
    	    ToolUpgradeLogger.info("Tomcat升级移动文件抛出异常:" + e.toString());
        } finally {
            // The two channels are closed in separate try blocks, so a failure closing the output
            // still lets the input be closed.
            try {
            	if(outputChannel != null){
                    outputChannel.close();            		
            	}
            } catch (IOException e) {
                e.printStackTrace();
        	    ToolUpgradeLogger.info("Tomcat升级移动文件抛出异常:" + e.toString());
            }
            try {
            	if(inputChannel != null){
                    inputChannel.close();            		
            	}
            } catch (IOException e) {
                e.printStackTrace();
        	    ToolUpgradeLogger.info("Tomcat升级移动文件抛出异常:" + e.toString());
            }
        }     
        return isCopy;
    }
}
