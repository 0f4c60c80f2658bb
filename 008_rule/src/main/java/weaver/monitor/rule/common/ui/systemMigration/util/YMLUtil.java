/*
 * Writes an im-proxy YAML file with one proxy entry per IM node IP, then reports success only if a
 * regular file exists at the path. Entries share fixed settings and differ only in sequential id
 * and IP.
 */
package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YMLUtil {

    /**
     * 生成proxy.yml文件
     * @param ymlPath          [String]生成文件路径
     * @param imNodeIpList          [List<String>]存储IM节点IP地址
     * @return               [boolean]结果
     */
    public static boolean writerForYml(String ymlPath, List<String> imNodeIpList) {
        // A null list returns false before anything is written.
        if(null == imNodeIpList || imNodeIpList.size() < 0){
            SystemMigrationLogger.info("未获取到需要迁移的IM节点信息imNodeIpList为空:");
            return false;
        }
        // 获取IM节点信息
        int length = imNodeIpList.size();
        Map<String,Object> dataRes = new HashMap<>();
        List<Map<String,Object>> list = new ArrayList<>();
        // With two IPs, the entries get ids 1 and 2, both in group 1 on port 30000.
        for(int i = 0;i < length; i++){
            // LinkedHashMap keeps the keys in insertion order, so each entry is written with
            // groupId first and port last.
            Map<String,Object> data = new LinkedHashMap<>();
            data.put("groupId", 1);
            data.put("id", i + 1);
            data.put("heartRT", 2);
            data.put("heartWT", 2);
            data.put("status", 0);
            data.put("weight", 1);
            SystemMigrationLogger.info("处理proxy新增IP:"+imNodeIpList.get(i));
            data.put("ip", imNodeIpList.get(i));
            data.put("port",30000);
            list.add(data);
        }
        dataRes.put("im-proxy" , list);
        SystemMigrationLogger.info("未成功生成proxy.yml文件:"+ymlPath+"///信息条数list.size:"+list.size());
        Yaml yaml = new Yaml();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        yaml = new Yaml(options);
        // An IOException is only printed, so the existence check below decides the result; a file
        // already at the path also counts.
        try (FileWriter writer = new FileWriter(ymlPath)) {
            yaml.dump(dataRes, writer);
            SystemMigrationLogger.info("YAML文件生成成功！");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(new File(ymlPath).exists() && new File(ymlPath).isFile()) {
            SystemMigrationLogger.info("该文件存在："+ymlPath);
            return true;
        }else {
            SystemMigrationLogger.info(ymlPath+"文件不存在,生成失败");
            return false;
        }
    }

}
