/*
 * Gathers and copies the files of an unpacked upgrade package. getFiles walks a directory tree and
 * rebases each file path from the unpack root onto a patch path. copyDirectiory mirrors a source
 * tree into a target tree, redirecting subdirectories through translateLink and handing each file
 * to copyFile. copyFile makes a hidden or read-only target writable before copying it. The
 * counters and the error map are instance state that grows across calls and is read back through
 * the getters.
 */
package weaver.monitor.cloudupgrade.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.DirFilter;
import weaver.monitor.robot.util.FileLink;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

/**
 * 此工具类用来收集和复制升级包解压后的文件
 */
public class CloudFileOperation {
    /**
     * Entries match only when written in lower case, because copyDirectiory compares them against
     * the lowercased file name. The list is static, so it is shared by every instance.
     */
    private static List<String> nocheckfiles = new ArrayList<String>();
    /**
     * Held per instance and never cleared in this class, so paths from every getFiles call on
     * this instance accumulate in the returned set.
     */
    private Set<String> fileList = new HashSet<String>();
    /**
     * copyDirectiory adds the number of entries in each directory it lists, files and
     * subdirectories alike. Example: a directory holding 3 files and 1 subdirectory that holds 2
     * files adds 4 and then 2, for a total of 6.
     */
    private int filecount = 0;
    private String label_temp="";
    /**
     * copyFile raises this once for each source that exists and lowers it again when the copy
     * throws, so it counts successful copies. Skipped names are never counted.
     */
    private int filecurrent = 0;
    private String labelid = "";
    /**
     * Maps each failed source path to its target path; a source that fails twice keeps only the
     * latest target.
     */
    private HashMap<String, String> errorfiles = new HashMap<String, String>();
    private FileWriter writer = null;
    private String logfilename = "";
    private ArrayList<String> classorliblist = new ArrayList<String>();
    private String rule = "(?:cb|lb)_ubak.*?\\" + File.separatorChar;
    private boolean checktoolfile = true;
    private SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd"); //设置日期格式
    private SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    private String upgradeFileLogExists = null;
    private ServerInfo upServerInfo;
    private WebSocketBody body = new WebSocketBody();
    private String taskId;
    private String serverId;
    private String serverName;
    /**
     * Loads the first server info registered under serverId for the upgrade action. get(0) throws
     * on an empty list, so the id must already be registered before this object is built.
     */
    public CloudFileOperation(String serverId,String serverName){
        upServerInfo = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
        this.serverName = serverName;
        this.serverId = serverId;
    }
    /**
     * 用户返回升级包解压后的文件内容，这里会展开所有的目录，获取到所有的文件名
     *
     * @param updatepath 升级包解压后的路径
     * @param roopath    解压的根路径用来获取到各文件的相对路径相对解压的路径的相对路径
     * @param patchpath  补丁包的路径用来处理创建同名path文件夹
     * @return fileList patchpath+升级包内部的相对路径
     */

