/*
 * Copies an upgrade package's directory tree over an installation and collects the paths a patch
 * will touch so they can be backed up. copyDirectory walks the source tree recursively, hands each
 * file to copyFile, and follows Windows .lnk shortcuts in the target through translateLink.
 * copyFile clears hidden or read-only state on an existing target, copies with retries and logs
 * progress. An instance keeps running counters and a map of failed copies across all its calls, so
 * one instance should cover one upgrade run. The set built by getFiles is static and so is shared
 * by every instance.
 */
package weaver.monitor.robot.upgrade.microup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.util.DirFilter;
import weaver.monitor.robot.util.FileLink;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class FileOperation {

    /**
     * Lowercased file names listed here are skipped by copyDirectory; the check is
     * case-insensitive only if entries are stored in lower case.
     */
    private static List<String> nocheckfiles = new ArrayList<String>();
    /**
     * Static, so paths from every getFiles call on any instance accumulate here until something
     * clears the set.
     */
    private static Set<String> fileList = new HashSet<String>();
    private UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * Grows by the number of entries (files and subdirectories) in each directory copyDirectory
     * lists, so it exceeds the number of files copied when there are subdirectories.
     */
    private int filecount = 0;
    private String  label_temp = "";
    /**
     * Index of the file being copied; incremented before each copy and decremented again if that
     * copy fails, so it ends as the count of successful copies.
     */
    private int filecurrent = 0;
    private String labelid = "";
    /**
     * Maps source path to target path for every copy that failed after all retries.
     */
    private HashMap<String,String> errorfiles = new HashMap<String,String>();
    /**
     * Supplies the install path that copyFile strips from logged target paths.
     */
    private UpServerInfo upServerInfo = null;
    private boolean checktoolfile = true;
    private SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
	private String upgradeFileLogExists =null ;
    private WSMsgBody wsMsgBody =null;
    public FileOperation(UpServerInfo upServerInfo) {
        this.upServerInfo = upServerInfo;
    }

    // 获得补丁包中的所有文件信息,并返回文件路径集合
    public  Set<String> getFiles(String updatepath,String roopath, String patchpath) {
        // Builds each entry as patchpath plus the file's path relative to roopath, recursing into
        // subdirectories with the same roopath and patchpath.
        File sourcefile = new File(updatepath);
        if (sourcefile.exists()) {
            File[] file = sourcefile.listFiles();
            for (int i = 0; i < file.length; i++) {
                if (file[i].isFile()) {
                    // 记录文件
                    try {
                        File sourceFile = file[i];
                        // Assumes each absolute path starts with roopath: for roopath /up, file
                        // /up/a/b.jsp and patchpath /bak, this yields /bak/a/b.jsp.
                        uplogger.info("---需要备份的文件路径为："+(patchpath + sourceFile.getAbsolutePath().substring(
                                roopath.length())));
                        fileList.add(patchpath + sourceFile.getAbsolutePath().substring(
                                roopath.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 递归子目录
                if (file[i].isDirectory()) {
                    String newSourceDir = file[i].getAbsolutePath();
                    getFiles(newSourceDir,roopath, patchpath);
                }
            }
        }
        // Returns the shared static set, which may already hold paths from earlier calls.
        return fileList;
    }

    /**
     * 复制整个目录的内容
     *
     * @param sourceDir
     *            源目录路径
     * @param targetDir
     *            目标目录路径
     * @throws Exception
     */
    public void copyDirectory(String sourceDir, String targetDir,WebSocketUtil webSocket,String targetPage) throws Exception {
        // Fails before anything is created when no target is given.
        if (Util.isBlank(targetDir)) {
            throw new Exception("目标目录不能为空!");
        }
        File targetfile = new File(targetDir);
        if (!targetfile.exists()) {
            targetfile.mkdirs();
        }
        // Absolute paths are used so that joined child paths stay consistent whatever the working
        // directory.
        targetDir = targetfile.getAbsolutePath();
        File sourcefile = new File(sourceDir);

        // A missing source is treated as nothing to copy, not as an error.
        if (!sourcefile.exists()) {
            return;
        }

        sourceDir = sourcefile.getAbsolutePath();
        File[] file = sourcefile.listFiles();
        // listFiles returns null when the path is not a readable directory; that aborts the whole
        // copy.
        if (file == null){
            uplogger.info("e==========获取sourceDir："+sourceDir+"失败!",true);
            throw new Exception("获取sourceDir："+sourceDir+"失败!");
        }else {
            // Example: a directory holding two files and one subdirectory with three files adds 3,
            // then 3 more, for a total of 6.
            filecount = filecount + file.length;
        }

        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                // 复制文件
                File sourceFile = file[i];
                // Files whose lowercased name is in nocheckfiles are skipped entirely and never
                // counted in filecurrent.
                if (nocheckfiles.indexOf(sourceFile.getName().toLowerCase()) == -1) {
                    String filename = file[i].getName();
                    File targetFile = new File(targetDir + File.separatorChar
                            + filename);
                    File f = new File(targetDir + File.separatorChar);
                    if(!f.exists()){
                        f.mkdirs();
                    }
                    copyFile(sourceFile, targetFile,webSocket,targetPage);
                }
            }
            // 复制目录
            if (file[i].isDirectory()) {
                String filename = file[i].getName();
                String newSourceDir = sourceDir + File.separatorChar
                        + file[i].getName();
                String newTargetDir = targetDir + File.separatorChar
                        + file[i].getName();
                // If the target directory holds a shortcut named after this subdirectory, the copy
                // descends into the shortcut's real location instead of creating a new folder.
                newTargetDir = translateLink(targetfile, filename, newTargetDir);
                copyDirectory(newSourceDir, newTargetDir,webSocket,targetPage);
            }
        }

    }

    /**
     * 复制文件
     *
     * @param sourceFile
     * @param targetFile
     * @throws Exception
     */
    public void copyFile(File sourceFile, File targetFile,WebSocketUtil webSocket,String targetPage)
            throws Exception {
        FileInputStream input = null;
        BufferedInputStream inBuff = null;
        FileOutputStream output = null;
        BufferedOutputStream outBuff = null;
        FileChannel in = null;
        FileChannel out = null;
        // A missing source returns before filecurrent is touched, so it is neither counted nor
        // recorded as an error.
        if(!sourceFile.exists()){
            return;
        }
        this.filecurrent++;

        // Both paths pass through UpFileUtil.formatPath first so the install prefix can be
        // matched; with install path /opt/app and target /opt/app/lib/a.jar the log shows
        // /lib/a.jar.
        String path_tip = UpFileUtil.formatPath(targetFile.getPath());
        String installDir_tip = UpFileUtil.formatPath(upServerInfo.getInstallPath());
		if(path_tip.indexOf(installDir_tip)>=0){
			path_tip = path_tip.replace(installDir_tip, "");
		}
        uplogger.info("正在覆盖第" + this.filecurrent + "个文件：" + path_tip,true);

        try {
        	//处理目标路径中隐藏文件
        	if(targetFile.exists()) {
        		// Hidden targets get their attributes reset first so that the overwrite below can
        		// proceed.
        		if(targetFile.isHidden()) {
            		try {
        				String os = System.getProperty("os.name").toLowerCase();
            			// On Windows, attrib clears the system, hidden and read-only flags;
            			// elsewhere, permissions are opened with chmod.
            			if (os.startsWith("win")) {
            				String sets = "attrib -S -H -R \"" + targetFile.getAbsolutePath() + "\"";
            				Runtime.getRuntime().exec(sets).waitFor();
            			}else{
            				//linux
                            String cmdHidden = "chmod -R 777 '" + targetFile.getAbsolutePath().replace("'", "'\\''") + "'";
                            // Each single quote in the path is replaced by '\'' so the whole path
                            // stays one single-quoted shell argument even if it contains quotes.
                            String[] commands = { cmdHidden };
                            Process process = null;
                            DataOutputStream dataOutputStream = null;
                            try {
	                            // The commands go to the stdin of a shell and end with exit, so
	                            // waitFor can return.
	                            process = Runtime.getRuntime().exec("/bin/sh");
	                            dataOutputStream = new DataOutputStream(process.getOutputStream());
	                            for (String command : commands) {
	                                dataOutputStream.writeBytes(command + "\n");
	                            }
	                            dataOutputStream.writeBytes("exit\n");
	                            dataOutputStream.flush();
	                            process.waitFor();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (dataOutputStream != null) {
                                        dataOutputStream.close();
                                    }
                                    // The shell is destroyed in every case, including after
                                    // waitFor has already returned.
                                    process.destroy();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
            			}
        			} catch (IOException | InterruptedException e) {
        				e.printStackTrace();
        			}
            	}
            }
            // An existing target that is not writable is made writable before copying; the return
            // value of setWritable is not checked.
            if (targetFile.exists() && (!targetFile.canWrite())) {
                targetFile.setWritable(true);
            }
            try{
                // After a first failure, up to three retries follow, each three seconds apart, for
                // four attempts in all; the first success stops the loop.
                FileUtils.copyFile(sourceFile, targetFile);
            }catch(Exception e){
                //多次重试
                for(int i=0;i<3;i++){
                    try {
                        //等待3秒
						Thread.sleep(3000L);
                        uplogger.info("覆盖文件："+path_tip+"失败，重试第"+(i+1)+"次！",true);
                        FileUtils.copyFile(sourceFile, targetFile);
                        break;
                    } catch (Exception e2) {
                        // Only the third retry's exception is rethrown; earlier retry failures are
                        // just retried.
                        if(i==2){
                            uplogger.info("覆盖文件："+path_tip+"失败，已重试3次！错误信息："+e2,true);
                            throw e2;
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Undoes the increment made at the start so filecurrent counts only files that were
            // written.
            this.filecurrent--;
            errorfiles.put(sourceFile.getPath(), targetFile.getPath());
            uplogger.info("覆盖文件失败：" + sourceFile);
            // The error is rethrown after recording, so copyDirectory stops at the first file that
            // cannot be copied.
            throw e;
        } finally {
            try {
                if (null != inBuff) {
                	inBuff.close();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != outBuff) {
                	outBuff.close();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != output) {
					output.close();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (null != input) {
                	input.close();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public String translateLink(File targetfile, String filename,
                                String newTargetDir) {
        // 获取当前目录下的.lnk快捷方式文件列表
        File[] files = targetfile.listFiles(new DirFilter(".lnk"));
        // Checks every entry returned through the ".lnk" DirFilter for a name that matches the
        // directory being entered.
        for (int k = 0; k < files.length; k++) {
            String tname = files[k].getName();
            // Example: a shortcut file named lib.lnk yields lib, which matches a source
            // subdirectory named lib.
            tname = tname.replace(".lnk", "");
            if (tname.equals(filename)) {
                try {
                    FileLink fileLink = new FileLink(files[k]);
                    newTargetDir = fileLink.getRealFilename();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the unchanged joined path when no shortcut matches.
        return newTargetDir;
    }


    public boolean isChecktoolfile() {
        return checktoolfile;
    }

    public void setChecktoolfile(boolean checktoolfile) {
        this.checktoolfile = checktoolfile;
    }

    public int getFilecount() {
        return filecount;
    }

    /**
     * Lets a caller reset or preset the total before starting a new copy run.
     */
    public void setFilecount(int filecount) {
        this.filecount = filecount;
    }

    public int getFilecurrent() {
        return filecurrent;
    }

    /**
     * Resets or presets the progress index that copyFile increments.
     */
    public void setFilecurrent(int filecurrent) {
        this.filecurrent = filecurrent;
    }

    public HashMap<String,String> getErrorfiles() {
        return errorfiles;
    }

    /**
     * Replaces the failure map; later failures are then added to the map passed in.
     */
    public void setErrorfiles(HashMap<String,String> errorfiles) {
        this.errorfiles = errorfiles;
    }

    public String getLabelid() {
        return labelid;
    }

    public void setLabelid(String labelid) {
        this.labelid = labelid;
    }

	public WSMsgBody getWsMsgBody() {
		return wsMsgBody;
	}

	public void setWsMsgBody(WSMsgBody wsMsgBody) {
		this.wsMsgBody = wsMsgBody;
	}

	
}
