/*
 * Collects disk capacity figures in megabytes and stores them through
 * EntityDiskMapper.batchInsert, keyed by machine IP. process() runs on each schedule tick, and
 * also once on a background thread started when the class loads. In new-container deployments it
 * first runs df inside each enabled machine's pod, and in every mode it then collects for the
 * local host through getDiskSpace. Both paths parse df output the same way: they skip the header
 * and keep only six-column rows. getDiskSpace creates missing helper scripts with createShell
 * before running them, and on Windows it reads drive roots directly.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * 获取磁盘使用容量并存入
 */
public class DiskSpaceCollectionLocalRule extends CronScheduleRuleTemplate {
	
	private static final Logger LOGGER = Logger.getLogger(DiskSpaceCollectionLocalRule.class);
	/**
	 * Looked up from the Spring context whenever an instance is built, including the instance
	 * created by the static block below.
	 */
	private EntityDiskMapper entityDiskMapper = SpringContextUtil.getBean(EntityDiskMapper.class);
	private static long lastTime = 0L;
	static {
		try {
            // Runs one collection as soon as the class is loaded, on its own thread so loading
            // does not wait on shell commands; any error thrown while starting the thread is
            // discarded.
            new Thread(()->new DiskSpaceCollectionLocalRule().process()).start();
        } catch (Throwable t) {
        }
	}

	@Override
	public void process() {
		try {
			LOGGER.info("执行磁盘空间查询");
			if (ContainerUtil.isNewContainerDeploy()) {
				List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
				for (MachineInfo machineInfo : machineInfos) {
					List<EntityDisk> entityDisks = new ArrayList<EntityDisk>();
					StringBuffer diskInfo = new StringBuffer();
					// 先杀掉残留的diskSpace.sh进程
					String shellPrefix = "ps -fe | grep \"app/cmd/diskSpace.sh\" | grep -v grep |" +
							"tr -s \" \"|cut -d\" \" -f2 | xargs kill -9 > /dev/null 2>&1";
					// Kills leftover diskSpace.sh processes in the pod before sampling, with a
					// 10000 ms timeout; its output is not checked.
					K8s.K8S_COMMON_TOOLS.doCommandInPod(
							shellPrefix,
							machineInfo.getMachineName(),
							10000);
					String result = K8s.K8S_COMMON_TOOLS.doCommandInPod(
							"df -B 1m",
							machineInfo.getMachineName(),
							10000);
					logger.info("space:result:" + result);
					if (StringUtils.isEmpty(result)) {
						logger.error("getDiskSpace error ,result is empty");
						continue;
					}
					// Pod output is split on newlines, and the k counter skips the first line,
					// which is the df header.
					String[] lines = result.split("\\n");
					int k = 0;
					for (String line : lines) {
						if (k == 0) {
							k++;
						} else {
							logger.debug("---DISKINFO-" + line);
							// Filesystem 1M-blocks Used Available Use% Mounted on
							// /dev/sda3 183480 62381 111478 36% /
							String[] items = line.split("\\s+");
							// Only six-column rows are kept, so a mount point containing spaces,
							// or a filesystem name wrapped onto its own line, is skipped. Example:
							// /dev/sda3 183480 62381 111478 36% / gives total 183480, used 62381,
							// unused 121099 and mount point /.
							if (items.length == 6) {
								String devName = items[5];
								int total = 0;
								int used = 0;
								try {
									total = Integer.parseInt(items[1]);
									used = Integer.parseInt(items[2]);
								} catch (Throwable t) {
									logger.error(t.getMessage());
									continue;
								}
								// The unused figure is computed as total minus used, not read from
								// df's Available column.
								int usage = total - used;
								diskInfo.append(devName + ":" + total + ":" + used + ":" + usage);
								diskInfo.append("@");
								EntityDisk entityDisk = new EntityDisk();
								entityDisk.setUsed(used);
								entityDisk.setTotal(total);
								entityDisk.setUnused(usage);
								entityDisk.setShellPath(devName);
								entityDisks.add(entityDisk);
								LOGGER.info("获取到的文件系统"+entityDisks.toString());
							}
						}
					}
					// A pod that yields no parsable rows writes nothing for that machine.
					if (!entityDisks.isEmpty()) {
						entityDiskMapper.batchInsert(entityDisks, machineInfo.getIp());
					}

				}
			}
			// Runs for the local host in every deployment mode, after any pod collection above,
			// with rows keyed by the local intranet IP.
			List<EntityDisk> diskInfos = getDiskSpace();
			LOGGER.info("获取到的文件系统"+diskInfos.toString());
			entityDiskMapper.batchInsert(diskInfos, AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE());
		} catch (Exception e) {
			// Any failure ends the whole run, including pod machines not yet visited, and is only
			// logged.
			logger.error("DiskSpaceCollectionLocalRule error,{}", e.getMessage());
		}
	}


