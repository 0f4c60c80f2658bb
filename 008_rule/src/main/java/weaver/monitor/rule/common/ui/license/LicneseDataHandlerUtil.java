package weaver.monitor.rule.common.ui.license;

import java.text.SimpleDateFormat;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;

public class LicneseDataHandlerUtil {

    private static Logger logger = Logger.getLogger(LicneseDataHandlerUtil.class);
    /**
     * 插入security
     */
    public static boolean insertIntoSecurityDB(String real_security_name) {
        // The port 9081 is fixed, so only the host part of the stored URL follows the cluster
        // configuration.
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        // dev_ops_url的地址
        String url = "http://"+ ip +":9081" ;
        // 更新dev_ops_url的时间
        String update_time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(System.currentTimeMillis());
        logger.info("real_security_name:" + real_security_name);
        String serverId = "";


        //获取安全服务的serverId
        try {
            // When several servers share the name, the id of the first returned entry is used.
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);

            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.info("根据real_security_name：" + real_security_name + "获取不到安全服务信息");
                return false;
            } else {
                serverId = securityInfoList.get(0).getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("根据real_security_name：" + real_security_name + ",获取安全服务信息抛出异常" + e.toString());
            return false;
        }

        //构建执行的脚本
        String updateSql = "update ec_version set dev_ops_url = '" + url + "', update_time = '" + update_time + "'";
        logger.info("根据serverId:" + serverId + "//获取数据库信息执行脚本到安全服务数据库updateSql:" + updateSql);
        CloudDBUtilsE10 dbUtilsE10 = new CloudDBUtilsE10();
        try {
            // Reaching the next line means the call returned normally. That is the only condition
            // under which this method reports true.
            dbUtilsE10.executeSqlNew(serverId, updateSql, false, null);
            logger.info("执行初始化插入安全服务所在数据库信息成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("--向安全服务所在数据库插入数据抛出异常-" + e.toString());
            return false;
        }
    }

    /**
     * 插入security
     */

    public static boolean insertIntoSecurityDB() {
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        // dev_ops_url的地址
        String url = "http://" + ip + ":9081";
        // 更新dev_ops_url的时间
        String update_time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(System.currentTimeMillis());
        ServerInfo serverInfo = null;

        //获取安全服务名
        String real_security_name = null;
        try {
            // Any exception during name resolution ends the method with false before any lookup or
            // update. A null name is passed on to the server lookup unchanged.
            real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("无法根据 MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER)获取安全服务名:");
            return false;
        }

        logger.info("real_security_name:" + real_security_name);
        String serverId = "";


        //获取安全服务的serverId
        try {
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);

            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.info("根据real_security_name：" + real_security_name + "获取不到安全服务信息");
                return false;
            } else {
                serverId = securityInfoList.get(0).getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("根据real_security_name：" + real_security_name + ",获取安全服务信息抛出异常" + e.toString());
            return false;
        }

        //构建执行的脚本
        String updateSql = "update ec_version set dev_ops_url = '" + url + "', update_time = '" + update_time + "'";
        logger.info("根据serverId:" + serverId + "//获取数据库信息执行脚本到安全服务数据库updateSql:" + updateSql);
        CloudDBUtilsE10 dbUtilsE10 = new CloudDBUtilsE10();
        try {
            dbUtilsE10.executeSqlNew(serverId, updateSql, false, null);
            logger.info("执行初始化插入安全服务所在数据库信息成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("--向安全服务所在数据库插入数据抛出异常-" + e.toString());
            return false;
        }
    }

}
