/*
 * Finds directories under the install roots of registered E10_MICRO services that look like
 * deployed services but are not recorded as a server on that machine. verify derives one scan root
 * per machine and parent directory, then hands each root to checkFileHasServer. A candidate
 * directory needs bin/catalina.sh or script/start.sh beneath it and a non-empty webapps/ROOT. The
 * master monitor machine is scanned on the local filesystem and every other machine through
 * RemoteFileUtil. Only failed results reach the caller.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * <p>
 *  文件是否存在在 server_info中
 * </p>
 *
 */
public class FileToServerVerifyService extends BaseVerify implements BaseDataVerifyService {

    /**
     * The constructor is private so the only instance is the one the holder class creates lazily,
     * on the first getInstance call.
     */
    private FileToServerVerifyService() {
    }

    private static class SMSISymmetryServiceHolder{
        private static final FileToServerVerifyService HOLDER = new FileToServerVerifyService();
    }

    public static FileToServerVerifyService getInstance(){
        return FileToServerVerifyService.SMSISymmetryServiceHolder.HOLDER;
    }

    private static final Logger logger = Logger.getLogger(FileToServerVerifyService.class);

    /**
     * A subdirectory counts as a service install if at least one of these relative paths exists
     * beneath it.
     */
    private static final List<String> serverBasisFiles = new ArrayList<String>(){{
        add("bin/catalina.sh");
        add("script/start.sh");
    }};

    private static final String VERIFY_MESSAGE = "安装路径下存在未记录在运维平台基础数据中的服务，请检查";

    private static final String VERIFY_MESSAGE_ERROR = "安装路径下存在未记录在运维平台基础数据中的服务，检测异常，请联系管理员处理!";


    @Override
    public List<VerifyResultVO> verify() {

        // The full, unfiltered list is kept because checkFileHasServer matches candidates against
        // every registered server on the machine. The type and name filters below only decide
        // which install roots get scanned.
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        List<ServerInfo> serverInfos = allServerInfos.stream()
                .filter(serverInfo->serverInfo.getServertype().equals("E10_MICRO"))
                .filter(serverInfo-> !serverInfo.getServerName().equals("weaver-im")
                && !"weaver-im-leveldb".equalsIgnoreCase(serverInfo.getServerName())
                &&!"weaver-serverless".equalsIgnoreCase(serverInfo.getServerName())
                &&!"ecode-ide".equalsIgnoreCase(serverInfo.getServerName())
                && !"weaver-gateway".equalsIgnoreCase(serverInfo.getServerName())
                        && !"weaver-open-gateway".equalsIgnoreCase(serverInfo.getServerName()))
                .collect(Collectors.toList());

        // Each key is the machine id, "#####", and the parent of the server directory. The Set
        // removes duplicates, so two services at /opt/e10/a and /opt/e10/b on machine 7 give the
        // single key "7#####/opt/e10". Empty directories are skipped, and so are paths without a
        // parent, such as a bare "svc".
        Set<String> e10ServerDirs = serverInfos.stream()
                .filter(serverInfo ->StringUtils.isNotEmpty(serverInfo.getServerDir())
                        && new File(serverInfo.getServerDir()).getParentFile()!=null)
                .map(serverInfo -> serverInfo.getMachineInfo().getId()+"#####"+new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath()).collect(Collectors.toSet());


        List<VerifyResultVO> rs = new ArrayList<>();
        e10ServerDirs.forEach(e10ServerDir->{
            rs.addAll(checkFileHasServer(e10ServerDir, allServerInfos));
        });

        // Passed results are built only to be dropped here, so an empty list means no unregistered
        // directories were found.
        return rs.stream().filter(verifyResultVO-> !verifyResultVO.isVerifyPassed()).collect(Collectors.toList());
    }


