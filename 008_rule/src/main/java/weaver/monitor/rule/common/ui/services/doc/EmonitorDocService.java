/*
 * Produces an Excel workbook of run instructions for the monitoring platform and its managed
 * services, at the fixed path held in EmonitorDoc. generate opens one EasyExcel writer and fills
 * sheets in a fixed order. The first sheet is the main platform node, the second is every other
 * machine with its robot scripts, then around_server, E10_MICRO and E10_ELK server records.
 * Machine rows come from MachineInfoManager and server rows from ServerInfoManager. Each
 * server-based builder re-reads the server list and sorts its rows by IP.
 */
package weaver.monitor.rule.common.ui.services.doc;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.AroundServerDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.ElkDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.EmonitorDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.EmonitorRobotDocInfo;
import weaver.monitor.rule.common.ui.services.doc.pojo.MicroServerDocInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

public class EmonitorDocService {
    private static final Logger log = LoggerFactory.getLogger(EmonitorDocService.class);
    /**
     * Holds the last non-empty server list that getAllServerInfos fetched; an empty fetch leaves
     * the previous value in place.
     */
    private List<ServerInfo> allServerInfos = new ArrayList<ServerInfo>();
    /**
     * Target file name under the pre-download directory; it is public and static, so other code
     * can find the generated workbook.
     */
    public static String EmonitorDoc = InstallConstant.PRE_DOWNLOAD + File.separator + "EmonitorDoc.xlsx";

    /**
     * Fetches the server list fresh on each call and returns that fetched list, not the field, so
     * each sheet builder sees current data.
     */
    private List<ServerInfo> getAllServerInfos() {
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
        if (!CollectionUtils.isEmpty(allServerInfos)) {
            this.allServerInfos = allServerInfos;
        }
        return allServerInfos;
    }

    /**
     * Returns true once every sheet has been written and the writer closed, or false after any
     * exception, which is logged and not rethrown.
     */
    public Boolean generate() {

        new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app/preDownload").mkdirs();

        // Try-with-resources closes the ExcelWriter, and closing is what finishes and flushes the
        // workbook, so an early return still releases the file.
        try (ExcelWriter excelWriter = EasyExcel.write(EmonitorDoc).registerWriteHandler(new CustomCellWriteWidthConfig()).build()) {
            // Sheet numbers are assigned in order of writing: main node 0, robots 1, around 2,
            // micro 3, and elk 4 when present.
            int index = 0;
            List<EmonitorDocInfo> emonitorDocInfoList = generateEmonitorDocInfo();
            //创建sheet
            WriteSheet docSheet = EasyExcel.writerSheet(index, "运维平台运维手册").head(EmonitorDocInfo.class).build();
            //多次写入，最后finish
            excelWriter.write(emonitorDocInfoList, docSheet);

            index++;

            List<EmonitorRobotDocInfo> emonitorRobotDocInfoList = generateEmonitorRobotDocInfo();
            //创建sheet
            WriteSheet robotSheet = EasyExcel.writerSheet(index, "代理运维手册").head(EmonitorRobotDocInfo.class).build();
            //多次写入，最后finish
            excelWriter.write(emonitorRobotDocInfoList, robotSheet);

            index++;

            List<AroundServerDocInfo> aroundServerDocInfoList = generateAroundDocInfo();
            //创建sheet
            WriteSheet aroundSheet = EasyExcel.writerSheet(index, "周边服务运维手册").head(AroundServerDocInfo.class).build();
            //多次写入，最后finish
            excelWriter.write(aroundServerDocInfoList, aroundSheet);
            index++;

            List<MicroServerDocInfo> microServerDocInfoList = generateMicroDocInfo();
            //创建sheet
            WriteSheet microSheet = EasyExcel.writerSheet(index, "微服务运维手册").head(MicroServerDocInfo.class).build();
            //多次写入，最后finish
            excelWriter.write(microServerDocInfoList, microSheet);
            index++;


            List<ElkDocInfo> elkDocInfoList = generateElkDocInfo();
            // Only the elk sheet is skipped when it has no rows; the other four sheets are written
            // even when their lists are empty.
            if(!CollectionUtils.isEmpty(elkDocInfoList)){
                //创建sheet
                WriteSheet elkSheet = EasyExcel.writerSheet(index, "elk运维手册").head(ElkDocInfo.class).build();
                //多次写入，最后finish
                excelWriter.write(elkDocInfoList, elkSheet);
                index++;
            }

        } catch (Exception e) {
            LogUtil.writeLog("EmonitorDoc", "", "err generate EmonitorDoc.xlsx : " + XcUtils.getExceptionString(e));
            e.printStackTrace();
            // Any failure in building the rows or writing the sheets ends here, so a partly
            // written file may remain on disk.
            return false;
        }
        return true;
    }