	/**
	 * Returns the local host's disks as EntityDisk rows in megabytes. On Linux it runs
	 * diskSpace.sh, and on Windows it reads the file system roots. Any other OS gives an empty
	 * list, while on Linux a missing script or empty output gives null.
	 */
	public List<EntityDisk> getDiskSpace() {
		logger.info("检测磁盘空间");
		List<EntityDisk> entityDisks = new ArrayList<>();
		// key挂载点的名字
		Map<String, String> systemInfo = new HashMap<>(1);
		// 挂载点:全部空间:使用空间:剩余空间@
		StringBuffer diskInfo = new StringBuffer();
		if (SystemUtils.IS_OS_LINUX) {
			// 此脚本做到三个事情1、获取app/cmd/releaseDf.sh文件路径 2、文件不存在就创建文件 3、杀死对应的名称的进程
			String killShellPath = RuntimeUtil.getMonitorPath() + File.separator + "app" + File.separator + "cmd" + File.separator + "releaseDf.sh";
			// 如果脚本不存在则创建脚本，脚本内容为杀死diskSpace.sh进程
			if (!new File(killShellPath).exists()) {
				createShell(killShellPath, "ps -fe | grep \"app/cmd/diskSpace.sh\" | grep -v grep |tr -s \" \"|cut -d\" \" -f2 | xargs kill -9");
			}
			List<String> releaseDf = new ArrayList<>();
			releaseDf.add("sh");
			releaseDf.add(killShellPath);
			// Kills leftover diskSpace.sh processes before a new one is started, with a 2000 ms
			// timeout.
			UtilShell.getInstance().doLinuxShell(releaseDf, null, "#monitor#", 2000, "releaseDf");
			// df -B 1m 是返回的结果单位是M不是K
			String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "diskSpace.sh");
			if (!new File(shellPath).exists()) {
				createShell(shellPath, "df -B 1m");
			}
			// Checked again because createShell discards IOExceptions, so a script that could not
			// be created is only caught here.
			if (!new File(shellPath).exists()) {
				logger.error("找不到diskSpace.sh 文件", shellPath);
				return null;
			}
			List<String> cmd = new ArrayList<String>();
			cmd.add("sh");
			cmd.add(shellPath);
			String result = UtilShell.getInstance().doLinuxShell(cmd, null, "#monitor#", 2000, "getDiskSpace");
			logger.info("space:result:" + result);
			if (StringUtils.isEmpty(result)) {
				logger.error("getDiskSpace error ,result is empty");
				return null;
			}
			// Splits on the same #monitor# marker passed to doLinuxShell; the first piece is the
			// df header.
			String[] lines = result.split("#monitor#");
			int k = 0;
			for (String line : lines) {
				if (k == 0) {
					k++;
				} else {
					logger.debug("---DISKINFO-" + line);
					// Filesystem 1M-blocks Used Available Use% Mounted on
					// /dev/sda3 183480 62381 111478 36% /
					String[] items = line.split("\\s+");
					if (items.length == 6) {
						String devName = items[5];
						int total = 0;
						int used = 0;
						try {
							total = Integer.parseInt(items[1]);
							used = Integer.parseInt(items[2]);
						} catch (Throwable t) {
							logger.error(t.getMessage());
							continue;
						}
						int usage = total - used;
						diskInfo.append(devName + ":" + total + ":" + used + ":" + usage);
						diskInfo.append("@");
						EntityDisk entityDisk = new EntityDisk();
						entityDisk.setUsed(used);
						entityDisk.setTotal(total);
						entityDisk.setUnused(usage);
						entityDisk.setShellPath(devName);
						entityDisks.add(entityDisk);
					}
				}
			}
		} else if (SystemUtils.IS_OS_WINDOWS) {
			// 列出所有磁盘驱动器根目录
			File[] file = File.listRoots();
			for (File file1 : file) {
				// A root such as C:\ yields the name C.
				String devName = file1.toPath().toString().split(":")[0];
				// Bytes are divided down to megabytes. Converting through parseInt throws
				// NumberFormatException for a drive above Integer.MAX_VALUE megabytes, and that
				// exception leaves the method.
				int total = Integer.parseInt(String.valueOf(file1.getTotalSpace() / 1024 / 1024));
				int usage = Integer.parseInt(String.valueOf(file1.getFreeSpace() / 1024 / 1024));
				// Roots that report zero total space are skipped.
				if (total == 0) {
					continue;
				}
				// Here used is derived from free space, the reverse of the Linux branch.
				int used = total - usage;
				diskInfo.append(devName + ":" + total + ":" + used + ":" + usage);
				diskInfo.append("@");
				EntityDisk entityDisk = new EntityDisk();
				entityDisk.setUsed(used);
				entityDisk.setTotal(total);
				entityDisk.setUnused(usage);
				entityDisk.setShellPath(devName);
				entityDisks.add(entityDisk);
			}
		}
		logger.info("DISKINFO:" + JSONObject.toJSONString(entityDisks));
		return entityDisks;
	}

	/**
	 * 创建脚本
	 */
	private void createShell(String path, String cont) {
		// Overwrites any existing content at path. IOExceptions are discarded, so callers check
		// afterwards whether the file exists.
		File shell = new File(path);
		// 写入脚本内容
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(shell));
			bw.write(cont);
			bw.flush();
			bw.close();
		} catch (IOException e) {
		} finally {
			if (bw != null) {
				// Closes again in case write or flush threw before the close above ran.
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