    public Set<String> getFiles(String updatepath, String roopath, String patchpath) {
        //原始路径
        CloudUpgradeLogger.info("----升级包解压后的路径updatepath："+updatepath+"////服务路径："+patchpath);
        // Example: roopath /tmp/up, file /tmp/up/classes/A.class and patchpath /opt/app give
        // /opt/app/classes/A.class, because the first roopath.length() characters of the absolute
        // path are cut off. roopath must therefore be an absolute prefix of updatepath. A missing
        // updatepath returns the set unchanged.
        File sourcefile = new File(updatepath);
        if (sourcefile.exists()) {
            File[] file = sourcefile.listFiles(); //获取目录下的所有文件列表
            for (int i = 0; i < file.length; i++) {
                //第一个表现特征是isFile，这里表现为是文件
                if (file[i].isFile()) {
                    try {
                        File sourceFile = file[i];
                        CloudUpgradeLogger.info("---需要备份的文件路径为："+patchpath+sourceFile.getAbsolutePath().substring(roopath.length()));
                        fileList.add(patchpath+sourceFile.getAbsolutePath().substring(roopath.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //第二个特征就是目录
                if (file[i].isDirectory()) {
                    //有了这个目录就需要去处理这些目录下对应的文件或者子目录，于是在这里进行递归操作就行了
                    String newSourceDir = file[i].getAbsolutePath();
                    // The recursive call adds into the same shared fileList, so its return value
                    // is not needed here.
                    getFiles(newSourceDir, roopath, patchpath);
                }
            }
        }

        return fileList;
    }

    /**
     * Copies the contents of sourceDir into targetDir and returns at once when targetDir is blank.
     * A listing failure throws and ends the whole recursive copy. A failure on a single file is
     * recorded by copyFile, and the walk goes on.
     */
    public void copyDirectiory(String sourceDir, String targetDir) throws Exception {
        //这里进行复制，源文件可能是文件，也可能是目录，因此需要分别处理
        //如果目标目录为空，那么就不要进行处理了，不然要报错的

        if (Util.isBlank(targetDir)) {
            return;
        }
        //目标路径，也是要进行处理的
        File targetfile = new File(targetDir);
        if (!targetfile.exists()) {
            targetfile.mkdirs();
        }
        // Both roots are made absolute, so the child paths built below by appending a separator
        // and a name are absolute too.
        targetDir = targetfile.getAbsolutePath();
        //原始路径
        File sourcefile = new File(sourceDir);
        if (!sourcefile.exists()) {
            return;
        }
        // A missing source returns before this point, after targetDir has already been created.
        sourceDir = sourcefile.getAbsolutePath();
        File[] file = sourcefile.listFiles(); //获取目录下的所有文件列表
        if (file == null) {
            CloudUpgradeLogger.info("获取sourceDir：" + sourceDir + "失败!");
            throw new Exception("获取sourceDir：" + sourceDir + "失败!");
        }
        filecount += file.length;
        for (int i = 0; i < file.length; i++) {
            //第一个表现特征是isFile，这里表现为是文件
            if (file[i].isFile()) {
                File sourceFile = file[i];
                if (nocheckfiles.indexOf(sourceFile.getName().toLowerCase()) == -1) {
                    String filename = file[i].getName(); //获取文件名即可
                    File targetFile = new File(targetDir + File.separatorChar + filename);
                    File f = new File(targetDir + File.separatorChar);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    copyFile(sourceFile, targetFile);
                }
            }
            //第二个特征就是目录
            if (file[i].isDirectory()) {
                String filename = file[i].getName();
                String newSourceDir = sourceDir + File.separatorChar + file[i].getName();
                String newTargetDir = targetDir + File.separatorChar + file[i].getName();
                //判断上面的newTargetDir 是否是软连接
                newTargetDir = translateLink(targetfile, filename, newTargetDir);
                copyDirectiory(newSourceDir, newTargetDir);
            }
        }
    }


    // 复制文件
    public void copyFile(File sourceFile, File targetFile) throws Exception {
        FileInputStream input = null;
        BufferedInputStream inBuff = null;
        FileOutputStream output = null;
        BufferedOutputStream outBuff = null;
        FileChannel in = null;
        FileChannel out = null;
        //源文件不存在，直接返回即可
        if (!sourceFile.exists()) {
            return;
        }
        // Counted before the copy is attempted and taken back in the catch below, so a failed copy
        // leaves the count unchanged.
        filecurrent++;
        String path_tip = UpFileUtil.formatPath(targetFile.getPath());
        String installDir_tip = UpFileUtil.formatPath(upServerInfo.getInstallPath());
        //本文件是兼容liunx和win环境，所以两个安装路径要处理成没有特殊符号的路径
        if (path_tip.indexOf(installDir_tip) >= 0) {
            path_tip = path_tip.replace(installDir_tip, "");
        }
        try {
            sourceFile.getPath();
            // A hidden target has its attributes cleared first. On Windows, attrib removes the
            // system, hidden and read-only flags. Elsewhere, a shell runs chmod -R 755 on the
            // target.
            if (targetFile.exists() && targetFile.isHidden()) {
                try {
                    String os = System.getProperty("os.name").toLowerCase();
                    if (os.startsWith("win")) {
                        String sets = "attrib -S -H -R \"" + targetFile.getAbsolutePath() + "\"";
                        Runtime.getRuntime().exec(sets).waitFor();
                    } else {
                        // Each single quote in the path is written as '\'' so the path stays one
                        // quoted shell word; for example, it's becomes 'it'\''s'.
                        String[] commands = {"chmod -R 755 '" + targetFile.getAbsolutePath().replace("'", "'\\''") + "'"};
                        Process process = null;
                        DataOutputStream dataOutputStream = null;
                        try {
                            // The command goes to /bin/sh on its standard input and ends with
                            // exit, so the shell terminates and waitFor returns.
                            process = Runtime.getRuntime().exec("/bin/sh");
                            dataOutputStream = new DataOutputStream(process.getOutputStream());
                            for (int i = 0, length = commands.length; i < length; i++) {
                                dataOutputStream.writeBytes(commands[i] + "\n");
                            }
                            ;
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
            // An existing target that cannot be written is made writable before it is overwritten.
            if (targetFile.exists() && !targetFile.canWrite()) {
                targetFile.setWritable(true);
            }
            FileUtils.copyFile(sourceFile, targetFile);
            return;
        } catch (Exception e) {
            // On failure the counter is rolled back and the pair is recorded. The exception is not
            // rethrown, so copyDirectiory carries on with the next entry.
            filecurrent--;
            errorfiles.put(sourceFile.getPath(), targetFile.getPath());
            CloudUpgradeLogger.info("覆盖文件失败：" + sourceFile);
            e.printStackTrace();
        } finally {
            try {
                if (null != inBuff)
                    inBuff.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (null != outBuff)
                    outBuff.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (null != output)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (null != input)
                    input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //根目录下的部分文件夹会转为linux的软链接
    //为了防止错误的方式，会在这个文件夹下开个以.lnk为结尾的文件，里面记载了软链接实际要拷贝的路径
    //这里之所以处理【传递进来的文件夹是filename】，也就是只处理当前层的文件夹，是因为这些软链接文件夹都是比较固定的，
    //处理对应位置也好存储，就不需要递归的方式了
    public String translateLink(File targetfile, String filename, String newTargetDir) {
        // Each entry that DirFilter accepts for .lnk has .lnk stripped from its name and is
        // compared with filename. On a match, the real path read by FileLink is returned. Example:
        // a target directory holding lib.lnk with filename lib returns the path stored in lib.lnk.
        // If there is no match, or reading the link throws, newTargetDir comes back unchanged.
        File[] files = targetfile.listFiles(new DirFilter(".lnk"));
        for (int k = 0; k < files.length; k++) {
            String tname = files[k].getName();
            tname = tname.replace(".lnk", "");
            if (tname.equals(filename)) {
                try {
                    FileLink fileLink = new FileLink(files[k]);
                    newTargetDir = fileLink.getRealFilename();
                    return newTargetDir;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return newTargetDir;
    }

    public boolean isChecktoolfile() {
        return checktoolfile;
    }


    public void setChecktoolfile(boolean checktoolfile) {
        this.checktoolfile = checktoolfile;
    }


    /**
     * Counts directory entries listed, not files copied; compare it with getFilecurrent, which
     * counts successful copies.
     */
    public int getFilecount() {
        return filecount;
    }


    public void setFilecount(int filecount) {
        this.filecount = filecount;
    }


    public int getFilecurrent() {
        return filecurrent;
    }


    public void setFilecurrent(int filecurrent) {
        this.filecurrent = filecurrent;
    }


    /**
     * Returns the live map rather than a copy, so the caller sees failures recorded later.
     */
    public HashMap<String, String> getErrorfiles() {
        return errorfiles;
    }


    public void setErrorfiles(HashMap<String, String> errorfiles) {
        this.errorfiles = errorfiles;
    }


    public String getLabelid() {
        return labelid;
    }


    public void setLabelid(String labelid) {
        this.labelid = labelid;
    }

}
