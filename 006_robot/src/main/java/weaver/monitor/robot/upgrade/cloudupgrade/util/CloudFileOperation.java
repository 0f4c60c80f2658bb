/*
 * Copies an unpacked upgrade tree onto an installation and records what it did, one instance per
 * server being upgraded. getFiles walks an update folder and collects backup-relative paths of
 * every file into a set held by the instance. copyDirectiory mirrors a source tree into a target
 * tree, calling translateLink for each subfolder and copyFile for each file. copyFile makes hidden
 * or read-only targets writable before copying, and on failure it records the pair in errorfiles
 * instead of throwing. The counters and the error map accumulate across calls, so callers read or
 * reset them through the accessors.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.util;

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

import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.util.DirFilter;
import weaver.monitor.robot.util.FileLink;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class CloudFileOperation {
	
    /**
     * File names, compared in lower case, that copyDirectiory skips; the list is static and
     * therefore shared by every instance.
     */
    private static List<String> nocheckfiles=new ArrayList<String>();
    
    
    /**
     * Backup paths gathered by getFiles; the set grows over successive calls and is returned
     * directly.
     */
    private Set<String>fileList=new HashSet<String>();
    
    /**
     * Raised by the number of entries in each directory that copyDirectiory lists, subfolders
     * included.
     */
    private int filecount=0;//总文件数

	private String label_temp="";
    
    /**
     * Raised before each copy attempt and lowered again when that attempt fails, so it ends up
     * counting successful copies.
     */
    private int filecurrent=0;//当前已拷贝的文件数
    
    private String labelid="";//升级流水id
    
    /**
     * Keyed by source file path, with the intended target path as value.
     */
    private HashMap<String,String> errorfiles=new HashMap<String,String>();//升级失败文件列表
    //日志记录
    private UpgradeLogger logger=new UpgradeLogger();

    private FileWriter writer=null;
    
    private String logfilename="";
    
    private ArrayList<String> classorliblist=new ArrayList<String>();//class  lib更新文件列表
    
    private String rule = "(?:cb|lb)_ubak.*?\\"+File.separatorChar;// 失败补丁包路径中包含
    private ServerInfo upServerInfo;
    
    /**
     * 是否判断tool包
     */
    private boolean checktoolfile=true;
    
    private SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd"); 
    private SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    
    private String upgradeFileLogExists=null;


    
	/**
	 * @param info
	 *            升级的服务器信息
	 */
	public CloudFileOperation(ServerInfo info){
	    	// The server info is stored as given and read in copyFile through getInstallPath, so
	    	// it must be non-null before any file is copied.
	    	this.upServerInfo=info;
	}
	/**
	 * 优先备份文件
	 * 
	 * @param updatepath
	 *            需要遍历的文件夹
	 * @param roopath
	 *            需要替换的目录
	 * @param patchpath
	 *            递归查找且备份的文件夹路径,相对于update下文件夹路径信息:例如/weaver/cb_ubak
	 */
	public Set<String> getFiles(String updatepath, String roopath,
			String patchpath) {
		File sourcefile = new File(updatepath);//当update目录
		if (sourcefile.exists()) {
			File[] file = sourcefile.listFiles();
			for (int i = 0; i < file.length; i++) {
				if (file[i].isFile()) {
					//记录需要备份的文件路径
					try {
						File sourceFile = file[i];
						 // The stored path is patchpath followed by the absolute path with its
						 // first roopath.length() characters cut off, which assumes every file
						 // lies under roopath. With roopath /opt/up, file /opt/up/a/b.class and
						 // patchpath /weaver/cb_ubak, the entry is /weaver/cb_ubak/a/b.class.
						 CloudUpgradeLogger.info("需要备份的文件路径:"+patchpath+sourceFile.getAbsolutePath()
								 .substring(roopath.length()));
						 fileList.add(patchpath+sourceFile.getAbsolutePath()
								 .substring(roopath.length()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (file[i].isDirectory()) {
					//递归子文件夹
					String newSourceDir = file[i].getAbsolutePath();
					// Recursion keeps roopath and patchpath unchanged, so nested files keep their
					// full relative path.
					getFiles(newSourceDir, roopath, patchpath);
				}
			}
		}
		// The instance's own set is returned, so calling getFiles again adds to earlier results.
		return fileList;
	}
    
    /***
     * 
     * 拷贝文件夹
     * @param sourceDir
     * @param targetDir
     */
    public void copyDirectiory(String sourceDir, String targetDir) throws Exception {
    	// A blank target aborts silently; the target is created with its parents before the source
    	// is even checked.
    	if(Util.isBlank(targetDir)) return;
    	//新建目标文件夹
    	File targetfile = new File(targetDir);
        if(!targetfile.exists()){
        	targetfile.mkdirs();
        }
        targetDir = targetfile.getAbsolutePath();
         //源文件新建
        File sourcefile = new File(sourceDir);
        // A missing source returns without error.
        if(!sourcefile.exists()) return;
        sourceDir = sourcefile.getAbsolutePath();
        
        //获取源文件夹当前下的文件或目录
        File[] file =sourcefile.listFiles();
        // A source that exists but cannot be listed throws.
        if (file == null) {
            throw new Exception("获取sourceDir：" + sourceDir + "失败!");
        }
        // The count includes subfolders and skipped names as well as copied files.
        filecount += file.length;
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                //源文件
                File sourceFile=file[i];
                
                if(nocheckfiles.indexOf(sourceFile.getName().toLowerCase())!=-1) continue;
                //复制文件
                String filename = file[i].getName();
                File targetFile=new File(targetDir + File.separatorChar 
                                + filename);
                File f = new File(targetDir + File.separatorChar);
                if (!f.exists()) f.mkdirs();
                copyFile(sourceFile,targetFile);
                 
            }
            if (file[i].isDirectory()) {
                //准备复制的源文件夹
                String newSourceDir = sourceDir + File.separatorChar 
                                + file[i].getName();
                String newTargetDir = targetDir + File.separatorChar 
                                + file[i].getName();
                
                //是否为链接文件(.lnk)
                String filename = file[i].getName();
                // If the target folder holds a .lnk entry named after this subfolder, the
                // recursion copies into the folder that link points to instead of a plain child
                // folder.
                newTargetDir = translateLink(targetfile, filename, newTargetDir);
                
                //递归
                copyDirectiory(newSourceDir, newTargetDir);                
            }
        }
    }
    
    /**
     * 拷贝文件
     * 
     * @param sourceFile
     * @param targetFile
     * @throws Exception
     */
    public void copyFile(File sourceFile, File targetFile)
			throws Exception {
		FileInputStream input = null;
		BufferedInputStream inBuff = null;
		FileOutputStream output = null;
		BufferedOutputStream outBuff = null;
		FileChannel in = null;
		FileChannel out = null;
		// 判断文件是否存在，不存在直接返回
		if (!sourceFile.exists())
			return;
		filecurrent++;
		String path_tip = UpFileUtil.formatPath(targetFile.getPath());
		String installDir_tip = UpFileUtil.formatPath(upServerInfo
				.getInstallPath());
		if (path_tip.indexOf(installDir_tip) >= 0) {
			path_tip = path_tip.replace(installDir_tip, "");
		}

		try {
			sourceFile.getPath();

			// 目标文件为隐藏文件时先修改其权限
			if (targetFile.exists() && targetFile.isHidden()) {
				try {
					// Hidden targets get their attributes cleared first. On Windows, attrib
					// removes the system, hidden and read-only flags; elsewhere chmod -R 777 is
					// written to a /bin/sh process.
					String os = System.getProperty("os.name").toLowerCase();
					if (os.startsWith("win")) {
						// 执行修改读写权限
						String sets = "attrib -S -H -R \""
								+ targetFile.getAbsolutePath() + "\"";
						Runtime.getRuntime().exec(sets).waitFor();
					} else {
						// The path is wrapped in single quotes and each embedded quote becomes
						// '\'' , so a name like it's reaches the shell as 'it'\''s'.
						String[] commands = { "chmod -R 777 '"
										+ targetFile.getAbsolutePath().replace("'", "'\\''") + "'" };
						Process process = null;
						DataOutputStream dataOutputStream = null;
						try {
							process = Runtime.getRuntime().exec("/bin/sh");
							dataOutputStream = new DataOutputStream(
									process.getOutputStream());
							for (String command : commands) {
								dataOutputStream.writeBytes(command + "\n");
							}
							// exit ends the shell so that waitFor below can return.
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
			// A target that exists but is not writable is made writable before being overwritten.
			if (targetFile.exists()&&!targetFile.canWrite()) {
				targetFile.setWritable(true);
			}
			// Any exception from this point or above is caught. The pair is stored in errorfiles,
			// the failure is logged, and copyDirectiory carries on with the next entry.
			FileUtils.copyFile(sourceFile, targetFile);
		} catch (Exception e) {
			filecurrent--;
			
			errorfiles.put(sourceFile.getPath(), targetFile.getPath());
			logger.info("覆盖文件失败：" + sourceFile);
			e.printStackTrace();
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
			 }catch(Exception e) {
		        e.printStackTrace();
		    }
			 try {
		            if (null != output) {
		                output.close();
		            }
		        } catch(Exception e) {
		        e.printStackTrace();
		    }
			 try {
				 	if (null != input) {
		                    input.close();
		            } 
		    } catch(Exception e) {
		        e.printStackTrace();
		    }

		}

	}
    
    /**
     * 链接地址转换文件,如果是‘.lnk’结尾文件夹，实际是链接文件
     * @param targetfile
     * @param filename
     * @param newTargetDir
     * @return
     */
    public String translateLink(File targetfile, String filename, String newTargetDir){
        // Candidates are the entries of the target folder that DirFilter accepts for ".lnk".
        File [] files = targetfile.listFiles(new DirFilter(".lnk"));
        for(int k=0; k<files.length; k++){
            String tname = files[k].getName();
            // Every ".lnk" in the name is removed, so lib.lnk compares equal to a subfolder named
            // lib.
            tname = tname.replace(".lnk", "");
            if(tname.equals(filename)){
                
                try{
                    // FileLink resolves the real path. If that throws, the search continues and
                    // can fall back to the unchanged newTargetDir.
                    FileLink fileLink = new FileLink(files[k]);
                    newTargetDir = fileLink.getRealFilename();
                    return newTargetDir;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return newTargetDir;
    }

	/**
	 * 获取更新的是否更新工具包
	 * 
	 * @return
	 */
	public boolean isChecktoolfile() {
		return checktoolfile;
	}

	/**
	 * 设置是否更新工具包
	 */
	public void setChecktoolfile(boolean checktoolfile) {
		this.checktoolfile = checktoolfile;
	}

	/**
	 * 获取更新文件总数
	 * 
	 * @return
	 */
	public int getFilecount() {
		return filecount;
	}
	/**
	 * 设置更新文件总数
	 */
	public void setFilecount(int filecount) {
		this.filecount = filecount;
	}

	/**
	 * 获取更新文件当前升级数
	 * 
	 * @return
	 */
	public int getFilecurrent() {
		return filecurrent;
	}
	/**
	 * 设置更新文件当前升级数
	 */
	public void setFilecurrent(int filecurrent) {
		this.filecurrent = filecurrent;
	}
	
	/**
	 * 获取补丁升级错误文件列表
	 * 
	 * @return
	 */
	public HashMap<String, String> getErrorfiles() {
		// Returns the live map, so callers see later entries and can change it.
		return errorfiles;
	}
	
	/**
	 * 设置升级错误文件Map
	 * 
	 */
	public void setErrorfiles(HashMap<String, String> errorfiles) {
		this.errorfiles = errorfiles;
	}

	/**
	 * 获取补丁升级流水id
	 * 
	 * @return
	 */
	public String getLabelid() {
		return labelid;
	}

	/**
	 * 设置补丁升级流水id
	 */
	public void setLabelid(String labelid) {
		this.labelid = labelid;
	}
    
}
