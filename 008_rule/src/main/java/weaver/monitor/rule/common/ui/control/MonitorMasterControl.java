/*
 * Dispatches the monitor admin UI's POST operations by their operation name. Request fields are
 * copied into parameter objects or bound to request classes, then passed to the agent service, the
 * master monitor service or the server info mapper. Chunked upload takes three calls:
 * checkMD5.json, then chunkUpload.json once per chunk under a task id, then mergeFileUpload.json
 * with that task id. Most branches wrap the service result in HttpResponse. A name that matches no
 * branch, or an updateMaster.json call that does not report true, falls through to a null return.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.MultipartFileParam;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.MonitorVersionLogsReq;
import weaver.monitor.rule.common.scanRobot.ScanMerageAttach;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dto.UpdateMonitorDTO;
import weaver.monitor.rule.common.ui.services.ApplogService;
import weaver.monitor.rule.common.ui.services.MasterMonitorService;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;
import weaver.monitor.util.SpringContextUtil;

public class MonitorMasterControl extends BaseControl {
    /**
     * Each controller instance builds its own services, so nothing held inside them is shared
     * between instances unless the services keep it in static state.
     */
    private MonitorAgentService server = new MonitorAgentService();
    private MasterMonitorService masterMonitorService = new MasterMonitorService();
    /**
     * The mapper is fetched from the Spring context when the controller is constructed, so the
     * context must already be up at that point.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("checkMD5.json".equals(operation)) {//检查是否有该文件
            MultipartFileParam multipartFileParam = new MultipartFileParam();
            multipartFileParam.setUploadType((String)requestBody.get("uploadType"));
            multipartFileParam.setFileName((String)requestBody.get("fileName"));
            multipartFileParam.setFileMd5((String)requestBody.get("fileMd5"));
            //重置下sum
            ScanMerageAttach.sum = 99;
            // Resetting the static counter affects every request that reads ScanMerageAttach.sum,
            // not only this upload. The thread then waits one second, and an interruption is only
            // printed, so the MD5 check still runs.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return HttpResponse.createInstance(server.checkMD5(multipartFileParam));
        } else if ("chunkUpload.json".equals(operation)) {//上传分片
            MultipartFileParam multipartFileParam = new MultipartFileParam();
            multipartFileParam.setFile((MultipartFile)requestBody.get("file"));
            // Prefixing with an empty string turns whatever the key holds, Number or String, into
            // text for Long.parseLong. A missing key becomes "null" and throws
            // NumberFormatException out of doPost.
            multipartFileParam.setChunkNumber(Long.parseLong(""+requestBody.get("chunkNumber")));
            multipartFileParam.setFileName((String)requestBody.get("fileName"));
            multipartFileParam.setTaskId((String)requestBody.get("taskId"));
            multipartFileParam.setTotalChunks(Long.parseLong(""+requestBody.get("totalChunks")));
            multipartFileParam.setChunkSize(Long.parseLong(""+requestBody.get("chunkSize")));
            return HttpResponse.createInstance(server.uploadAppendFile(multipartFileParam));
        } else if ("mergeFileUpload.json".equals(operation)) {//合并文件
            MultipartFileParam multipartFileParam = new MultipartFileParam();
            multipartFileParam.setTaskId((String)requestBody.get("taskId"));
            multipartFileParam.setFileName((String)requestBody.get("fileName"));
            multipartFileParam.setUploadType((String)requestBody.get("uploadType"));
            multipartFileParam.setFileMd5((String)requestBody.get("fileMd5"));
            // Unlike the other branches, the merge result is returned as the service produced it,
            // without an HttpResponse wrapper.
            return server.mergeFileUpload(multipartFileParam);
        } else if ("updateMaster.json".equals(operation)) {//批量下发更新命令
            // The body map is serialized to JSON text and parsed back, so fastjson binds its keys
            // onto BatchUpdateReq properties by name.
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            Boolean hasUpdate = masterMonitorService.updateMaster(batchUpdateReq); //批量下发，修改状态
            // Boolean.TRUE.equals tolerates a null result. On false or null this branch returns
            // nothing and control reaches the final return null.
            if(Boolean.TRUE.equals(hasUpdate)){
                return HttpResponse.createInstance(true);
            }
        } else if ("getMasterMonitor.json".equals(operation)) {//获取服务器列表
            return HttpResponse.createInstance(masterMonitorService.getMasterMonitor());
        } else if ("getJarList.json".equals(operation)) {//获取文件列表
            return HttpResponse.createInstance(masterMonitorService.getJarList());
        } else if ("restartMasterMonitor.json".equals(operation)) {//master下发重启命令
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            return HttpResponse.createInstance(masterMonitorService.restartMasterMonitor(batchUpdateReq)); //批量下发重启
        } else if("updateMasterAndRobot.json".equals(operation)){//下发升级命令
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            //获取ip
            String ipAddress = request.getHeader("X-Forwarded-For");
            // Headers are tried in order: X-Forwarded-For, Proxy-Client-IP, WL-Proxy-Client-IP,
            // then the socket's remote address. A header that is missing, empty or "unknown" in
            // any letter case is skipped. A multi-hop X-Forwarded-For value is stored whole,
            // commas included.
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("Proxy-Client-IP");
            }
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getHeader("WL-Proxy-Client-IP");
            }
            if (ipAddress == null || ipAddress.isEmpty() || "unknown".equalsIgnoreCase(ipAddress)) {
                ipAddress = request.getRemoteAddr();
            }
            batchUpdateReq.setIpAddress(ipAddress);
            return HttpResponse.createInstance(masterMonitorService.updateMasterAndRobot(batchUpdateReq));
        } else if("isContainer.json".equals(operation)) { //判断是否容器环境
            // Either container check alone is enough to report a container environment.
            if(ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()){
                return HttpResponse.createInstance(true);
            } else {
                return HttpResponse.createInstance(false);
            }
        } else if ("getServerNameList.json".equals(operation)) {
            // With no configured logPath, the default directory is listed.
            String logPath = SystemSetting.getProperty("logPath");
            if(StringUtils.isEmpty(logPath)){
                logPath = "/nfs/data/logs";
            }
            File file = new File(logPath);
            // listFiles returns null when the path is not a readable directory, which leaves the
            // list empty.
            File[] files = file.listFiles();
            List<String>fileNames = new ArrayList<>();
            if(files!=null){
                for(File filess:files){
                    // Files and subdirectories are both listed, except names containing
                    // "e-monitor". For example, entries app1 and e-monitor-agent give ["app1"].
                    if(!filess.getName().contains("e-monitor")){
                        fileNames.add(filess.getName());
                    }
                }
            }
            return HttpResponse.createInstance(fileNames);
        } else if ("updateDockerFile.json".equals(operation)){
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            return HttpResponse.createInstance(masterMonitorService.updateDockerFile(batchUpdateReq));
        } else if ("updateMasterAndAgentPackage.json".equals(operation)){
            // These flags select the master-and-robot package; the docker branch below passes them
            // the other way round.
            String result = updateAgentPackage((MultipartFile) requestBody.get("file"), true, false);
            // The helper returns null or empty text on success, so only a non-empty string is
            // treated as an error message for failed().
            if(!StringUtils.isNotEmpty(result)){
                return HttpResponse.createInstance("上传成功");
            }
            return failed(result);
        } else if ("updateDockerPackage.json".equals(operation)){
            String result = updateAgentPackage((MultipartFile) requestBody.get("file"), false, true);
            if(!StringUtils.isNotEmpty(result)){
                return HttpResponse.createInstance("上传成功");
            }
            return failed(result);
        } else if("getPackageMessage.json".equals(operation)){
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            // One page of up to 9999 rows is requested, and only those records are looped over.
            Page<ServerInfo> serverInfoPage = new Page<>(1,9999); //查询 E10_MICRO 服务器列表
            IPage<ServerInfo> e10_micro = serverInfoMapper.getByTypeAndKeywordAndStatusForPage(serverInfoPage, "E10_MICRO", null, new ArrayList<>(), 0, null, null, null);
            List<ServerInfo> records = e10_micro.getRecords();
            try {
                for(ServerInfo record:records){
                    // A fresh map is built for each server. requestBody is only reassigned here,
                    // and batchUpdateReq was bound before the loop, so it keeps the caller's
                    // values.
                    requestBody = new HashMap<>();
                    requestBody.put("intervalTime",60);//间隔时间
                    requestBody.put("logType",3);//日志采集类型
                    requestBody.put("open",0);//是否启动监听
                    requestBody.put("status",2);
                    requestBody.put("serverIds", Arrays.asList(record.getId()));//服务器id
                    ApplogService applogService = new ApplogService();//更新设置
                    applogService.updateTaskSetting(requestBody);
                }
                // The five-second wait comes after every task setting has been updated. Any
                // exception in the loop or the sleep is printed and skips the remaining servers,
                // but getPackageMessage still runs.
                Thread.sleep(5000);
            } catch (Exception e){
                e.printStackTrace();
            }
            return HttpResponse.createInstance(server.getPackageMessage(batchUpdateReq));
        } else if ("getDockerPackageMessage.json".equals(operation)){
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), BatchUpdateReq.class);
            return HttpResponse.createInstance(server.getDockerPackageMessage(batchUpdateReq));
        } else if ("getMasterAndAgentVersionLog.json".equals(operation)) {
            MonitorVersionLogsReq monitorVersionLogsReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorVersionLogsReq.class);
            return HttpResponse.createInstance(server.getMasterAndAgentVersionLog(monitorVersionLogsReq));
        }
        else if("downloadCloudPackage.json".equals(operation)){
            UpdateMonitorDTO updateMonitorDTO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), UpdateMonitorDTO.class);
            return HttpResponse.createInstance(masterMonitorService.downloadCloudPackage(updateMonitorDTO));
        } else if ("getUploadPackage.json".equals(operation)) {

            MonitorVersionDTO version = MonitorVersionUtils.getVersion();
            // The version from the newest version log is compared against the latest available
            // version.
            String beforeVersion = MonitorAgentService.getMonitorNewVersionLog().getVersion();
            // needUpgrade is only set when a latest version is known. It becomes true when
            // compareVersion of the recorded version against the latest returns a negative number.
            if(!StringUtils.isEmpty(version.getLatestVersion())){
                version.setNeedUpgrade(MonitorVersionUtils.compareVersion(beforeVersion, version.getLatestVersion()) < 0);
            }
            return HttpResponse.createInstance(version);
        }
        // Operation names not matched above yield null.
        return null;
    }


    /** Stores the uploaded update package and hands its name and path to updateAgentPackage. */
    private String updateAgentPackage(MultipartFile file, boolean masterAndRobot, boolean isDocker) {
        // A missing or empty upload is rejected before anything is written to disk.
        if (file == null || file.isEmpty()) {
            return "上传失败,文件为空";
        }
        // getName keeps only the last path segment of the client-supplied name. For example,
        // "dir/pkg.zip" becomes "pkg.zip", so the staged file lands directly inside the temp
        // directory.
        String fileName = new File(file.getOriginalFilename()).getName();
        File staged = null;
        try {
            // Each call gets its own new temp directory, so two uploads with the same file name do
            // not overwrite each other.
            staged = new File(Files.createTempDirectory("update-package").toFile(), fileName);
            file.transferTo(staged);
            // The third argument is always false from this controller. The service receives a path
            // that exists only until this call returns.
            return server.updateAgentPackage(fileName, staged.getPath(), false, masterAndRobot, isDocker);
        } catch (IOException e) {
            // An IOException from creating the directory or transferring the upload gives a
            // generic failure message. Other exceptions propagate to the caller.
            return "上传失败";
        } finally {
            if (staged != null) {
                // The whole temp directory is removed on success and failure alike, including the
                // staged package.
                FileUtils.deleteQuietly(staged.getParentFile());
            }
        }
    }
}
