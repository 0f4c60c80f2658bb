/*
 * Builds Ansible inventory files (named hosts) for middleware deployments, and switches the active
 * Ansible configuration by copying a prepared variant over /etc/ansible/ansible.cfg. Each host
 * line comes from the monitor's own connection hosts file. getAnsibleInfoByIp returns the line
 * whose first field equals an ip, and getAnsibleByIp falls back to a local-connection line when
 * that ip is the master monitor. buildMiddlewareHost picks a group layout from the middleware
 * type, collects the lines in memory and writes them once to hostPath/hosts. Apart from fixed
 * paths no state is kept, and every host lookup reads the connection hosts file again.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Static helpers only; all paths are fixed and nothing is cached between calls.
 */
public class AnsibleUtil {
	
    private static final Logger logger = Logger.getLogger(AnsibleUtil.class);

	/**
	 * Private constructor so the utility is never instantiated.
	 */
	private AnsibleUtil(){}
    
    /**
     * Live config that both switch methods overwrite; the .json and .default files beside it are
     * only ever read, as copy sources.
     */
    private static String ansibleCfgPath="/etc/ansible/ansible.cfg";
    private static String ansibleCfgJsonPath="/etc/ansible/ansible.cfg.json";
    private static String ansibleCfgDefaultPath="/etc/ansible/ansible.cfg.default";
    
    /**
     * Resolved once when the class loads, from the runtime Ansible conf directory plus the
     * connection hosts file name. Later changes to that directory are not seen.
     */
    private static String emonitorHostsFileName=RuntimeUtil.getAnsibleConfPath()+File.separator+CreateServerService.CONNECTION_HOSTS;
    
    // switch ansible to the json config
    public static boolean ansibleType2Json() {
        // Returns whatever the copy helper reports, so false means ansible.cfg may still hold the
        // previous configuration.
        return FileUtil.copyFileUsingFileChannels(ansibleCfgJsonPath, ansibleCfgPath);
    }

    // switch ansible back to the default config
    public static boolean ansibleType2Default() {
        // Mirror of ansibleType2Json with the .default file as source; calling one after the other
        // toggles the active config.
        return FileUtil.copyFileUsingFileChannels(ansibleCfgDefaultPath, ansibleCfgPath);
    }
	