    /**
     * Scans one "machineId#####rootPath" key and returns one result for each candidate directory.
     * Remote existence checks take the machine IP, while remote listings take the machine id.
     */
    private List<VerifyResultVO> checkFileHasServer(String e10ServerDir, List<ServerInfo> allServerInfos){

        List<VerifyResultVO> rs = new ArrayList<>();
        try{
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(e10ServerDir.split("#####")[0]);
            String parentPath = e10ServerDir.split("#####")[1];
            File e10ServerDirFile = new File(parentPath);
            // For the master monitor the local branch ends at its own return and never falls
            // through to the remote calls.
            if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())){
                // listFiles returns null for a non-directory or an I/O error, so this guard
                // prevents iterating over null.
                if(e10ServerDirFile.exists() && e10ServerDirFile.isDirectory() && e10ServerDirFile.listFiles()!=null){
                    // 遍历安装目录下的孙子文件是否符合安装路径下地基文件
                    for(File e10file: e10ServerDirFile.listFiles()){
                        // Only subdirectories can be service installs, so plain files at the root
                        // are ignored.
                        if(!e10file.isDirectory()) continue;

                        // Names ending in "bak" or "backup" are skipped, for example "hrm.bak" or
                        // "hrmbackup".
                        if(e10file.getName().endsWith("bak")|| e10file.getName().endsWith("backup")){
                            continue;
                        }

                        boolean basisFileExist = serverBasisFiles.stream().anyMatch(s -> new File(e10file.getAbsolutePath(), s).exists());

                        if(!basisFileExist){
                            continue;
                        }
                        // 找到webapps/ROOT路径
                        File rootDir = new File(e10file, "webapps/ROOT");
                        // A webapps/ROOT that is empty or missing means nothing is deployed, so
                        // the directory is not reported.
                        if(!(rootDir.exists() && rootDir.isDirectory() && rootDir.listFiles()!=null && rootDir.listFiles().length>0)){
                            continue;
                        }

                        // Compares absolute paths case-insensitively and only among servers on the
                        // same machine. A registered "/opt/E10/Hrm" therefore matches the
                        // candidate "/opt/e10/hrm".
                        boolean anyMatch = allServerInfos.stream()
                                .filter(serverInfo -> serverInfo.getMachineInfo().getId().equals(machineInfo.getId()))
                                .anyMatch(serverInfo -> serverInfo.getServerDir() != null && StringUtils.equalsIgnoreCase(new File(serverInfo.getServerDir()).getAbsolutePath(), e10file.getAbsolutePath()));

                        if(anyMatch){
                            rs.add(VerifyResultVO.builder().verifyPassed(true).build());
                        }else{
                            // The data "ip:absolutePath" tells the operator which machine and
                            // directory lack a server_info record.
                            rs.add(VerifyResultVO.builder()
                                    .verifyPassed(false)
                                    .verifyMessage(VERIFY_MESSAGE)
                                    .tableName("server_info")
                                    .data(machineInfo.getIp()+":"+e10file.getAbsolutePath())
                                    .build());
                        }
                    }
                }
                return rs;
            }

            // A remote root that does not exist yields an empty list, which counts as neither pass
            // nor failure.
            if(!RemoteFileUtil.exists(e10ServerDirFile.getAbsolutePath(), machineInfo.getIp())){
                return rs;
            }
            // 遍历安装目录下的孙子文件是否符合安装路径下地基文件
            List<String> files = RemoteFileUtil.fileList(e10ServerDirFile.getAbsolutePath(), machineInfo.getId());
            if(files!=null){
                for(String e10FilePath : files){
                    File e10file = new File(e10ServerDirFile.getAbsolutePath(), e10FilePath);

                    if(e10file.getName().endsWith("bak")|| e10file.getName().endsWith("backup")){
                        continue;
                    }

                    boolean basisFileExist = serverBasisFiles.stream().anyMatch(
                            s -> RemoteFileUtil.exists(new File(e10file.getAbsolutePath(), s).getAbsolutePath(), machineInfo.getIp())
                    );

                    if(!basisFileExist){
                        continue;
                    }

                    // 找到webapps/ROOT路径
                    File rootDir = new File(e10file, "webapps/ROOT");
                    if(!(RemoteFileUtil.exists(rootDir.getAbsolutePath(), machineInfo.getIp()))){
                        continue;
                    }

                    // A second remote listing confirms that ROOT has content; a null or empty
                    // listing skips the candidate.
                    List<String> rootDirFiles = RemoteFileUtil.fileList(rootDir.getAbsolutePath(), machineInfo.getId());

                    if(!(rootDirFiles!=null && rootDirFiles.size()>0)){
                        continue;
                    }

                    boolean anyMatch = allServerInfos.stream()
                            .filter(serverInfo -> serverInfo.getMachineInfo().getId().equals(machineInfo.getId()))
                            .anyMatch(serverInfo -> serverInfo.getServerDir() != null && StringUtils.equalsIgnoreCase(new File(serverInfo.getServerDir()).getAbsolutePath(), e10file.getAbsolutePath()));

                    if(anyMatch){
                        rs.add(VerifyResultVO.builder().verifyPassed(true).build());
                    }else{
                        rs.add(VerifyResultVO.builder()
                                .verifyPassed(false)
                                .verifyMessage(VERIFY_MESSAGE)
                                .tableName("server_info")
                                .data(machineInfo.getIp()+":"+e10file.getAbsolutePath())
                                .build());
                    }
                }
                return rs;
            }else{
                // A null listing is logged and recorded as a pass, so verify drops it and the root
                // goes unreported.
                logger.error("FileToServerVerifyService 查询IP：{}路径：{}错误",machineInfo.getIp(),e10ServerDirFile.getAbsolutePath());
                rs.add(VerifyResultVO.builder().verifyPassed(true).build());
                return rs;
            }

        }catch (Exception e){
             // Any exception, including an unknown machine id, yields one failed result. It
             // carries the raw key as data and no table name.
             e.printStackTrace();
             rs.add(VerifyResultVO.builder()
                    .verifyPassed(false)
                    .verifyMessage(VERIFY_MESSAGE_ERROR)
                    .data(e10ServerDir)
                    .build());
        }

        return rs;
    }

}
