/*
 * Copies an upgrade package's directory tree over an installed server's files, and separately
 * collects the backup paths of the files such a package would replace. getFiles walks a source
 * tree and maps each file to a path under patchpath, storing it in a static set. copyDirectory
 * recurses through the tree, follows matching .lnk shortcuts found in the target for
 * subdirectories, and hands each file to copyFile. copyFile clears hidden or read-only flags on
 * the target, copies with up to three timed retries, and logs progress as a running count. The
 * per-instance counters and the errorfiles map keep growing across calls unless reset through
 * their setters.
 */
package weaver.monitor.upgrade.microup;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.DirFilter;
import weaver.monitor.robot.util.FileLink;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.util.Util;

public class FileOperation
{
  /**
   * Lowercased file names that copyDirectory skips; the source file's name is lowercased before
   * the lookup.
   */
  private static List<String> nocheckfiles = new ArrayList();
  /**
   * Shared by every instance and every getFiles call, and nothing in this class removes entries,
   * so repeated scans return the union of all paths seen so far.
   */
  private static Set<String> fileList = new HashSet();
  private static UpgradeLogger uplogger = new UpgradeLogger();
  private static Logger logger = LogManager.getLogger(FileOperation.class);
	/**
	 * Counts every entry listed by copyDirectory, files and subdirectories alike, including
	 * skipped names; filecurrent counts only finished copies, so the two differ even after a fully
	 * successful run.
	 */
	private int filecount = 0;
	private String label_temp = "";
    private int filecurrent = 0;
    private String labelid = "";
    /**
     * Source path mapped to target path for each file whose copy failed after all retries.
     */
    private HashMap<String, String> errorfiles = new HashMap();
    private UpServerInfo upServerInfo;
    private boolean checktoolfile = true;
    private SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    private String upgradeFileLogExists = null;
    private WSMsgBody wsMsgBody;
    private UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

    /**
     * Takes the first server record for the ID, whose install path is later trimmed from logged
     * paths; an ID with no records makes get(0) throw.
     */
    public FileOperation(String serverId) throws Exception
    {
        this.upServerInfo = this.upServerInfoManager.getServerInfosByID(serverId).get(0);
    }

    /**
     * Recurses depth-first through updatepath, adding one entry per regular file and returning the
     * shared static set; a missing updatepath just returns the set unchanged.
     */
    public Set<String> getFiles(String updatepath, String roopath, String patchpath)
    {
        File sourcefile = new File(updatepath);

        if (sourcefile.exists())
        {
            File[] file = sourcefile.listFiles();

            for (int i = 0; i < file.length; ++i) {
                if (file[i].isFile()) {
                    try {
                        File sourceFile = file[i];

                        uplogger.info("---需要备份的文件路径为：" + patchpath + sourceFile.getAbsolutePath().substring(roopath.length()));

                        // The relative part is cut by length, not by matching, so roopath must be
                        // the exact leading part of the absolute path: roopath /opt/pkg (8 chars)
                        // and file /opt/pkg/web/a.jsp give /web/a.jsp, stored as patchpath
                        // followed by /web/a.jsp.
                        fileList.add(patchpath + sourceFile.getAbsolutePath().substring(roopath.length()));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        logger.error("", e);
                    }

                }

                if (file[i].isDirectory())
                {
                    String newSourceDir = file[i].getAbsolutePath();
                    getFiles(newSourceDir, roopath, patchpath);
                }
            }

        }

        return fileList;
    }

