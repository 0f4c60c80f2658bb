/*
 * Checks each Elasticsearch server record from the base class and appends the results to a
 * caller-supplied list of EnvCheckInfo entries. For each server, jvmCheck reads config/jvm.options
 * under its install path and takes the uncommented Xms and Xmx lines. It converts both to
 * gigabytes and records FALSE entries for a mismatch or an undersized heap, or a TRUE entry when
 * the size check passes. indexCheck then queries the node's _cat/indices endpoint and stores the
 * raw reply, or the exception text, as an INFO entry. The list is the only shared state and is
 * changed in place, with each server's JVM entries added before its index entry.
 */
package weaver.monitor.rule.common.ui.check.service.elasticsearch;

import cn.hutool.http.HttpUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;
import weaver.monitor.rule.common.util.XcUtils;

public class ElasticsearchCheckService extends BaseCheckService {

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        List<ServerInfo> elasticsearch = queryServerInfo("elasticsearch");
        // An empty server list adds nothing, and a null list would throw here.
        for(ServerInfo serverInfo:elasticsearch){
            String ip = serverInfo.getMachineInfo().getIp();
            String serverport = serverInfo.getServerport();
            String servertype = serverInfo.getServertype();
            String installPath = serverInfo.getInstallPath();
            jvmCheck(envCheckInfoList,ip,servertype,installPath);
            indexCheck(envCheckInfoList,ip,serverport,installPath);

        }
    }

    private void indexCheck(List<EnvCheckInfo> envCheckInfoList, String ip, String serverport, String installPath) {
        String response = "";
        try {
            // Asks for the index name (i) and memory (tm) columns with a header row, sorted by
            // memory in descending order. The body is stored unparsed.
            response = HttpUtil.get("http://" + ip + ":" + serverport + "/_cat/indices?v&h=i,tm&s=tm:desc");
        } catch (Exception e) {
            // A failed request still yields an INFO entry, with the exception text in place of the
            // body, so one unreachable node does not stop the loop.
            response = "检查出现异常" + XcUtils.getExceptionString(e);
        }
        envCheckInfoList.add(EnvCheckInfo
                .builder()
                .ip(ip)
                .reason(response)
                .fix("")
                .result(CheckResultEnum.INFO.getResult())
                .type("elasticsearch索引内存占用")
                .build());
    }

    private void jvmCheck(List<EnvCheckInfo> envCheckInfoList,String ip,String servertype,String installPath) {
        String fileName = installPath + File.separator + "config" + File.separator + "jvm.options";
        String fix = "修改" + ip + "位置上" + fileName + ",将Xms，Xmx设置为相同并为合理值";
        List<String> lineContend = getListByLine(ip, fileName);
        String xms = "";
        String xmx = "";
        for(String str:lineContend){
            // Any line containing '#' anywhere is skipped, and a later matching line overwrites an
            // earlier one, so the last uncommented Xms line wins.
            if(str.contains("Xms") && !str.contains("#")){
                xms = str;
            }
            if(str.contains("Xmx") && !str.contains("#")){
                xmx = str;
            }
        }
        Double xmsSize = getNum(xms);
        Double xmxSize = getNum(xmx);
        // If either setting is missing or has no number, one FALSE entry is added and the size
        // checks are skipped.
        if(xmsSize == null || xmxSize == null){
            envCheckInfoList.add(EnvCheckInfo
                    .builder()
                    .ip(ip)
                    .reason("未查询到xms或者xms配置")
                    .fix(fix)
                    .result(CheckResultEnum.FALSE.getResult())
                    .type("elasticsearch")
                    .build());
            return;
        }
        // values in megabytes are converted to gigabytes
        xmsSize = (xms.endsWith("m") || xms.endsWith("M"))? xmsSize/1024:xmsSize;
        xmxSize = (xmx.endsWith("m") || xmx.endsWith("M"))? xmxSize/1024:xmxSize;

        // Both values are compared after scaling, so 1024m and 1g both become 1.0 and count as
        // equal. A mismatch does not return, so a size entry still follows.
        if(!xmsSize.equals(xmxSize))
            envCheckInfoList.add(EnvCheckInfo
                    .builder()
                    .ip(ip)
                    .reason("elasticsearch xms,xms配置不同," + xms + "   " + xmx)
                    .fix(fix)
                    .result(CheckResultEnum.FALSE.getResult())
                    .type("elasticsearch")
                    .build());

        // Servers of type around_server need at least 2 GB, and all other types need 4 GB. For
        // example, 3g fails here unless the type is around_server.
        if(StringUtils.equals("around_server",servertype)){
            if(xmsSize < 2 || xmxSize < 2){
                envCheckInfoList.add(EnvCheckInfo
                        .builder()
                        .ip(ip)
                        .reason(installPath + "  xms,xms配置小于2g," + "Xmx=" + xmx + ",Xms=" + xms)
                        .fix(fix)
                        .result(CheckResultEnum.FALSE.getResult())
                        .type("elasticsearch")
                        .build());
            }else{
                envCheckInfoList.add(EnvCheckInfo
                        .builder()
                        .ip(ip)
                        .reason(installPath + "  xms,xms配置正常," + "Xmx=" + xmx + ",Xms=" + xms)
                        .fix("")
                        .result(CheckResultEnum.TRUE.getResult())
                        .type("elasticsearch")
                        .build());
            }
        }else{
            // The check fails if either value is below 4, so Xms=4g with Xmx=3g fails even though
            // Xms meets the limit.
            if(xmsSize < 4 || xmxSize < 4){
                envCheckInfoList.add(EnvCheckInfo
                        .builder()
                        .ip(ip)
                        .reason(installPath + "  xms,xms配置小于4g,"+ "Xmx=" + xmx + ",Xms=" + xms)
                        .fix(fix)
                        .result(CheckResultEnum.FALSE.getResult())
                        .type("elasticsearch")
                        .build());
            }else{
                envCheckInfoList.add(EnvCheckInfo
                        .builder()
                        .ip(ip)
                        .reason(installPath + "  xms,xms配置正常," + "Xmx=" + xmx + ",Xms=" + xms)
                        .fix("")
                        .result(CheckResultEnum.TRUE.getResult())
                        .type("elasticsearch")
                        .build());
            }

        }
    }
}