    /**
     * Emits at most one row: the first machine whose name equals the main-node label, then stops
     * searching.
     */
    private List<EmonitorDocInfo> generateEmonitorDocInfo() {
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();
        String separator = File.separator;

        List<EmonitorDocInfo> emonitorDocInfoList = new ArrayList<>();
        for (MachineInfo machineInfo : allMachinInfo) {
            // The name match is exact. A machine with a differently spelled name lands on the
            // robot sheet instead.
            if ("运维平台主节点".equals(machineInfo.getMachineName())) {
                // Paths depend on the server type. With Tomcat, the scripts sit in the platform
                // root (root/start.sh). Otherwise they sit in monitorMidPath (for example
                // monitorMidPath/startMonitor.sh), and midPath follows the same choice.
                emonitorDocInfoList.add(
                        EmonitorDocInfo.builder()
                                .ip(machineInfo.getIp())
                                .machineName(machineInfo.getMachineName())
                                .midType(PlatformConfigHelper.midTypeEnum.getMidType())
                                .midPath(PlatformConfigHelper.isTomcat() ? AnsibleConfig.E_MONITOR_ROOT_PATH: PlatformConfigHelper.monitorMidPath)
                                .path(machineInfo.getMonitorDir())
                                .startSh(PlatformConfigHelper.isTomcat() ? AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "start.sh" : PlatformConfigHelper.monitorMidPath + separator + "startMonitor.sh")
                                .stopSh(PlatformConfigHelper.isTomcat() ? AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "stop.sh" : PlatformConfigHelper.monitorMidPath + separator + "stopMonitor.sh")
                                .restartSh(PlatformConfigHelper.isTomcat() ? AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "restart.sh" : PlatformConfigHelper.monitorMidPath + separator + "restartMonitor.sh")
                                .build()
                );
                break;
            }
        }
        return emonitorDocInfoList;
    }

    /**
     * Every machine except those named with the main-node label gets a row, so this is the
     * complement of generateEmonitorDocInfo's filter.
     */
    private List<EmonitorRobotDocInfo> generateEmonitorRobotDocInfo() {
        List<MachineInfo> allMachinInfo = MachineInfoManager.getInstance().getAllMachinInfo();

        List<EmonitorRobotDocInfo> emonitorRobotDocInfoList = new ArrayList<>();
        for (MachineInfo machineInfo : allMachinInfo) {
            if (!"运维平台主节点".equals(machineInfo.getMachineName())) {
                // Script paths join the monitor directory with a literal "/", so a directory of
                // /opt/m yields /opt/m/robotStart.sh whatever the platform separator is.
                emonitorRobotDocInfoList.add(
                        EmonitorRobotDocInfo.builder()
                                .ip(machineInfo.getIp())
                                .machineName(machineInfo.getMachineName())
                                .path(machineInfo.getMonitorDir())
                                .startSh(machineInfo.getMonitorDir() + "/robotStart.sh")
                                .stopSh(machineInfo.getMonitorDir() + "/robotStop.sh")
                                .build()
                );
            }
        }
        return emonitorRobotDocInfoList;
    }


    /**
     * Builds one row per E10_MICRO server and adds a logs directory under the server's own
     * directory.
     */
    private List<MicroServerDocInfo> generateMicroDocInfo() {
        List<ServerInfo> allServerInfos = getAllServerInfos();
        List<MicroServerDocInfo> microServerDocInfoList = new ArrayList<>();
        for (ServerInfo serverInfo : allServerInfos) {
            if ("E10_MICRO".equals(serverInfo.getServertype())) {
                MicroServerDocInfo microServerDocInfo = new MicroServerDocInfo();
                // Spring copies every property whose name and type match between ServerInfo and
                // the row class; properties set explicitly afterwards overwrite any copied value.
                BeanUtils.copyProperties(serverInfo, microServerDocInfo);
                microServerDocInfo.setLogPath(serverInfo.getServerDir() + "/logs");
                // The IP comes from the owning machine record rather than from the server record
                // itself.
                microServerDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                microServerDocInfoList.add(microServerDocInfo);
            }
        }
        microServerDocInfoList = microServerDocInfoList.stream()
                .sorted(Comparator.comparing(MicroServerDocInfo::getIp)).collect(Collectors.toList());
        return microServerDocInfoList;
    }

    /**
     * Same steps as the micro builder but filtered on E10_ELK and with no log path; an empty
     * result makes generate omit the elk sheet.
     */
    private List<ElkDocInfo> generateElkDocInfo() {
        List<ServerInfo> allServerInfos = getAllServerInfos();
        List<ElkDocInfo> elkDocInfoList = new ArrayList<>();
        for (ServerInfo serverInfo : allServerInfos) {
            if ("E10_ELK".equals(serverInfo.getServertype())) {
                ElkDocInfo elkDocInfo = new ElkDocInfo();
                BeanUtils.copyProperties(serverInfo, elkDocInfo);
                elkDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                elkDocInfoList.add(elkDocInfo);
            }
        }
        elkDocInfoList = elkDocInfoList.stream()
                .sorted(Comparator.comparing(ElkDocInfo::getIp)).collect(Collectors.toList());
        return elkDocInfoList;
    }



    /**
     * Same steps for around_server records; its sheet is written even when no such server exists.
     */
    private List<AroundServerDocInfo> generateAroundDocInfo() {
        List<ServerInfo> allServerInfos = getAllServerInfos();
        List<AroundServerDocInfo> aroundDocInfoList = new ArrayList<>();
        for (ServerInfo serverInfo : allServerInfos) {
            // The type match is case-sensitive and exact, like the E10_MICRO and E10_ELK checks.
            if ("around_server".equals(serverInfo.getServertype())) {
                AroundServerDocInfo aroundServerDocInfo = new AroundServerDocInfo();
                BeanUtils.copyProperties(serverInfo, aroundServerDocInfo);
                aroundServerDocInfo.setIp(serverInfo.getMachineInfo().getIp());
                aroundDocInfoList.add(aroundServerDocInfo);
            }
        }
        aroundDocInfoList = aroundDocInfoList.stream()
                .sorted(Comparator.comparing(AroundServerDocInfo::getIp)).collect(Collectors.toList());
        return aroundDocInfoList;
    }
}