    /**
     * Mirrors sourceDir into targetDir, creating target folders as needed, and stops at the first
     * file that copyFile fails on, because that exception is rethrown up through every recursion
     * level.
     */
    public void copyDirectory(String sourceDir, String targetDir, WebSocketUtil webSocket, String targetPage)
            throws Exception
    {
        if (Util.isBlank(targetDir)) {
            throw new Exception("目标目录不能为空!");
        }
        File targetfile = new File(targetDir);
        if (!targetfile.exists()) {
            targetfile.mkdirs();
        }

        // Made absolute so the child paths built below are absolute too.
        targetDir = targetfile.getAbsolutePath();

        File sourcefile = new File(sourceDir);
        // A missing source counts as nothing to copy, not as an error.
        if (!sourcefile.exists()) {
            return;
        }
        sourceDir = sourcefile.getAbsolutePath();
        File[] file;
        if ((file = sourcefile.listFiles()) == null) {
            uplogger.info("e==========获取sourceDir：" + sourceDir + "失败!", true);
            throw new Exception("获取sourceDir：" + sourceDir + "失败!");
        } else {
            // Adds every entry at this level before recursing: a folder with 3 files and 1
            // subfolder holding 2 files raises filecount by 4, then by 2, for 6.
            this.filecount += file.length;
        }
        for (int i = 0; i < file.length; ++i) {

            if (file[i].isFile()) {
                File sourceFile = file[i];
                if (nocheckfiles.indexOf(sourceFile.getName().toLowerCase()) != -1)
                    continue;

                String filename = file[i].getName();

                File targetFile = new File(targetDir + File.separatorChar + filename);
                File f = new File(targetDir + File.separatorChar);
                if (!f.exists()) {
                    f.mkdirs();
                }

                copyFile(sourceFile, targetFile, webSocket, targetPage);
            }

            if (file[i].isDirectory())
            {
                String filename = file[i].getName();
                String newSourceDir = sourceDir + File.separatorChar + file[i].getName();
                String newTargetDir = targetDir + File.separatorChar + file[i].getName();

                // If the target folder holds a shortcut named after this subdirectory, the copy
                // continues into the shortcut's real location instead.
                newTargetDir = translateLink(targetfile, filename, newTargetDir);

                copyDirectory(newSourceDir, newTargetDir, webSocket, targetPage);
            }
        }
    }

