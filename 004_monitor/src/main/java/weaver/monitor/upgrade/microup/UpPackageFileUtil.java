/*
 * Handles the upgrade patch packages on disk and in the package repository. Uploaded or locally
 * dropped .wes (or, when the switch allows, .zip) packages are paired with their other form, moved
 * into the history directory and recorded as NORMAL rows. The history listing reconciles those
 * rows with the files on disk, marks missing or surplus packages, deletes stray files and pages
 * the result. checkCode then matches a two-part "##" check code against the package's size and MD5
 * and against the current customer id. The history directory and the rows keyed by pgCode are the
 * state every method shares, so packages must be recorded before they can be listed or checked.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.Util;

public class UpPackageFileUtil
{

    /**
     * Turns the hex digest from MD5Coder.fileMD5 into the pgCode that keys package rows and result
     * maps.
     */
    MD5Coder md5Coder = new MD5Coder();
    EncryUtil encryUtil = new EncryUtil();
    GCONSTUClient gconstuClient = GCONSTUClient.getInstance();
    private static Logger logger = LogManager.getLogger(UpPackageFileUtil.class);
    public UpgradeLogger uplogger = new UpgradeLogger();

    public UpPackageFileUtil()
    {
    }

    /**
     * Ignores the request and only returns a success object carrying the page's top bar hint text.
     */
    public JSONObject getUploadPackage(HttpServletRequest request)
    {
        JSONObject resJson = UpHelper.successed("上传补丁包数据获取成功");
        resJson.put("topbarTips", "通过上传示例厂商提供的升级补丁包进行升级，补丁包可通过右下角”导出版本“下载后到总部平台进行申请。");
        return resJson;
    }

    /**
     * 整理上传的升级包：判断文件格式，计算校验码，保存文件到制定文件夹，保存数据到数据库
     */
    public JSONObject uploadPackageHandler(String fileName)
    {
        TaskManager taskManager = TaskManager.getInstance();
        // get(0) runs before the try block, so an empty task id list makes this method throw
        // instead of returning a failure object.
        String taskId = TaskManager.getAllTaskId().get(0); // 获取要执行的升级任务id
        taskManager.getUpTaskByTaskId(taskId);
        String pgFullPath = "";
        String decryptPgFullPath = "";//解析平台导出版本生成的补丁包路径
        try
        {
            // Only the value "1" turns on zip uploads; a missing setting falls back to "0", which
            // leaves only .wes accepted.
            boolean allowZipPackageUpgrade = UpSettingEnum.ALLOW_ZIPPACKAGEUPGRADE.getPropVal("0").equals("1"); //允许系统导出的zip根据补丁包进行升级的开关
            String sourceFileFullPath = GCONSTUClient.uploadPackage_master + fileName;
            // Canonical containment rejects names such as "../x.wes" that resolve outside the
            // upload directory, and a file that is not there fails too, before any conversion work
            // starts.
            if (!isInsideDirectory(GCONSTUClient.uploadPackage_master, new File(sourceFileFullPath)) || !new File(sourceFileFullPath).exists())
            {
                return UpHelper.failed("上传补丁包失败!");
            }
            //原系统导出wes补丁包     zip手动加密wes补丁包
            if (!fileName.endsWith(".wes") && (!allowZipPackageUpgrade || !fileName.endsWith("zip")))
            {
                return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!");
            }

            pgFullPath = sourceFileFullPath;//还原后的补丁包路径（即执行升级的补丁包）
            // This test needs the dot, so a name that ends in "zip" without ".zip" passes the
            // format check but skips both branches. decryptPgFullPath then stays empty and the
            // existence check further down fails the upload.
            if (allowZipPackageUpgrade && sourceFileFullPath.endsWith(".zip")) //新流程,上传zip文件自动加密成wes文件
            {
                decryptPgFullPath = sourceFileFullPath;//解析后的补丁包路径
                // Every ".zip" in the path is replaced, so "/up/a.zip" becomes "/up/a.wes", the
                // encrypted copy written next to the upload.
                pgFullPath = sourceFileFullPath.replace(".zip", ".wes");
                try
                {
                    // An older .wes with the same name is removed first so that encryptPackage
                    // writes a fresh file rather than keeping a stale one.
                    if (new File(pgFullPath).exists())
                    {//如果存在重复的wes文件，讲其删除
                        UpFileUtil.deleteFileWithForce(pgFullPath, false);
                    }
                    //让原来的zip补丁包重新加密成wes
                    boolean encryResult = EncryUtil.encryptPackage(sourceFileFullPath, pgFullPath);
                    if (!encryResult)
                    {
                        return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    logger.error("", e);
                    return UpHelper.failed("补丁包【" + fileName + "】格式不正确，请上传wes补丁包!" + e.getMessage());
                }
            }
            //上传wes补丁包时解密出对应的zip补丁包
            if (sourceFileFullPath.endsWith(".wes"))
            {
                pgFullPath = sourceFileFullPath;
                decryptPgFullPath = sourceFileFullPath.replace(".wes", ".zip");
                try
                {
                    if (new File(decryptPgFullPath).exists())
                    {//如果存在重复的zip文件，讲其删除
                        UpFileUtil.deleteFileWithForce(decryptPgFullPath, false);
                    }
                    //解析原wes补丁包
                    boolean decryResult = EncryUtil.decryptPackage(sourceFileFullPath, decryptPgFullPath);
                    if (decryResult == false)
                    {
                        return UpHelper.failed("补丁包【" + fileName + "】可能已经损坏，解析失败，请重新上传wes补丁包!");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    logger.error("", e);
                    return UpHelper.failed("补丁包【" + fileName + "】可能已经损坏，解析失败，请重新上传wes补丁包!" + e.getMessage());
                }
            }
            //解析成功后，计算补丁包code码
            String pgCode = md5Coder.getMD5ofStr(MD5Coder.fileMD5(new File(pgFullPath)));
            JSONObject obj = UpHelper.successed("文件上传成功!");
            // Both halves of the pair must exist before anything is moved; a conversion that
            // reported success but wrote nothing stops here.
            if (!new File(pgFullPath).exists() || !new File(decryptPgFullPath).exists())
            {
                return UpHelper.failed("补丁包【" + fileName + "】解析失败，请重新上传wes补丁包!");
            }
            try
            {
                UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
                File sourceFile = new File(pgFullPath);
                File historyFile = new File(GCONSTUClient.historyPackage_master, sourceFile.getName());//历史包移动到History目录下
                File decryptSourceFile = new File(decryptPgFullPath);
                File decryptHistoryFile = new File(GCONSTUClient.historyPackage_master, decryptSourceFile.getName());
                // The package counts as already stored only if both history files exist, the
                // history .wes and .zip have equal lengths, and the history .wes hashes to the
                // same pgCode. In that case the new upload files are just deleted and no row is
                // written.
                if (historyFile.exists() && decryptHistoryFile.exists() && historyFile.length() == decryptHistoryFile.length() && pgCode.equals(md5Coder.getMD5ofStr(MD5Coder.fileMD5(historyFile))))
                {
                    //历史文件夹已存在相同包时，认为无需任何操作
                    uplogger.info("历史包【" + historyFile.getName() + "】已存在，无需上传!");
                    UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), true);
                    UpFileUtil.deleteFileWithForce(decryptSourceFile.getAbsolutePath(), true);
                } else
                {
                    // Copy-then-delete moves each file into the history directory, overwriting a
                    // same-named older pair.
                    UpFileUtil.copyFile(sourceFile, historyFile);//拷贝到历史包文件夹
                    UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), true);//删除原文件
                    //将解析后的补丁包文件也拷贝到历史包文件夹
                    UpFileUtil.copyFile(decryptSourceFile, decryptHistoryFile);
                    UpFileUtil.deleteFileWithForce(decryptSourceFile.getAbsolutePath(), true);//删除原文件
                    try
                    {
                        //将上传的文件数据编写到数据库中，以免重复上传，同时记录加密包路径和解密包对应关系
                        upPackageRepository.deletePackageByPgFileName(historyFile.getName());//每次上传补丁包时自动清理数据库中的对应信息
                        UpPackageFile upPackage = new UpPackageFile();
                        upPackage.setPgFileName(historyFile.getName());
                        upPackage.setPgCode(pgCode);
                        upPackage.setPgFullPath(historyFile.getAbsolutePath());
                        upPackage.setDecryptPgFullPath(decryptHistoryFile.getAbsolutePath());
                        upPackage.setHistoryFullPath(historyFile.getAbsolutePath());//历史包也是执行包，都在history目录下
                        upPackage.setPglength(historyFile.length());
                        // The check code starts empty here; checkCode later receives it from the
                        // caller instead of reading it from this row.
                        upPackage.setCheckCode("");
                        upPackage.setMd5Code(SecurityHelper.geneMd5(historyFile));
                        upPackage.setPgStatus(UpPackageFile.PackageStatusEnum.NORMAL);
                        upPackageRepository.insertOrUpdateInEm(upPackage);
                    } catch (Exception e)
                    {
                        logger.error("", e);
                        return UpHelper.failed("数据入库失败！" + e.getMessage());
                    }
                }
            } catch (Exception e)
            {
                // This catch returns only the exception text and does not log it, unlike the other
                // failure paths.
                return UpHelper.failed(e.toString());
            }

            obj.put("pgCode", pgCode);
            // pgFileName holds the name as uploaded, which is the .zip name for a zip upload,
            // while the stored row uses the .wes name.
            obj.put("pgFileName", fileName);
            return obj;
        } catch (Exception e)
        {
            logger.error("", e);
            return UpHelper.failed("文件上传异常!" + e.getMessage());
        }
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." parts. A separator is appended to
     * the base so that "/data/up" does not count as the parent of "/data/upload/x.wes".
     */
    private static boolean isInsideDirectory(String baseDir, File file) throws IOException
    {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 刷新历史包文件结构
     */
    public Map<String, UpPackageFile> getAllRefreshedNormalHistoryPackage()
    {
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        Map<String, UpPackageFile> upgMap = new LinkedHashMap<>();
        // Number of newest rows that are never aged out; the setting defaults to 3.
        int keepHistoryUpgradePackageNum = Integer.parseInt(UpSettingEnum.KEEP_HISTORY_UPGRADE_PACKAGE_NUM.getPropVal("3"));
        try
        {
            //获取历史包下所有文件路径
            List<String> historyPackages = UpFileUtil.getAllFilePathUnderDirectory(GCONSTUClient.historyPackage_master, false);
            // The first kept entry in the order this repository call returns is the one treated as
            // newest and the only one that keeps its .zip.
            List<UpPackageFile> list = upPackageRepository.getAllPackages(UpPackageFile.PackageStatusEnum.NORMAL);
            int pgCount = 0;//用于设置保留的历史包数量
            for (int i = 0; list != null && i < list.size(); i++)
            {
                // The count rises for every NORMAL row, including ones that go on to be marked
                // LOSE or AUTO_CLEAR, so those rows still use up places within the keep limit.
                pgCount++;
                UpPackageFile upg = list.get(i);

                //补丁包失效状态设置
                String createTime = upg.getCreateTime();
                File historyUpg_wes = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName());
                File historyUpg_zip = new File(GCONSTUClient.historyPackage_master + upg.getPgFileName().replace(".wes", ".zip"));

                if (!historyUpg_wes.exists())
                {
                    //升级包文件不存在时，标记为丢失
                    upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.LOSE, upg.getPgCode());
                } else
                {
                    // A package is aged out only if it lies beyond the keep limit and is more than
                    // 259200 seconds (3 days) old. For example, with the default 3, a fourth row
                    // created five days ago is marked AUTO_CLEAR. Its .wes stays in
                    // historyPackages and is deleted by the final sweep.
                    if (pgCount > keepHistoryUpgradePackageNum && TimeUtil.timeInterval(createTime, TimeUtil.getCurrentTimeString()) > 3 * 24 * 60 * 60)
                    {
                        //修改包状态为自动清理
                        upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.AUTO_CLEAR, upg.getPgCode());
                    } else
                    {
                        upg.setHistoryFullPath(historyUpg_wes.getAbsolutePath());
                        upg.setPgFullPath(historyUpg_wes.getAbsolutePath());
                        // Rows written without an MD5 get it and the length filled in and saved
                        // here, so the length check just below compares the file with itself and
                        // passes.
                        if (Util.isBlank(upg.getMd5Code()))
                        {//md5code为空时，补全md5值和包大小并保存
                            upg.setMd5Code(SecurityHelper.geneMd5(new File(historyUpg_wes.getAbsolutePath())));
                            upg.setPglength(historyUpg_wes.length());
                            upPackageRepository.insertOrUpdateInEm(upg);
                        }
                        // A length that differs from the stored value marks the package
                        // AUTO_CLEAR, and it is left out of this call's result.
                        if (upg.getPglength() != historyUpg_wes.length())
                        {//升级包长度校验不一致时，直接进行包失效处理
                            upPackageRepository.changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum.AUTO_CLEAR, upg.getPgCode());
                            // Skipping the removal below leaves this package's .wes in
                            // historyPackages, so the sweep at the end deletes the file as well.
                            continue;
                        }
                        // The path must be put in the same format as the entries of
                        // getAllFilePathUnderDirectory, or the file would not be removed from the
                        // list and would be deleted as stray.
                        historyPackages.remove(UpFileUtil.formatLinuxPath(historyUpg_wes.getAbsolutePath()));
                        if (historyUpg_zip.exists())
                        {//历史包（wes包）对应的升级解析包（zip格式）存在时，最新的一个包保留其zip配合补丁使用
                            // An empty map means no package has been kept yet, so this is the
                            // newest usable package. Its .zip is kept and its path recorded, which
                            // checkCode needs for its file existence check.
                            if (upgMap.size() == 0)
                            {
                                upg.setDecryptPgFullPath(historyUpg_zip.getAbsolutePath());//最新一个可用的包才记录zip地址
                                historyPackages.remove(UpFileUtil.formatLinuxPath(historyUpg_zip.getAbsolutePath()));
                            } else
                            {//非最新一个可用的包直接删除zip解析包
                                UpFileUtil.deleteFileWithForce(historyUpg_zip.getAbsolutePath(), false);
                            }
                        }
                        //文件大小格式化
                        upg.setPglengthStr(Util.formatFileSize(upg.getPglength()) + "(" + upg.getPglength() + "B" + ")");
                        //重新保存全路径最新的路径
                        upgMap.put(upg.getPgCode(), upg);
                    }
                }
            }
            //判断对应补丁包是否在数据库中存在，不存在就是废弃文件，需要删除
            for (String historyPackage : historyPackages)
            {
                UpFileUtil.deleteFileWithForce(historyPackage, false);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            logger.error("", e);
        }
        return upgMap;
    }

    /**
     * 分页获取历史补丁包
     */
    public JSONObject getHistoryPackageWithPage(HttpServletRequest request)
    {
        List<JSONObject> hisPackageList;
        String searchName = Util.null2String(request.getAttribute("searchName")).trim();
        // currentPage defaults to 1 and pageSize to 0, which means no paging. A non-numeric value
        // throws here, outside the try block.
        int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
        int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "0"));
        // For example, page 2 with page size 10 gives start 10 and end 20, a half-open index range
        // into the filtered list.
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;
        int total = 0;
        hisPackageList = new ArrayList<>();
        new UpPackageFileRepositoryImpl();
        new EncryUtil();
        Map<String, UpPackageFile> upgMap = new HashMap<>();
        try
        {
            List<UpPackageFile> list = null;
            //更新历史补丁包详情，目录下不存在则标记为丢失，存在则补全信息
            upgMap = getAllRefreshedNormalHistoryPackage();

        } catch (Exception e)
        {
            e.printStackTrace();
            logger.error("", e);
        }
        // A HashMap does not keep the insertion order of the refreshed LinkedHashMap, so list and
        // page order follow hash order instead of newest first.
        Map<String, UpPackageFile> targetupgMap = new HashMap<>();
        //根据名称过滤包数据
        if (!Util.isBlank(searchName))
        {
            for (Map.Entry<String, UpPackageFile> upg : upgMap.entrySet())
            {
                //不区分大小写
                if (upg.getValue().getPgFileName().toLowerCase().contains(searchName.toLowerCase()))
                {
                    targetupgMap.put(upg.getKey(), upg.getValue());
                }
            }
        } else
        {
            targetupgMap = upgMap;
        }

        for (UpPackageFile upg : targetupgMap.values())
        {
            JSONObject upgJson = (JSONObject) JSON.toJSON(upg);
            //移除校验码和文件头信息简化数据
            upgJson.remove("checkCode");
            upgJson.remove("fileHeaders");
            hisPackageList.add(upgJson);
        }
        //返回处理后的数据
        if (hisPackageList != null && hisPackageList.size() > 0)
        {
            total = hisPackageList.size();
        }
        JSONObject resJson = new JSONObject();
        // Paging applies only when there are more items than one page and pageSize is non-zero.
        // For example, 25 items, size 10 and page 3 give subList(20, 25). Page 4 has start 30,
        // which is clamped to 25, so it yields an empty list.
        if (!(total > pageSize) || pageSize == 0)
        {
            resJson.put("hisPackageList", hisPackageList);
        } else
        {
            resJson.put("hisPackageList", hisPackageList.subList(start > total ? total : start, end > total ? total : end));
        }
        resJson.put("currentPage", currentPage);
        resJson.put("pageSize", pageSize);
        resJson.put("start", start);
        resJson.put("end", end);
        resJson.put("total", total);
        resJson.put("status",1);
        resJson.put("message", "获取历史补丁包成功！");
        resJson.put("topbarTips", "通过选择历史补丁包进行升级");
        return resJson;
    }

    /**
     * 分页获取本地补丁包
     */
    public JSONObject getLocalPackageWithPage(HttpServletRequest request)
    {
        String searchName = Util.null2String(request.getAttribute("searchName")).trim();
        int currentPage = Integer.parseInt(Util.null2String(request.getAttribute("currentPage"), "1"));
        int pageSize = Integer.parseInt(Util.null2String(request.getAttribute("pageSize"), "0"));
        int start = (currentPage - 1) * pageSize;
        int end = currentPage * pageSize;
        int total = 0;
        List<JSONObject> hisPackageList = new ArrayList<>();
        Map<String, UpPackageFile> upgMap = new HashMap<>();
        try
        {
            //获取本地补丁包列表
            File localPackage = new File(GCONSTUClient.localPackage_master);
            if (!localPackage.exists())
            {
                // The local directory is created on first use so that the import step always has a
                // directory to read.
                localPackage.mkdirs();
            }
            // Reading the local directory also moves each .wes into history and records it, so
            // after this call those packages show up under history.
            upgMap = getPackagesWithDir(GCONSTUClient.localPackage_master);
        } catch (Exception e)
        {
            e.printStackTrace();
            logger.error("", e);
        }
        Map<String, UpPackageFile> targetupgMap = new HashMap<>();

        //根据名称过滤包数据
        if (!Util.isBlank(searchName))
        {
            for (Map.Entry<String, UpPackageFile> upg : upgMap.entrySet())
            {
                //不区分大小写
                if (upg.getValue().getPgFileName().toLowerCase().contains(searchName.toLowerCase()))
                {
                    targetupgMap.put(upg.getKey(), upg.getValue());
                }
            }
        } else
        {
            targetupgMap = upgMap;
        }

        for (UpPackageFile upg : targetupgMap.values())
        {
            // Unlike the history listing, the check code is left in each entry here.
            hisPackageList.add((JSONObject) JSON.toJSON(upg));
        }
        //返回处理后的数据
        if (hisPackageList != null && hisPackageList.size() > 0)
        {
            total = hisPackageList.size();
        }
        JSONObject resJson = new JSONObject();
        if (!(total > pageSize) || pageSize == 0)
        {
            resJson.put("hisPackageList", hisPackageList);
        } else
        {
            resJson.put("hisPackageList", hisPackageList.subList(start > total ? total : start, end > total ? total : end));
        }
        resJson.put("currentPage", currentPage);
        resJson.put("pageSize", pageSize);
        resJson.put("start", start);
        resJson.put("end", end);
        resJson.put("total", total);
        resJson.put("status",1);
        resJson.put("message", "获取历史补丁包成功！");
        // With nothing found, the hint tells the user which directory to place packages in.
        if (total == 0)
        {
            String tipPath = UpFileUtil.formatPath(GCONSTUClient.versionupgradePath + File.separator + "localpackage");
            resJson.put("topbarTips", "操作步骤：1.将升级包手动上传到" + tipPath + "目录下；2.重新进入当前页面可读取升级包（读取后自动移至“历史补丁包升级”中）。");
        } else
        {
            resJson.put("topbarTips", "通过选择本地补丁包进行升级");
        }
        return resJson;
    }

    public Map<String, UpPackageFile> getPackagesWithDir(String dirPath) throws IOException
    {
        File UpgradePackaes = new File(dirPath);
        Map<String, UpPackageFile> packagesMap = new HashMap<>();
        // A missing or empty directory gives an empty map without touching any files.
        if (UpgradePackaes.exists() && UpgradePackaes.listFiles().length > 0)
        {
            File[] files = UpgradePackaes.listFiles();
            //按照后缀对文件进行排序（.wes文件优先）
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    return Boolean.compare(!f1.getName().endsWith(".wes"), !f2.getName().endsWith(".wes"));
                }
            });
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].getName().endsWith(".wes"))
                {
                    String pgFullPath = files[i].getAbsolutePath();
                    // Computed with the same formula as the upload path, so a package gets the
                    // same pgCode whichever way it arrives.
                    String pgCode = md5Coder.getMD5ofStr(MD5Coder.fileMD5(files[i]));
                    String md5Code = SecurityHelper.geneMd5(files[i]);
                    try
                    {
                        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
                        File sourceFile = new File(pgFullPath);
                        File historyFile = new File(GCONSTUClient.historyPackage_master, sourceFile.getName());//历史包移动到History目录下
                        UpFileUtil.copyFile(sourceFile, historyFile);//拷贝到历史包文件夹
                        // The .wes is moved into history, but the .txt next to it stays in the
                        // local directory until the loop reaches it.
                        UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), false);
                        //将上传的文件数据编写到数据库中，以免重复上传
                        UpPackageFile upPackage = new UpPackageFile();
                        upPackage.setPgFileName(historyFile.getName());
                        upPackage.setPgCode(pgCode);
                        upPackage.setMd5Code(md5Code);
                        upPackage.setPgFullPath(historyFile.getAbsolutePath());
                        upPackage.setHistoryFullPath(historyFile.getAbsolutePath());//历史包也是执行包，都在history目录下
                        upPackage.setCheckCode("");
                        upPackage.setPgStatus(UpPackageFile.PackageStatusEnum.NORMAL);
                        upPackage.setPglength(historyFile.length());
                        upPackage.setPglengthStr(Util.formatFileSize(historyFile.length()) + "(" + historyFile.length() + "B" + ")");
                        //读取并校验码文件码值内容
                        String verifyCheckCodeTxtPath = pgFullPath.replace(".wes", ".txt");
                        if (new File(verifyCheckCodeTxtPath).exists())
                        {
                            List<String> contents = UpFileUtil.readTxtFileContent(verifyCheckCodeTxtPath, false);
                            for (String code : contents)
                            {
                                // The first line that contains "##" becomes the stored check code;
                                // later lines are ignored.
                                if (code.contains("##"))
                                {
                                    upPackage.setCheckCode(code);
                                    uplogger.info("检测到校验码文件:" + verifyCheckCodeTxtPath + ",校验码为:" + code + ",将校验码存入数据库");
                                    break;
                                }
                            }
                        }
                        // Unlike an upload, no row is deleted by name first and no decrypted .zip
                        // path is recorded.
                        upPackageRepository.insertOrUpdateInEm(upPackage);
                        // Two files with the same content share a pgCode, so the later one
                        // replaces the earlier one in the returned map.
                        packagesMap.put(pgCode, upPackage);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        logger.error("", e);
                    }
                } else
                {
                    //非wes结尾的文件直接删除
                    files[i].delete();
                }
            }
        }
        return packagesMap;
    }


    /**
     * 检测补丁包的checkCode
     */
    public JSONObject verifyCheckCode(UpPackageFile upg)
    {
        JSONObject res = UpHelper.failed("校验失败");
        UpPackageFileRepository upPackageRepository = new UpPackageFileRepositoryImpl();
        try
        {
            UpPackageFile upgTmp = upPackageRepository.getByPgCode(upg.getPgCode());
            if (upgTmp != null)
            {
                res = checkCode(upg, upgTmp.getCheckCode());
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return res;
    }

    /**
     * 升级包压缩包或者加密包校验
     *
     * @param upPackageFile 对应格式的升级包
     * @param checkcode     校验码代码
     */
    public JSONObject checkCode(UpPackageFile upPackageFile, String checkcode)
    {
        // When this setting matches "1", every package passes without any file or code checks.
        if (UpSettingEnum.CLOSE_VERIFY_CHECKCODE.encryptEquals("1"))
        {
            uplogger.info("补丁包校验开关已关闭,不进行校验！");
            return UpHelper.successed("校验成功");
        }

        String packagePath = upPackageFile.getPgFullPath();
        String decryptPgFullPath = upPackageFile.getDecryptPgFullPath();
        boolean allowZipPackageUpgrade = UpSettingEnum.ALLOW_ZIPPACKAGEUPGRADE.getPropVal("0").equals("1"); //允许系统导出的zip根据补丁包进行升级的开关
        File uploadfile = new File(packagePath);
        // A null path is replaced with an empty string because the File constructor rejects null.
        File decryptPgFile = new File(decryptPgFullPath == null ? "" : decryptPgFullPath);
        try
        {
            // Both the .wes and its .zip must exist, so only packages whose decrypted path has
            // been recorded can pass.
            if (!uploadfile.exists() || !decryptPgFile.exists())
            {
                return UpHelper.failed("上传补丁包丢失,请重新升级!");
            }

            // The code must have the form "packagePart##customerPart".
            if (Util.isBlank(checkcode) || !checkcode.contains("##"))
            {
                return UpHelper.failed("校验码不正确，请从出包流程中的校验码文件中获取正确的校验码！");
            }

            //获取license提供的客户信息
            String customerId = TaskManager.envInfo.getCustomerId();
            if (Util.isBlank(customerId))
            {
                return UpHelper.failed("当前环境客户信息为空，无法获取客户id,请检查license中客户信息是否正常！");
            }
            // "A##B" splits into ["A", "B"]. "A##" splits into ["A"], so reading codes[1] throws
            // and the catch returns the exception failure. "##B" gives a blank first part and
            // fails the blank check below.
            String[] codes = checkcode.split("##");
            //根据客户导出的客户信息加密生成客户校验码
            String customerIdVerifyCode = SecurityHelper.encrypt("<customer-id-check-salt>" + uploadfile.length(), new SecurityHelper.
                    MD5Coder().getMD5ofStr(customerId.trim()));
            //补丁包校验码利用wes补丁包信息来校验
            String pglength = uploadfile.length() + "";
            // Uses the stored MD5, which is the .wes hash for recorded packages; only when that is
            // blank does it hash the decrypted .zip.
            String packageMd5 = Util.isBlank(upPackageFile.getMd5Code()) ? SecurityHelper.geneMd5(decryptPgFile) : upPackageFile.getMd5Code() ;
            logger.info("根据路径：" + packagePath + "获取的md5值为：" + packageMd5 + ",补丁包大小为：" + pglength+",customerIdVerifyCode:"+customerIdVerifyCode);
            //校验码校验标准：校验码先判断wes文件内容和文件大小，再判断wes文件和补丁包同源
            String filecode_wes = SecurityHelper.encrypt("<package-check-salt>" + pglength, packageMd5);
            if (Util.isBlank(codes[0]) || Util.isBlank(filecode_wes) || Util.isBlank(codes[1]) || Util.isBlank(customerIdVerifyCode))
            {
                return UpHelper.failed("补丁包校验码校验出现空值，请确认后重新校验！");
            }

            // If the package part does not match, zip uploads must be switched on, and the code
            // must then match the same formula applied to the .zip's length and MD5.
            if (!codes[0].equals(filecode_wes))
            {
                logger.info("（new）wes补丁包校验码校验失败，请确认后重新校验！codes[0]:" + codes[0] + ",filecode_wes:" + filecode_wes);
                if (!allowZipPackageUpgrade)
                {
                    return UpHelper.failed("校验码可能复制填写不完整或者补丁包可能已损坏！当前上传的补丁包大小为：" + pglength + "，文件MD5码为：" + packageMd5
                            + "，请与出包流程中的校验码文件信息核对，不一致即为补丁包损坏，需重新下载补丁包！如果一致，大概率为校验码复制不完整！");
                }
                //适配判断是否为zip包产生的校验码
                String filecode_zip = SecurityHelper.encrypt("<package-check-salt>" + decryptPgFile.length(),
                        SecurityHelper.MD5Coder.getMD5(decryptPgFullPath));
                if (!codes[0].equals(filecode_zip))
                {
                    return UpHelper.failed("校验码可能复制填写不完整或者补丁包可能已损坏！当前上传的补丁包大小为：" + pglength + "，文件MD5码为：" + packageMd5
                            + "，请与出包流程中的校验码文件信息核对，不一致即为补丁包损坏，需重新下载补丁包(zip)！如果一致，大概率为校验码复制不完整！");
                }
            }

            // The customer part is checked separately, so a package part that matched is not
            // enough on its own.
            if (!codes[1].equals(customerIdVerifyCode))
            {
                logger.info("wes补丁包校验码校验失败，请确认后重新校验！codes[1]:" + codes[1] + ",customerIdVerifyCode:" + customerIdVerifyCode);
                // With zip uploads on, the only other value tried is one built from the .zip's
                // length; the old customer id is not used on this route.
                if (allowZipPackageUpgrade)
                {
                    //适配判断是否为zip包产生的校验码
                    String customerIdVerifyCode_zip = SecurityHelper.encrypt("<customer-id-check-salt>" + decryptPgFile.length(), new SecurityHelper.
                            MD5Coder().getMD5ofStr(customerId.trim()));
                    if (!codes[1].equals(customerIdVerifyCode_zip))
                    {
                        return UpHelper.failed("当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程正常、文件大小完整、文件合法】！出现该问题可能原因：更新license或申请包时的版本文件" +
                                "不是由此环境导出(zip)！");
                    }
                } else
                {
                    // Without zip uploads the previous customer id is tried. If it is blank or
                    // equal to the current id the check fails. Otherwise a match with a code built
                    // from the old id passes, with a log entry.
                    String customerIdOld = TaskManager.envInfo.getCustomerIdOld();
                    String errMsg = "";
                    if (!Util.isBlank(customerIdOld))
                    {
                        if (customerIdOld.equals(customerId))
                        {
                            errMsg = "当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程正常、文件大小完整、文件合法】！" +
                                    "历史未发生过客户id变更（same），出现该问题可能原因：申请包时的版本文件不是由此环境导出！";
                        } else
                        {
                            String customerIdVerifyCodeOld = SecurityHelper.encrypt("<customer-id-check-salt>" + uploadfile.length(), new SecurityHelper.
                                    MD5Coder().getMD5ofStr(customerIdOld.trim()));
                            if (!codes[1].equals(customerIdVerifyCodeOld))
                            {
                                errMsg = "当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程正常、文件大小完整、文件合法】！客户信息校验失败，" +
                                        "尝试获取历史客户id：" + customerIdOld + "校验仍然失败！出现该问题可能原因：更新license或申请包时的版本文件不是由此环境导出！";
                            } else
                            {
                                uplogger.info("校验码校验通过，但当前环境客户id：" + customerId + "与上传的wes补丁包不匹配，客户信息校验失败，尝试获取历史客户id：" + customerIdOld + "校验通过！");
                            }
                        }
                    } else
                    {
                        errMsg = "当前环境客户id：" + customerId + "，与上传的wes补丁包不匹配【升级包上传过程、大小完整性、文件合法】！未发生过客户id变更，出现该问题可能原因：申请包时的版本文件不是由此环境导出！";
                    }

                    // An empty message here means the old customer id matched, so the check goes
                    // on to success.
                    if (!Util.isBlank(errMsg))
                    {
                        return UpHelper.failed(errMsg);
                    }
                }
            }
        } catch (Exception e)
        {
            logger.error("", e);
            return UpHelper.failed("补丁包校验码校验异常，请确认后重新校验！异常信息：" + e.getMessage());
        }
        // Reaching this line means both parts of the code matched, each either directly or through
        // one of the fallbacks.
        return UpHelper.successed("补丁包校验码校验通过！");
    }


}