	/**
	 * Writes the ansible hosts file for a middleware.
	 * @param middlewareType middleware type.
	 * @param hostPath directory of the hosts file.
	 * @param ips node ips.
	 * @return true when the hosts file was written; false if ips is null or writing failed.
	 */
	public static boolean buildMiddlewareHost(String middlewareType,String hostPath,List<String> ips) {
        // Stays false on every path except the explicit returns below. An unknown middleware type,
        // null ips, or any exception caught at the end therefore all yield false.
        boolean success = false;
	    try {
            // Only null is rejected here. An empty list passes: types that read ips.get(0) (nacos,
            // redis_cluster) throw and end up returning false, while the plain loop types write a
            // file with just the group header and return true.
            if (ips == null) {
                logger.error("\u751f\u6210\u4e2d\u95f4\u4ef6host\u6587\u4ef6\u5931\u8d25\uff01\u539f\u56e0\u4e3aips\u4e3a\u7a7a\uff01");
                success = false;
            } else if ("nacos".equals(middlewareType)) {
                // all ips go to [nacos], the first ip also to [mysql]
                List<String> hostsTxtList = new ArrayList<>();
                // Example for ips [a, b]: lines "[nacos]", a-line, b-line, "", "[mysql]", a-line,
                // "". The first ip serves both groups.
                hostsTxtList.add("[nacos]");
                for (String ip : ips) {
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }
                // Blank line separates the two inventory groups in the written file.
                hostsTxtList.add("");

                String firstIp = ips.get(0);
                hostsTxtList.add("[mysql]");
                hostsTxtList.add(getAnsibleByIp(firstIp));
                hostsTxtList.add("");

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("elasticsearch".equals(middlewareType)) {
                //[elasticsearch]
                //10.10.1.33
                //10.10.1.34
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[elasticsearch]");
                for (String ip : ips) {
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("nginx".equals(middlewareType)) {
                //[nginx-master]
                //10.34.4.15
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[nginx-master]");
                for (String ip : ips) {
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("zookeeper".equals(middlewareType)) {
                //[zookeeper-nodes]
                //10.10.1.33 zookeeper_id=1
                //10.10.1.34 zookeeper_id=2
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[zookeeper-nodes]");
                // Index-based loop because the id is derived from list position. For ips [x, y,
                // z], z gets zookeeper_id=3, so reordering the input changes node ids.
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip) + " zookeeper_id=" + (i + 1);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("kafka".equals(middlewareType)) {
                //[kafka-master]
                //10.10.1.33 kafka_broker_id=1
                //10.10.1.34 kafka_broker_id=2
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[kafka-master]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    // Broker ids follow the same 1-based position rule as zookeeper_id above.
                    String ansibleInfo = getAnsibleByIp(ip) + " kafka_broker_id=" + (i + 1);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("mongodb".equals(middlewareType)) {
                // the first ip is the master, the remaining ips are replicas
                List<String> hostsTxtList = new ArrayList<>();

                // Exactly one node: it is the master and the only child of the mongo group. For an
                // empty list neither branch runs and an empty file is written.
                if (ips.size() == 1) {
                    hostsTxtList.add("[mongo_master]");
                    String ansibleInfo = getAnsibleByIp(ips.get(0)) + " mongodb_master=True";
                    hostsTxtList.add(ansibleInfo);
                    hostsTxtList.add("");

                    //[mongo:children] contains mongo_master
                    hostsTxtList.add("[mongo:children]");
                    hostsTxtList.add("mongo_master");
                }

                if (ips.size() > 1) {
                    //mongo_master
                    hostsTxtList.add("[mongo_master]");
                    String ansibleMasterInfo = getAnsibleByIp(ips.get(0)) + " mongodb_master=True";
                    hostsTxtList.add(ansibleMasterInfo);
                    // Removes the master from the caller's own list, so the caller sees its list
                    // shortened by one after this call. For [a, b, c] the replicas loop then sees
                    // [b, c].
                    ips.remove(0);

                    //mongo_replicas
                    hostsTxtList.add("[mongo_replicas]");
                    for (int i = 0; i < ips.size(); i++) {
                        String ip = ips.get(i);
                        String ansibleInfo = getAnsibleByIp(ip) + " host_type=replica";
                        hostsTxtList.add(ansibleInfo);
                    }

                    //[mongo:children] contains mongo_master and mongo_replicas
                    hostsTxtList.add("[mongo:children]");
                    hostsTxtList.add("mongo_master");
                    hostsTxtList.add("mongo_replicas");
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("rabbitmq".equals(middlewareType)) {
                // the ip at the start of each host line is replaced by a weaver host name
                List<String> hostsTxtList = new ArrayList<>();
                if (ips.size() == 1) {
                    hostsTxtList.add("[rabbidz-master]");
                    String ansibleInfo = getAnsibleByIp(ips.get(0));
                    String hostName = "weaver";

                    // replaceFirst treats the ip as a regular expression, so each dot matches any
                    // character. The line always begins with this ip, because the lookups return
                    // lines whose first field is the ip, so the match replaced is that leading
                    // address.
                    ansibleInfo = ansibleInfo.replaceFirst(ips.get(0), hostName);

                    hostsTxtList.add(ansibleInfo);
                    hostsTxtList.add("");

                    //[rabbidz:children] contains rabbidz-master
                    hostsTxtList.add("[rabbidz:children]");
                    hostsTxtList.add("rabbidz-master");
                }

                if (ips.size() > 1) {
                    new HashMap<>();
                    //rabbidz-master
                    hostsTxtList.add("[rabbidz-master]");
                    String ansibleMasterInfo = getAnsibleByIp(ips.get(0));
                    String hostName = "weaver1";
                    // Multi-node layout numbers hosts from weaver1, unlike the single-node name
                    // weaver.
                    ansibleMasterInfo = ansibleMasterInfo.replaceFirst(ips.get(0), hostName);
                    hostsTxtList.add(ansibleMasterInfo);
                    hostsTxtList.add("");

                    //rabbidz-slave nodes are named weaver2, weaver3...
                    ips.remove(0);

                    hostsTxtList.add("[rabbidz-slave]");
                    for (int i = 0; i < ips.size(); i++) {
                        String ip = ips.get(i);
                        String ansibleInfo = getAnsibleByIp(ip);
                        // If getAnsibleByIp returned null for an unconfigured non-master ip, this
                        // call throws, and the method returns false through the catch.
                        ansibleInfo = ansibleInfo.replaceFirst(ip, "weaver" + (i + 2));
                        hostsTxtList.add(ansibleInfo);
                    }
                    hostsTxtList.add("");

                    //[rabbidz:children] contains rabbidz-master and rabbidz-slave
                    hostsTxtList.add("[rabbidz:children]");
                    hostsTxtList.add("rabbidz-master");
                    hostsTxtList.add("rabbidz-slave");

                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("redis".equals(middlewareType)) {
                //[redis-master]
                //10.x.x.x
                List<String> hostsTxtList = new ArrayList<>();
                // One node goes straight into [redis-master]; an empty list writes an empty file
                // and still returns true.
                if (ips.size() == 1) {
                    hostsTxtList.add("[redis-master]");
                    String ansibleInfo = getAnsibleByIp(ips.get(0));
                    hostsTxtList.add(ansibleInfo);
                }
                if (ips.size() > 1) {
                    // several nodes are set up as a redis cluster
                    redisCluster(ips, hostsTxtList);
                }
                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;

            } else if ("redis_cluster".equals(middlewareType)) {
                //[redis-master]
                //10.x.x.x
                //
                //[redis-cluster-manage]
                //manage-10.x.x.x
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[redis-master]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }
                hostsTxtList.add("");
                hostsTxtList.add("[redis-cluster-manage]");
                String manageHost = "manage-" + getAnsibleByIp(ips.get(0));
                hostsTxtList.add(manageHost);

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;

            } else if ("skywalking".equals(middlewareType)) {
                //[skywalking]
                //10.34.4.70
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[skywalking]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;

            } else if ("kibana".equals(middlewareType)) {
                //[kibana]
                //10.x.x.x zookeeper_id=1
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[kibana]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    // kibana and logstash entries also carry a 1-based zookeeper_id taken from
                    // list position, exactly as the zookeeper branch does.
                    String ansibleInfo = getAnsibleByIp(ip) + " zookeeper_id=" + (i + 1);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("logstash".equals(middlewareType)) {
                //[logstash]
                //10.x.x.x zookeeper_id=1
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[logstash]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip) + " zookeeper_id=" + (i + 1);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;

            } else if ("libreoffice".equals(middlewareType)) {
                //[libreoffice-nodes]
                //10.34.x.x
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[libreoffice-nodes]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("fonts".equals(middlewareType)) {
                //[fonts-nodes]
                //10.34.x.x
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[fonts-nodes]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            } else if ("chrome".equals(middlewareType)) {
                //[chrome-nodes]
                //10.34.x.x
                List<String> hostsTxtList = new ArrayList<>();
                hostsTxtList.add("[chrome-nodes]");
                for (int i = 0; i < ips.size(); i++) {
                    String ip = ips.get(i);
                    String ansibleInfo = getAnsibleByIp(ip);
                    hostsTxtList.add(ansibleInfo);
                }

                String hostsFileName = hostPath + File.separator + "hosts";
                FileUtil.writeToFile(hostsFileName, hostsTxtList);
                return true;
            }
        }catch (Exception e) {
	        // Any runtime error, such as an index error from ips.get(0) on an empty list or a
	        // failure inside FileUtil.writeToFile, is logged here and the method returns false.
	        logger.error("Unexpected error occur at buildMiddlewareHost of AnsibleUtil, cause: ", e);
        }
		
		return success;
	}
	
	// redis master/slave/sentinel layout
	private static void redisSentinel(List<String> ips,List<String> hostsTxtList) {

        //redis-master is the first ip
        hostsTxtList.add("[redis-master]");
        // Master is the first ip's line. It is kept in ansibleMasterInfo because the sentinel
        // group reuses it after the list has been shortened.
        String ansibleMasterInfo = getAnsibleByIp(ips.get(0));
        hostsTxtList.add(ansibleMasterInfo);
        hostsTxtList.add("");

        //redis-slave lines are prefixed with 'slave-'
        ips.remove(0);
        hostsTxtList.add("[redis-slave]");
        for (int i = 0; i < ips.size(); i++) {
            String ip = ips.get(i);
            String ansibleInfo = "slave-"+getAnsibleByIp(ip);
            hostsTxtList.add(ansibleInfo);
        }
        hostsTxtList.add("");

        //[redis-sentinel] holds every node prefixed with 'sentinel-'
        hostsTxtList.add("[redis-sentinel]");
        // The sentinel group holds every node, master first, each line prefixed "sentinel-". For
        // [a, b] it gets "sentinel-" + a-line and "sentinel-" + b-line.
        hostsTxtList.add("sentinel-" + ansibleMasterInfo);
        for (int i = 0; i < ips.size(); i++) {
            String ip = ips.get(i);
            String ansibleInfo = "sentinel-"+getAnsibleByIp(ip);
            hostsTxtList.add(ansibleInfo);
        }
	}
	
	/**
	 * Cluster layout: every node listed as a master, then the first node as cluster manager. The
	 * list is read but not modified.
	 */
	private static void redisCluster(List<String> ips,List<String> hostsTxtList) {

        //redis-master holds every ip
        hostsTxtList.add("[redis-master]");
        for (String ip : ips) {
            String ansibleMasterInfo = getAnsibleByIp(ip);
            hostsTxtList.add(ansibleMasterInfo);
            // Writes a blank line after each master entry, not just after the group.
            hostsTxtList.add("");
        }
        
        //[redis-cluster-manage] is the first ip
        hostsTxtList.add("[redis-cluster-manage]");
        String ansibleMasterInfo = getAnsibleByIp(ips.get(0));
        hostsTxtList.add(ansibleMasterInfo);
	}
	
	public static String getAnsibleByIp(String ip) {
		
		String ansibleInfoByIp = getAnsibleInfoByIp(ip);
		
		if (StringUtils.isEmpty(ansibleInfoByIp)) {
			// not configured: the master monitor connects locally
			boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
			if (isMaster) {
				String ansible=ip+" ansible_host='"+ip+"' ansible_connection=local";
				return ansible;
			}
		}
		
		return ansibleInfoByIp;
		
	}

	// line of the emonitor hosts file whose first field is the ip
	public static String getAnsibleInfoByIp(String ip) {
		
		// Re-opened on every call; there is no caching, so edits to the file take effect on the
		// next lookup.
		File file=new File(emonitorHostsFileName);
    	
    	// A missing file is treated as "not configured" rather than as an error.
    	if(!file.exists())
    		return null;

		List<String> contents = FileUtil.getLineContend(file, "UTF-8");
		for(int i=0;i<contents.size();i++) {
			String content=contents.get(i).trim();
			if (content.startsWith(ip)) {
				String[] split = content.split("\\s");

				// Logged for every prefix match, including ones then rejected by the exact
				// comparison.
				LogUtil.writeLog("通过ansible配置获取的ip为"+ split[0] +"，当前入参ip为："+ip);
				
				if (split[0].equals(ip)) {
					// Returns the first exact match, trimmed, with all of its Ansible variables
					// kept. Later duplicate lines for the same ip are ignored.
					return content;
				}
			}	
		}
		return null;
	}
	
	// all ips configured in the emonitor hosts file
	public static List<String> getAllAnsibleConfIp() {
		// Never returns null; a missing file or a file without matches gives an empty list.
		List<String> rs = new ArrayList();

		File file=new File(emonitorHostsFileName);

		if(!file.exists())
			return rs;

		List<String> contents = FileUtil.getLineContend(file, "UTF-8");
		for(String s : contents){
			String content = s.trim();
			String[] stringContents = content.split("\\s");
			// Single-field lines are skipped. This covers group headers like "[nacos]", bare
			// hostnames, and blank lines, since "".split yields one empty field.
			if (stringContents.length == 1) {
				continue;
			} else {
				String ip = stringContents[0];
				// Skips a header row whose first column is literally "ip".
				if (ip.equals("ip")) {
					continue;
				}
				String[] ipSegmentArr = ip.split("\\.");
				if (ipSegmentArr.length != 4) {
					continue;
				}
				// Duplicates are kept; an ip listed on two lines appears twice, in file order.
				rs.add(ip);
			}
		}
		return rs;
	}
}