    /**
     * Overwrites one target file, counting it in filecurrent only if the copy succeeds and
     * recording it in errorfiles if it fails before rethrowing.
     */
    public void copyFile(File sourceFile, File targetFile, WebSocketUtil webSocket, String targetPage) throws Exception
    {
        FileInputStream input = null;
        BufferedInputStream inBuff = null;
        FileOutputStream output = null;
        BufferedOutputStream outBuff = null;
        FileChannel in = null;
        FileChannel out = null;

        // Missing sources return before filecurrent changes, so they are neither counted nor
        // recorded as errors.
        if (!sourceFile.exists()) {
            return;
        }
        this.filecurrent += 1;
        String path_tip = UpFileUtil.formatPath(targetFile.getPath());
        String installDir_tip = UpFileUtil.formatPath(this.upServerInfo.getInstallPath());
        // Removes the install path wherever it occurs so the progress message shows a path
        // relative to the installation.
        if (path_tip.indexOf(installDir_tip) >= 0) {
            path_tip = path_tip.replace(installDir_tip, "");
        }
        uplogger.info("正在覆盖第" + this.filecurrent + "个文件：" + path_tip, true);
        try
        {
            // clear hidden / read-only attributes of the existing target before overwriting it
            if ((targetFile.exists()) && (targetFile.isHidden()))
            {
                try
                {
                    String os = System.getProperty("os.name").toLowerCase();
                    if (Util.isWin()) {
                        // attrib clears the system, hidden and read-only flags, and waitFor keeps
                        // the copy from starting before they are cleared.
                        String sets = "attrib -S -H -R \"" + targetFile.getAbsolutePath() + "\"";
                        Runtime.getRuntime().exec(sets).waitFor();
                    } else {
                        // Each single quote in the path becomes '\'' so the whole path stays one
                        // quoted shell word; the command is fed to a /bin/sh process followed by
                        // exit so the shell ends and waitFor returns.
                        String command = "chmod -R 777 '" + targetFile.getAbsolutePath().replace("'", "'\\''") + "'";
                        String[] commands = { command };

                        Process process = null;
                        DataOutputStream dataOutputStream = null;
                        try {
                            process = Runtime.getRuntime().exec("/bin/sh");
                            dataOutputStream = new DataOutputStream(process.getOutputStream());
                            int length = commands.length;

                            for (int i = 0; i < length; ++i) {
                                dataOutputStream.writeBytes(commands[i] + "\n");
                            }
                            dataOutputStream.writeBytes("exit\n");
                            dataOutputStream.flush();
                            process.waitFor();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            logger.error("", e);
                        } finally {
                            try {
                                if (dataOutputStream != null) {
                                    dataOutputStream.close();
                                }
                                process.destroy();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                logger.error("", e);
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    logger.error("", e);
                }

            }

            if ((targetFile.exists()) && (!targetFile.canWrite())) {
                targetFile.setWritable(true);
            }

            try
            {
                FileUtils.copyFile(sourceFile, targetFile);
            } catch (Exception e) {
                // Up to three more attempts, each after a 3-second pause: a success returns at
                // once, and the third failure rethrows to the outer handler, so a file that never
                // copies costs four attempts and about 9 seconds.
                int retryCount = 0;
                while (retryCount < 3) {
                    try {
                        Thread.sleep(3000L);
                        uplogger.info("覆盖文件：" + path_tip + "失败，重试第" + (retryCount + 1) + "次！", true);
                        FileUtils.copyFile(sourceFile, targetFile);
                        return;
                    } catch (Exception e1) {
                        retryCount++;
                        if (retryCount >= 3) {
                            uplogger.info("覆盖文件：" + path_tip + "失败，已重试3次！错误信息：" + e1, true);
                            throw e1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            // Undoes the increment above so filecurrent counts only written files; the failure is
            // then recorded and rethrown, ending the enclosing copyDirectory run.
            this.filecurrent -= 1;
            this.errorfiles.put(sourceFile.getPath(), targetFile.getPath());
            uplogger.info("覆盖文件失败：" + sourceFile);
            throw e;
        } finally {
            try {
                if (null != inBuff)
                    inBuff.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("", e);
            }
            try {
                if (null != outBuff)
                    outBuff.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("", e);
            }
            try {
                if (null != output)
                    output.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("", e);
            }
            try {
                if (null != input)
                    input.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.error("", e);
            }
        }
    }

    public boolean isChecktoolfile() {
        return this.checktoolfile;
    }

    public void setChecktoolfile(boolean checktoolfile) {
        this.checktoolfile = checktoolfile;
    }

	/**
	 * Scans the target folder for entries accepted by the .lnk filter and, when one matches
	 * filename, returns the real path from its FileLink; otherwise newTargetDir is returned
	 * unchanged.
	 */
	public String translateLink(File targetfile, String filename, String newTargetDir){
		File[] files = targetfile.listFiles(new DirFilter(".lnk"));
		for (int k = 0; k < files.length; k++) {
			String tname = files[k].getName();
			// replace removes every occurrence of .lnk in the name, not only the ending.
			tname = tname.replace(".lnk", "");
			if(tname.equals(filename)){
				try {
					FileLink fileLink = new FileLink(files[k]);
					newTargetDir = fileLink.getRealFilename();
					return newTargetDir;
				} catch (Exception e) {
					e.printStackTrace();
                    logger.error("", e);
				}
			}
		}
		return newTargetDir;
	}

	public int getFilecount()
	{
		return this.filecount;
	}

	public void setFilecount(int filecount) {
		this.filecount = filecount;
	}

	public int getFilecurrent() {
		return this.filecurrent;
	}

	public void setFilecurrent(int filecurrent) {
		this.filecurrent = filecurrent;
	}

	public HashMap<String, String> getErrorfiles() {
		return this.errorfiles;
	}

	public void setErrorfiles(HashMap<String, String> errorfiles) {
		this.errorfiles = errorfiles;
	}

	public String getLabelid() {
		return this.labelid;
	}

	public void setLabelid(String labelid) {
		this.labelid = labelid;
	}

    public WSMsgBody getWsMsgBody() {
        return this.wsMsgBody;
    }

    public void setWsMsgBody(WSMsgBody wsMsgBody) {
        this.wsMsgBody = wsMsgBody;
    }
}
