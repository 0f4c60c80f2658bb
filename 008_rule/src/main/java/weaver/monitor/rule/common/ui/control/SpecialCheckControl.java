/*
 * Dispatches POST requests, by operation name, to handlers for a server-monitoring console. The
 * handlers cover CPU-heavy thread lookup and killing, scheduled restarts of apps and containers,
 * log settings and collection, heap dumps, license checks, cluster deployment, and reading or
 * changing middleware and database configuration. doPost compares the operation string with each
 * known name in turn and unpacks fields from the request body map. It then either acts on this
 * node or, when the target sits on another machine, forwards the call through
 * HttpClient.doPostSecurity and reads back a JSON map with status and data fields. The static
 * threadIdMain map ties an appId to the thread handling a forwarded dump, so a later stop request
 * can kill that thread.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.EmonitorSelfLogCollectReq;
import weaver.monitor.rule.common.serverOperation.CPUDataVO;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.bean.ConfigOption;
import weaver.monitor.rule.common.ui.cluster.CreateDump;
import weaver.monitor.rule.common.ui.deploy.DeployCacheSync;
import weaver.monitor.rule.common.ui.deploy.DeployResinNginx;
import weaver.monitor.rule.common.ui.deploy.DeployShareDisk;
import weaver.monitor.rule.common.ui.deploy.DeployTestConn;
import weaver.monitor.rule.common.ui.deploy.change.DeployChange;
import weaver.monitor.rule.common.ui.deploy.vo.DeployHostVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployMsg;
import weaver.monitor.rule.common.ui.deploy.vo.DeployNginxVo;
import weaver.monitor.rule.common.ui.deploy.vo.DeployShareDiskVo;
import weaver.monitor.rule.common.ui.language.MutiLanguage;
import weaver.monitor.rule.common.ui.license.LicenseSubmit;
import weaver.monitor.rule.common.ui.license.VoLicense;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.EmonitorSelfLogCollectService;
import weaver.monitor.rule.common.ui.services.ImSpecServerInfoService;
import weaver.monitor.rule.common.ui.services.LogManagementService;
import weaver.monitor.rule.common.ui.services.NacosConfigManageService;
import weaver.monitor.rule.common.ui.services.SpecialCheckService;
import weaver.monitor.rule.common.ui.services.SystemLogServer;
import weaver.monitor.rule.common.ui.services.WeiXinService;
import weaver.monitor.rule.common.ui.services.container.ContainerServerOpService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ThreadUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.RsaUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.YamlUtil;
import weaver.monitor.vo.input.CreateLogIptVO;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 迭代的一些特殊检查项
 */
public class SpecialCheckControl extends BaseControl{
	/**
	 * Service handles are fetched once at class load and shared by every instance and every
	 * request thread that runs doPost.
	 */
	private static SystemLogServer systemLogServer = SystemLogServer.getInstance();
	private static final CreateDump createDump = CreateDump.getInstance();
	private static final LicenseSubmit licenseSubmit = LicenseSubmit.getInstance();
	private static final MutiLanguage mutiLanguage = MutiLanguage.getInstance();
	private static final DeployChange deployChange = DeployChange.getInstance();
	private static WeiXinService weiXinService = WeiXinService.getInstance();
	private static EmonitorSelfLogCollectService emonitorSelfLogCollectService = EmonitorSelfLogCollectService.getInstance();
	/**
	 * Unlike the static fields above, this handle is set per instance when the control is built;
	 * getAllLogManagerMsg.json also calls LogManagementService.getInstance directly before using
	 * it.
	 */
	LogManagementService logManagementService = LogManagementService.getInstance();
	/**
	 * Maps an appId to the id of the request thread handling a forwarded dump. getDump.json writes
	 * the entry only after the remote call returns, so it exists while the reply is parsed and the
	 * file is downloaded, and removes it in its finally block. stopDump.json reads it to kill that
	 * thread when the remote stop does not report success. A concurrent map is used because
	 * separate request threads write and read it.
	 */
	private static final Map<String, Long>  threadIdMain = new ConcurrentHashMap<>();
	
	/**
	 * Returns the result of the branch whose name equals operation, or null when none matches.
	 * Many values are read as requestBody.get(key) + "", so a missing key becomes the literal
	 * string "null" rather than null. Some branches wrap failures in
	 * HttpInternalServerErrorException, while others let exceptions such as ClassCastException or
	 * NumberFormatException escape as thrown.
	 */
	public Object doPost(String operation, HttpServletRequest request,HttpServletResponse response, Map<String, Object> requestBody) {
		if("getCpuInfoList.json".equals(operation)) {
			try {
				// A null list is returned as is; a non-null list is sorted in place before being
				// wrapped.
				List<CPUDataVO> items = serverOperation.captureAppCPUDatas(10f, requestBody);
				if (items != null) {
                    // The comparator returns -1 when o1 has the larger sumRatio, which gives
                    // descending order. For example, ratios 5, 30 and 12 become 30, 12, 5. Equal
                    // ratios return 0 and keep their order, because Collections.sort is stable.
                    Collections.sort(items, new Comparator<CPUDataVO>() {
                        @Override
                        public int compare(CPUDataVO o1, CPUDataVO o2) {
                            if (o1.sumRatio > o2.sumRatio) {
                                return -1;
                            } else if(o1.sumRatio < o2.sumRatio){
                                return 1;
                            }
                            return 0;
                        }
                    });
                }
				return HttpResponse.createInstance(items);
				
			} catch (Throwable t) {
				throw new HttpInternalServerErrorException("查询cpu list异常", t);
			}
		}else if("killCpuUrl.json".equals(operation)) {
			try {
				// Unchecked cast: the body must hold a JSON array of strings under urls.
				List<String> urls = (List<String>)requestBody.get("urls");
				int count;
				// An ID of -1 kills matching threads on this node; any other value is treated as
				// the target server id and the kill is forwarded there. A missing ID becomes
				// "null", and the resulting NumberFormatException is wrapped below.
				if(Integer.parseInt(requestBody.get("ID")+"") == -1) {
					count = serverOperation.killThreadsByUrl(urls);
					
				} else {
					Map<String, Object> data = new HashMap<String, Object>();
					// All URLs are joined with no separator into a single string, which is then
					// URL-encoded with the one-argument encode, which uses the platform default
					// charset.
					data.put("urls", URLEncoder.encode(StringUtils.join(urls, ""))); 
					String respon = HttpClient.doPostSecurity("KILLTHREADS",requestBody.get("ID")+"", data);
					Map<String, Object> map = JsonUtil.toObjectMap(respon);
					// The remote reply's data field is read as the killed count; trim drops
					// surrounding whitespace before parsing.
					count = Integer.parseInt((map.get("data")+"").trim());
				}
				return HttpResponse.createInstance(count);
				
			} catch (Throwable t) {
				throw new HttpInternalServerErrorException("查杀消耗cpu的项目异常", t);
			}
		} else if("restartSave.json".equals(operation)) {
			try {
				String date = requestBody.get("date") + "";
				String times = requestBody.get("times") + "";
				int isrepart = Integer.parseInt(requestBody.get("isrepart") + "");
				// An isrepart of 0 discards the client's date and uses the one baseDbService
				// derives from times; any other value keeps the given date.
				if (isrepart == 0) {
					date = baseDbService.getRestartDate(times);
				}
				String appIds = requestBody.get("appIds") + "";
				// appIds is split on commas, and each id gets its own saved row with the same
				// date, times and isrepart. A missing appIds yields the single id "null".
				String[] appIdArr = appIds.split(",");
				int len = appIdArr.length;
				for (int i = 0; i < len; i++) {
					String appId = appIdArr[i];
					baseDbService.restartSave(appId, date, times, isrepart);
				}
				return HttpResponse.createInstance(null);
	
			} catch (Throwable t) {
				throw new HttpInternalServerErrorException("获取定时重启列表数据异常", t);
			}
		}else if ("containerRestartTable.json".equals(operation)) {
			//容器定时重启表格数据
			return HttpResponse.createInstance(ContainerServerOpService.getInstance().getAllRestartConfig());
		}else if ("containerRestartSave.json".equals(operation)) {
			//容器定时重启新增表格数据
			String id = String.valueOf(requestBody.get("id"));
			// Unchecked cast to ArrayList, which assumes the JSON parser produced an ArrayList for
			// serverNames.
			List<String> serverNames = (ArrayList<String>) requestBody.get("serverNames");
			String date = requestBody.get("date") + "";
			String times = requestBody.get("times") + "";
			// These casts assume the body holds Integer values; a quoted number such as "3" would
			// throw ClassCastException here, and nothing in this branch catches it.
			Integer nodeNum = (Integer) requestBody.get("nodeNum");
			Integer state= (Integer) requestBody.get("state");
			// String.valueOf turns a missing id into "null", which is why that literal is
			// compared. When an id and a state are both present, only the state is updated. In
			// every other case a new config is saved, including when an id is present but state is
			// null.
			if(!"null".equals(id)&&state!=null) {
				//修改状态state不为空
				ContainerServerOpService.getInstance().updateState(id,state);
				return HttpResponse.createInstance(null);
			}
			ContainerServerOpService.getInstance().saveRestartConfig(serverNames,date,times,nodeNum,state);
			return HttpResponse.createInstance(null);
		}else if ("containerRestartDel.json".equals(operation)) {
			//容器定时重启删除表格数据
			String id = String.valueOf(requestBody.get("id"));
			return HttpResponse.createInstance(ContainerServerOpService.getInstance().delRestartConfig(id));
		}else if("restartUpdate.json".equals(operation)) {
			try {
				int id = Integer.parseInt(requestBody.get("id") + "");
				int state = Integer.parseInt(requestBody.get("state") + "");
				String day = null;
				String result = baseDbService.restarttUpdate(day, id, state);
				return HttpResponse.createInstance(result);
	
			} catch (Throwable t) {
				throw new HttpInternalServerErrorException("更新定时重启列表数据异常", t);
			}
		}else if("restartDel.json".equals(operation)) {
			try {
				int id = Integer.parseInt(requestBody.get("id") + "");
				String rseult = baseDbService.restartDel(id);
				return HttpResponse.createInstance(rseult);
	
			} catch (Throwable t) {
				throw new HttpInternalServerErrorException("获取定时重启列表数据异常", t);
			}
		} else if("restartTable.json".equals(operation)) {
			List<Map<String, Object>> result = null;
			try {
				String ServerId = requestBody.get("appId") + "";
				result = baseDbService.queryRestartInfo();
				
				// Each restart row is enriched from the server registry: the first ServerInfo for
				// its serverId supplies appName and an ip:port pair, and rows with no match stay
				// unchanged. The cast at the next line assumes serverId is stored as a String.
				for (Map<String, Object> map : result) {
					String serverId = (String) map.get("serverId");
					List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
					if (serverInfos != null && !serverInfos.isEmpty()) {
						ServerInfo serverInfo = serverInfos.get(0);
						map.put("appName", serverInfo.getServerName());
						map.put("ipPort", serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
					}
					// The lowercase keys id and restarttime are copied to ID and restartTime, so
					// each row carries both spellings.
					if (map.get("id") != null) {
						map.put("ID", map.get("id"));
					}
					if (map.get("restarttime") != null) {
						map.put("restartTime", map.get("restarttime"));
					}
				}

				return HttpResponse.createInstance(result);

			} catch (Throwable t) {
				t.printStackTrace();
				throw new HttpInternalServerErrorException("获取定时重启列表数据异常", t);
			}
		} else if("customizeLogSave.json".equals(operation)) {
			Object message = null;
			message = systemLogServer.customizeLogSave(requestBody);
			return HttpResponse.createInstance(message);
		} else if ("getCustomizeLogInfos.json".equals(operation)) {
			Object message = null;
			message = systemLogServer.getCustomizeLogInfos(requestBody);
			return HttpResponse.createInstance(message);
		} else if ("editCustomizeLog.json".equals(operation)) {
		 // 编辑
		} else if ("deleteCustomizeLog.json".equals(operation)) {
			Object message = null;
			message = systemLogServer.deleteCustomizeLog(requestBody);
			return HttpResponse.createInstance(message);
		}else if("createLog.json".equals(operation)) {

			// The body is round-tripped through fastjson: the map is serialized to JSON text, then
			// bound onto CreateLogIptVO by field name. Keys with no matching field are dropped,
			// and fields with no key keep their defaults.
			CreateLogIptVO createLogIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CreateLogIptVO.class);
			return HttpResponse.createInstance(systemLogServer.createLog(createLogIptVO));
		}else if("getLogFileList.json".equals(operation)) {
			CreateLogIptVO createLogIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),CreateLogIptVO.class);
			return HttpResponse.createInstance(systemLogServer.getLogFileList(createLogIptVO));
		}else if ("EmonitorSelfLogCollect.json".equals(operation)) {
			Object message = null;
			// Same map-to-bean conversion, into the request type that the collection service
			// expects.
			EmonitorSelfLogCollectReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody),EmonitorSelfLogCollectReq.class);
			message = emonitorSelfLogCollectService.createLog(batchUpdateReq);
			return HttpResponse.createInstance(message);
		}else if("getDump.json".equals(operation)) {
			String fileName = "";
			String appId = requestBody.get("appId") + "";
			String targetPage = requestBody.get("targetPage") +"";
			// The first registered ServerInfo for appId is used; an empty list makes get(0) throw,
			// and that exception is not wrapped here.
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			// When the app's machine is the master monitor, the dump is made in this process from
			// the app's pid, and only the bare file name is returned together with the machine ip.
			if(MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
				fileName = createDump.createDump(serverInfo.getPid()+"",targetPage);
				resultMap.put("fileIP", serverInfo.getMachineInfo().getIp());
				resultMap.put("fileName", new File(fileName).getName());
				
			} else {
				// targetPage is written back as a string, so a missing value is forwarded as
				// "null".
				requestBody.put("targetPage",targetPage);
				String respons = HttpClient.doPostSecurity("DUMP", appId, requestBody, 6000000, 60000);
				try {
					// Recorded after doPostSecurity returns, so the entry covers parsing and the
					// download, which is given the largest timeout value in this branch.
					threadIdMain.put(appId, Thread.currentThread().getId());
					Map<String, Object> resmap = JsonUtil.toObjectMap(respons);
					// A status of 1 means the remote dump succeeded. The file is then pulled from
					// that machine into the download folder under the web root with the same name,
					// and a websocket message with progress 100 and the file name is pushed to
					// targetPage. Any other status returns an empty resultMap without an error.
					if(Integer.parseInt(resmap.get("status")+"") == 1) {
						resultMap.put("fileIP", serverInfo.getMachineInfo().getIp());
						String filePath = (String) resmap.get("data");
						fileName = new File(filePath).getName();
						HttpClient.postDownLoadSecurity(serverInfo.getMachineInfo().getIp(), filePath, new File(RuntimeUtil.getWebAppRootPath()+File.separator+"download"+File.separator,fileName).getAbsolutePath(), 3600000, 5000);
						resultMap.put("fileName", fileName);
						Map<String, Object> rs = new HashMap<String,Object>();
						rs.put("progress",100);
						rs.put("file", fileName);
						rs.put("msg","dump完成！");
						SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);
					}
				} catch (Exception t) {
					t.printStackTrace();
					throw new HttpInternalServerErrorException("DUMP接口异常", t);
				} finally {
					// The two-argument remove deletes the entry only if it still holds this
					// thread's id, so a later dump for the same app started by another thread
					// keeps its entry.
					threadIdMain.remove(appId, Thread.currentThread().getId());
				}
			}
			return HttpResponse.createInstance(resultMap);
		} else if("stopDump.json".equals(operation)) {
			String appId = (String) requestBody.get("appId");
			// A missing threadId becomes "null" and throws NumberFormatException, which is not
			// wrapped.
			Long threadId = Long.parseLong(requestBody.get("threadId") + "");
			String file = requestBody.get("file") + "";
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
			if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
				// On this node, every jmap process on the host is killed with pkill -9, then the
				// request thread named by threadId is killed, and finally the named dump file is
				// removed.
				List<String> cmd = new ArrayList<String>();
				cmd.add("pkill");
				cmd.add("-9");
				cmd.add("jmap");
				UtilShell.getInstance().doLinuxShell(cmd, null, "", 5000L, "killJmap");
				String dumpDirPath = RuntimeUtil.getDumpDirPath();
				File dumpFile = new File(dumpDirPath,file);
				ThreadUtils.killThread(threadId);
				// The file is deleted only when its canonical path lies strictly below the dump
				// directory. For example, a name of ../a.hprof resolves outside the directory and
				// is left in place.
				if(isInsideDir(new File(dumpDirPath, ""), dumpFile) && dumpFile.exists()) {
					dumpFile.delete();
				}
				return HttpResponse.createInstance(true);
			} else {
				String respons = HttpClient.doPostSecurity("STOPDUMP", appId, requestBody, 6000000, 60000);
				try {
					Map<String, Object> resmap = JsonUtil.toObjectMap(respons);
					// A status of 1 returns the remote data. Any other status kills the local
					// thread recorded in threadIdMain for this app, if one is present, and the
					// branch then answers false.
					if(Integer.parseInt(resmap.get("status")+"") == 1) {
						return HttpResponse.createInstance(resmap.get("data"));
					} else {
						Long dumpThreadId = threadIdMain.get(appId);
						if (null != dumpThreadId){
							ThreadUtils.killThread(dumpThreadId);
						}
					}	
				}catch(Throwable t) {
					throw new HttpInternalServerErrorException("STOPDUMP接口异常", t);
				}
				return HttpResponse.createInstance(false);
			}
		} else if("releaseSql.json".equals(operation)) {
			JsonResponse result = new JsonResponse();
			return HttpResponse.createInstance(result);
		} else if("licenseUpload.json".equals(operation)) {
			// upload reads the file from the servlet request itself; a null path is reported as a
			// failure.
			String targetPath=licenseSubmit.upload(request);
			if (targetPath==null){
				return failed("failed");
			}
			return HttpResponse.createInstance(targetPath);
		} else if("licenseCheck.json".equals(operation)) {
			List<VoLicense> voLicenses = new ArrayList<>();
			List<Map<String, String>> licenses = (List<Map<String, String>>) requestBody.get("licenses");
			// Each entry's keys are copied onto a VoLicense: ecologyIP to ip, licenseCode to lid,
			// codeKey as is, and ecologyIPAndPort to ipAndPort. A missing licenses list throws
			// NullPointerException.
			for (Map<String, String> license : licenses) {
				String ecologyIP = license.get("ecologyIP");
				String licenseCode = license.get("licenseCode");
				String codeKey = license.get("codeKey");
				String ecologyIPAndPort = license.get("ecologyIPAndPort");
				VoLicense voLicense = new VoLicense();
				voLicense.setIp(ecologyIP);
				voLicense.setLid(licenseCode);
				voLicense.setCodeKey(codeKey);
				voLicense.setIpAndPort(ecologyIPAndPort);
				voLicenses.add(voLicense);
			}
			// check returns an org.json object, not a fastjson one, and it is wrapped unchanged.
			org.json.JSONObject json = licenseSubmit.check(voLicenses);
			return HttpResponse.createInstance(json);
		}else if("clusterDeploy.json".equals(operation)){
			//共享磁盘
			Map<String, String> diskMap = (Map<String, String>) requestBody.get("disk");
			DeployShareDiskVo disk = new DeployShareDiskVo();
			disk.setIp(diskMap.get("ip"));
			disk.setPort(diskMap.get("port"));
			// root and pass are passed through RsaUtil.doFinal before being stored.
			disk.setRoot(RsaUtil.doFinal(diskMap.get("root")));
			disk.setPass(RsaUtil.doFinal(diskMap.get("pass")));
			String path = diskMap.get("path");
			// One trailing slash is removed, so /data/share/ becomes /data/share. A missing path
			// throws NullPointerException.
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			disk.setPath(path);
			//hosts
			List<Map<String, String>> hostsList = (List<Map<String, String>>) requestBody.get("hosts");
			List<DeployHostVo> hosts = new ArrayList<>();
			// Each host takes only ip, port, eport and mport from its own entry; root, pass and
			// the trimmed share path all come from the disk section.
			for ( Map<String, String> map : hostsList) {
				DeployHostVo host = new DeployHostVo();
				host.setIp(map.get("ip"));
				host.setPort(map.get("port"));
				host.setEport(map.get("eport"));
				host.setmPort(map.get("mport"));
				host.setRoot(RsaUtil.doFinal(diskMap.get("root")));
				host.setPass(RsaUtil.doFinal(diskMap.get("pass")));
				host.setPath(path);
				hosts.add(host);
			}
			//nginx
			Map<String, String> nginxMap = (Map<String, String>) requestBody.get("nginx");
			DeployNginxVo deployNginxVo = new DeployNginxVo();
			deployNginxVo.setIp(nginxMap.get("ip"));
			deployNginxVo.setPort(nginxMap.get("port"));
			// The nginx entry also takes root and pass from the disk section, not from nginxMap.
			deployNginxVo.setRoot(RsaUtil.doFinal(diskMap.get("root")));
			deployNginxVo.setPass(RsaUtil.doFinal(diskMap.get("pass")));
			deployNginxVo.setNport(nginxMap.get("nport"));
			deployNginxVo.setMode(nginxMap.get("mode"));
			//测试连接
			DeployTestConn deployTestConn = new DeployTestConn(hosts, disk, deployNginxVo);
			DeployMsg deployMsg = deployTestConn.deploy();
			if (!deployMsg.isSuccess()) {
				return failed(deployMsg.getMsg());
			}

			//挂载共享磁盘
			DeployShareDisk deployShareDisk = new DeployShareDisk(hosts, disk);
			deployMsg = deployShareDisk.deploy();
			if (!deployMsg.isSuccess()) {
				return failed(deployMsg.getMsg());
			}
			//缓存同步部署
			DeployCacheSync deployCacheSync = new DeployCacheSync(hosts, disk);
			deployMsg = deployCacheSync.deploy();
			if (!deployMsg.isSuccess()) {
				return failed(deployMsg.getMsg());
			}
			//resin与nginx部署
			DeployResinNginx deployResinNginx = new DeployResinNginx(hosts, deployNginxVo);
			deployMsg = deployResinNginx.deploy();
			if (!deployMsg.isSuccess()) {
				return failed(deployMsg.getMsg());
			}
			// After all four steps succeed, the reply carries the last step's message.
			return HttpResponse.createInstance(deployMsg.getMsg());
		}else if("clusterDeployChange2.json".equals(operation)) {
			//共享磁盘
			Map<String, String> diskMap = (Map<String, String>) requestBody.get("disk");
			DeployShareDiskVo disk = new DeployShareDiskVo();
			disk.setIp(diskMap.get("ip"));
			disk.setPort(diskMap.get("port"));
			disk.setRoot(RsaUtil.doFinal(diskMap.get("root")));
			disk.setPass(RsaUtil.doFinal(diskMap.get("pass")));
			String path = diskMap.get("path");
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			disk.setPath(path);
			//hosts
			List<Map<String, String>> hostsList = (List<Map<String, String>>) requestBody.get("hosts");
			List<DeployHostVo> hosts = new ArrayList<>();
			for ( Map<String, String> map : hostsList) {
				DeployHostVo host = new DeployHostVo();
				host.setIp(map.get("ip"));
				host.setPort(map.get("port"));
				host.setEport(map.get("eport"));
				host.setRoot(RsaUtil.doFinal(diskMap.get("root")));
				host.setPass(RsaUtil.doFinal(diskMap.get("pass")));
				// Only the exact string "true" sets isNew; any other value, including an absent
				// key, gives false.
				boolean isNew = "true".equals(map.get("isNew"))?true:false;
				host.setNew(isNew);
				host.setPath(path);
				hosts.add(host);
			}
			//nginx
			Map<String, String> nginxMap = (Map<String, String>) requestBody.get("nginx");
			DeployNginxVo deployNginxVo = new DeployNginxVo();
			deployNginxVo.setIp(nginxMap.get("ip"));
			deployNginxVo.setPort(nginxMap.get("port"));
			deployNginxVo.setRoot(RsaUtil.doFinal(diskMap.get("root")));
			deployNginxVo.setPass(RsaUtil.doFinal(diskMap.get("pass")));
			deployNginxVo.setPath(nginxMap.get("path"));
			return HttpResponse.createInstance(deployChange.deploy(deployNginxVo,disk,hosts));
		} else if ("getversion.json".equals(operation)) {
			Object obj = weiXinService.getVersion(requestBody);
			return HttpResponse.createInstance(obj);
		}else if("getAllLogManagerMsg.json".equals(operation)) {
			// initServiceMsg runs before every read, so the listing is rebuilt on each request.
			LogManagementService.getInstance().initServiceMsg();
			Object obj = logManagementService.getAllLogManagerMsg(requestBody);
			return HttpResponse.createInstance(obj);
		}else if("saveLoggingConfig.json".equals(operation)) {
			// Same fastjson map-to-bean conversion as createLog, here into LoggingConfigVO.
			LoggingConfigVO loggingConfigVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),LoggingConfigVO.class);
			Object obj = logManagementService.saveLoggingConfig(loggingConfigVO);
			return HttpResponse.createInstance(obj);
		}else if("deleteLoggingConfig.json".equals(operation)) {
			//删除日志配置
			LoggingConfigVO loggingConfigVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody),LoggingConfigVO.class);
			return HttpResponse.createInstance(logManagementService.deleteLoggingConfig(loggingConfigVO));
		}else if("loggingConfigPage.json".equals(operation)) {
			//列表
			return HttpResponse.createInstance(logManagementService.loggingConfigPage());
		}else if ("editLogManageInfo.json".equals(operation)) {
			Object obj = logManagementService.editLogManageInfo(requestBody);
			return HttpResponse.createInstance(obj);
		}else if ("updateLogManagerEnable.json".equals(operation)) {
			Object obj = logManagementService.updateEnable(requestBody);
			return HttpResponse.createInstance(obj);
		}else if ("getLogManagerByCon".equals(operation)) {
			Object obj = logManagementService.getLogManagerByCon(requestBody);
			return HttpResponse.createInstance(obj);
		}else if ("getLogFiles".equals(operation)) {
			Object obj = logManagementService.getLogFiles(requestBody);
			return HttpResponse.createInstance(obj);
		}else if ("setDiskInfo.json".equals(operation)) {
			Object obj = logManagementService.setDiskInfo(requestBody);
			return HttpResponse.createInstance(obj);
		}else if ("modifyConfigOptions.json".equals(operation)) {
			

			String flag = (String)requestBody.get("flag");
			String value = (String)requestBody.get("value");
			String serverName = (String)requestBody.get("serverName");
			String keyWard = (String)requestBody.get("keyWard");

			// All four inputs must be present and non-empty; otherwise the call fails before any
			// config is touched.
			if(null == serverName || serverName.length() < 1 || null == flag || flag.length() < 1
					|| null == value || value.length() < 1 || null == keyWard || keyWard.length() < 1) {

				return failed("错误,未传入必须的入参");
			}
			Map<String,String> mapInput = new HashMap<String,String>();
			mapInput.put("value", value);
			mapInput.put("flag", flag);
			mapInput.put("serverName", serverName);
			mapInput.put("keyWard", keyWard);
			// serverId is added only when flag, trimmed, equals web.
			if(null != flag && flag.length() > 0 && "web".equals(flag.trim())) {
				String serverId = (String)requestBody.get("serverId");
				mapInput.put("serverId", serverId);
			}
			// A new NacosConfigManageService is created for each call; only the exact reply
			// "success" counts as success.
			String res = new NacosConfigManageService().modifyValueConfig(mapInput);
			if("success".equals(res)) {
				return successed("success");
			}else {
				return failed("faild");
			}
		}else if ("getConfigOptions.json".equals(operation)) {
			String serverName = (String)requestBody.get("serverName");
			String ip = (String)requestBody.get("ip");
			String keyword = (String)requestBody.get("keyword");
			String comment = (String)requestBody.get("comment");
			String dataId = (String)requestBody.get("dataId");

			JSONArray arrayResult = new JSONArray();
			// The search is skipped, and an empty array returned, when nothing narrows it:
			// serverName is null, dataId is empty, keyword is empty and comment is empty. ip alone
			// does not count, and an empty-string serverName is not treated like null.
			if((null == serverName && (null == dataId || dataId.length() <= 0) ) && (null == keyword || keyword.length() <= 0) && (null == comment || comment.length() <= 0)) {
				return successed(arrayResult);
			}
			Map<String,String> map = new HashMap<String,String>();
			map.put("serverName", serverName);
			map.put("ip", ip);
			map.put("dataId", dataId);
			map.put("keyWord", keyword);
			map.put("comment", comment);
			// A null result is reported as a failure, while an empty array is still returned as a
			// success.
			JSONArray arr = NacosConfigManageService.searchValueForNacos(map);
			if(null == arr) {
				return failed("错误，根据传入的信息查不到信息");
			}else {
				return successed(arr);
			}

		}else if ("getCommonOptions.json".equals(operation)) {
			return HttpResponse.createInstance(ConfigManageService.getInstance().getCommonOptions(requestBody));
		}else if ("getValueByServer.json".equals(operation)) {
			String serverId = (String) requestBody.get("serverId");
			Object obj = ConfigManageService.getInstance().getValueByServer(serverId);
			return HttpResponse.createInstance(obj);
		}else if("oldPassVerify.json".equals(operation)) {
			try {
				// Any exception from the check is printed, and the branch answers failed(false)
				// instead of a plain false.
				return HttpResponse.createInstance(ConfigManageService.getInstance().oldPassVerify(requestBody));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return failed(false);
		} else if("mutualExclusion.json".equals(operation)) {
			return HttpResponse.createInstance(new SpecialCheckService().mutualExclusion());
		} else if ("getDbUserNames.json".equals(operation)) {
			// A non-empty map from the first lookup is returned directly. Otherwise doPost is
			// called once more with getDbUserNamesAsyn.json, which repeats the lookup and returns
			// the result even when it is empty. The recursion stops there because that branch
			// never calls doPost.
			Map<String, Set<String>> rs = new HashMap<String, Set<String>>();
			rs = new SpecialCheckService().getDbUserNames();
			if (null != rs && rs.size() > 0) {
				return HttpResponse.createInstance(rs);
			}
			// 如果没有检查到，则调用异步检查的逻辑
			return doPost("getDbUserNamesAsyn.json", request, response, requestBody);
		} else if("getDbUserNamesAsyn.json".equals(operation)) {
			Map<String, Set<String>> rs = new HashMap<String, Set<String>>();
			rs = new SpecialCheckService().getDbUserNames();
			return HttpResponse.createInstance(rs);
		} else if("getMiddleware.json".equals(operation)) {
			//获取所有的中间件
			List<Map<String, Object>> allMidware = AroundServerManager.getInstance().queryAll();
			//ip只处理mq，缓存，mongo
			List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
			for(Map<String, Object> midwar : allMidware) {
				// The password key is removed from each entry that queryAll returned before any
				// entry is copied or returned.
				midwar.remove("password");
				// Only rabbitmq, redis and mongodb entries are kept; every other type is dropped
				// from the result.
				if("rabbitmq".equals(midwar.get("type")) || "redis".equals(midwar.get("type")) || "mongodb".equals(midwar.get("type"))) {
					// A comma-separated ip is fanned out into one entry per address. For example,
					// an ip of a,b yields two entries that share all other fields.
					if((midwar.get("ip")+"").contains(",")){
						String[] ips = (midwar.get("ip")+"").split(",");
						for(String ip : ips) {
							// The HashMap constructor makes a shallow copy, so only the ip key
							// differs between the split entries.
							Map<String, Object> ipMidware = new HashMap<String, Object>(midwar);
							ipMidware.put("ip", ip);
							rs.add(ipMidware);
						}
					}else {
						rs.add(midwar);
					}
				}
			}
			return HttpResponse.createInstance(rs);
		} else if("getServerInfoForMiddleware.json".equals(operation)) {
			//获得使用mq，缓存，mongo等服务的服务器信息
			String middleware = (String)requestBody.get("middleware");
			String ip = (String)requestBody.get("ip");
			String port = (String)requestBody.get("port");
			String serHost = "";
			String serPort = "";
			List<ServerInfo> rs = new ArrayList<ServerInfo>();
			List<String> serverNames = MicroServerManager.getInstance().queryAllMicroNames();
			try {

				// Switching on a null middleware throws NullPointerException, which the catch
				// below wraps. A type that matches no case falls through and returns the empty
				// list.
				switch (middleware) {
					case "redis":
						return HttpResponse.createInstance("all-server");
					case "mongodb":
						// For each micro-service name, the configured mongodb host and port are
						// compared with the requested ip and port, and on a match every ServerInfo
						// registered under that name is added.
						for(String key : serverNames) {
							serHost = NacosUtil.getSingleConfigByServerName(key, "spring.data.mongodb.host");
							serPort = NacosUtil.getSingleConfigByServerName(key, "spring.data.mongodb.port");
							if(ip.equals(serHost) && port.equals(serPort)) {
								rs.addAll(ServerInfoManager.getInstance(ActionType.OTHER).getServerNameKeyMap().get(key));
							}
						}
						//最后处理IM集群服务中间件上的mongo
						MicroServerManager.getInstance().queryByLastTaskAndServerName("weaver-im");
						//所有的im集群服务机器
						List<ServerInfo> imServerInfos = new ImSpecServerInfoService().getIMServerInfos();
						// Each IM server is checked by reading the addr: line of
						// nosql-middle/etc/mongodb.yml under its server directory. The file is
						// read here when its machine is the master monitor, and otherwise by a
						// forwarded getConfigValue request to that machine's ip.
						for(ServerInfo imserver : imServerInfos) {
							String imServerConf = imserver.getServerDir() + File.separator + "nosql-middle" + File.separator +"etc" +
									File.separator + "mongodb.yml";
							if(MachineInfoManager.getInstance().isMasterMonitor(
									MachineInfoManager.getInstance().getMachineIdByIp(imserver.getMachineInfo().getIp()))) {
								Map<String, String> configMatchReplace = new HashMap<>();
								configMatchReplace.put("addr:", "");
								String imMgAddr = ConfigManageService.getInstance().getConfigValue("addr:.*", imServerConf, 4,
										configMatchReplace, null);
								// Both checks are substring tests, so a port of 2701 also matches
								// an addr containing 27017.
								if(imMgAddr.contains(ip) && imMgAddr.contains(port)) {
									rs.add(imserver);
								}
							}else {
								Map<String, Object> paramMap = new LinkedHashMap<>();
								paramMap.put("configMatch", "addr:.*");
								paramMap.put("filePath", imServerConf);
								paramMap.put("fileType", 4);
								// The local branch passes addr: with an empty replacement in
								// configMatchReplace; here the same pair is sent under the key
								// cmr_addr:.
								paramMap.put("cmr_addr:", "");
								String respon = HttpClient.doPostSecurity("getConfigValue", "e-monitor-robot-server", imserver.getMachineInfo().getIp(), paramMap, 1800000, 15000);
								if (StringUtils.isNotEmpty(respon)) {
									JSONObject result = JSON.parseObject(respon);
									String imMgAddr = result.getString("data");
									// The reply is parsed with fastjson, and its data string is
									// tested with the same substring rule as the local branch.
									if(imMgAddr.contains(ip) && imMgAddr.contains(port)) {
										rs.add(imserver);
									}
								}
							}
						}
						break;
					case "rabbitmq":
						return HttpResponse.createInstance("all-server");
				}
			} catch (Exception e) {
				throw new HttpInternalServerErrorException("查询使用中间件的服务异常", e);
			}
		
			return HttpResponse.createInstance(rs);
		} else if("getServerInfoForDB.json".equals(operation)) {
			//获得使用db的服务器信息
			String username = (String) requestBody.get("username");
			String ipPort = (String) requestBody.get("ipPort");
			List<Map<String,Object>> rs = new ArrayList<Map<String,Object>>();
			rs = new SpecialCheckService().getServerInfoForDB(ipPort,username);
			return HttpResponse.createInstance(rs);
		} else if("oldPassVerifyForMiddleware.json".equals(operation)) {
			try {
				String configOptionName = (String) requestBody.get("configOptionName");
				String ip = (String) requestBody.get("ip");
				String port = (String) requestBody.get("port");
				String serverIds = (String) requestBody.get("serverIds");
				String oldPass = (String) requestBody.get("oldPass");
				// An unknown configOptionName gives a null ConfigOption; the resulting
				// NullPointerException is caught below and answered with failed(false).
				ConfigOption configOption = ConfigManageService.getInstance().getAllConfigOption()
						.get(configOptionName);
				// A ciphertext flag of 1 means the submitted old password is passed through
				// RsaUtil.doFinal before comparison.
				if (configOption.getCiphertext() == 1) {
					oldPass = RsaUtil.doFinal(oldPass);
				}
				String ipByNacos = "";
				String portByNacos = "";
				String passwordByNacos = "";
				// Without serverIds, redis and rabbitmq names read host, port and password from
				// weaver.properties in DEFAULT_GROUP. Any other name leaves all three as empty
				// strings, so the check passes only if ip, port and oldPass are also empty.
				if (serverIds == null) {
					if (configOptionName.contains("redis")) {
						ipByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties", "weaver.cache.layering-cache.redis.host");
						portByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties","weaver.cache.layering-cache.redis.port");
						passwordByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties","weaver.cache.layering-cache.redis.password"); 
					}
					else if (configOptionName.contains("rabbitmq")) {
						ipByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties", "spring.rabbitmq.host");
						portByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties", "spring.rabbitmq.port");
						passwordByNacos = NacosUtil.getSingleRemoteConfigByDataId("DEFAULT_GROUP","weaver.properties", "spring.rabbitmq.password");
					}
				} else {
					// Only the first of the comma-separated server ids is used.
					String serverId = serverIds.split(",")[0];
					Map<String, Object> server = MicroServerManager.getInstance().queryAllById(serverId);
					// Only mongodb-password is resolved per server. For any other name all three
					// values stay empty.
					if (configOptionName.equals("mongodb-password")) {
						if ("weaver-im".equals(server.get("server_name"))) {
							String path = server.get("install_path") + File.separator + "nosql-middle"
									+ File.separator + "etc" + File.separator + "mongodb.yml";
							// The mongodb.yml file is read directly when the server's ip equals
							// this node's intranet ip. The addr line is split into host and port
							// with AppDbUtils, and the password is read from the yaml key pwd.
							if (server.get("ip").equals(
									AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())) {
								Map<String, String> configMatchReplace = new HashMap<>();
								configMatchReplace.put("addr:", "");
								String mgAddr = ConfigManageService.getInstance().getConfigValue("addr:.*",
										path, 4, configMatchReplace, null);
								ipByNacos = AppDbUtils.getDbIp(mgAddr, "mongodb") + "";
								portByNacos = AppDbUtils.getDbPort(mgAddr, ipByNacos) + "";
								passwordByNacos = (String) YamlUtil.getProperty(path, "pwd");
							} else {
								// Otherwise two forwarded requests are made, with the same
								// paramMap reused between them. The first reads the addr line, and
								// the second changes configMatch to pwd to read the password.
								Map<String, Object> paramMap = new LinkedHashMap<>();
								paramMap.put("configMatch", "addr:.*");
								paramMap.put("filePath", path);
								paramMap.put("fileType", 4);
								paramMap.put("cmr_addr:", "");
								String respon = HttpClient.doPostSecurity("getConfigValue",
										"e-monitor-robot-server", server.get("ip") + "", paramMap, 1800000,
										15000);
								if (StringUtils.isNotEmpty(respon)) {
									JSONObject result = JSON.parseObject(respon);
									String imMgAddr = result.getString("data");
									ipByNacos = AppDbUtils.getDbIp(imMgAddr, "mongodb");
									portByNacos = AppDbUtils.getDbPort(imMgAddr, ipByNacos) + "";
								}
								paramMap.put("configMatch", "pwd");
								respon = HttpClient.doPostSecurity("getConfigValue",
										"e-monitor-robot-server", server.get("ip") + "", paramMap, 1800000,
										15000);
								if (StringUtils.isNotEmpty(respon)) {
									JSONObject result = JSON.parseObject(respon);
									passwordByNacos = result.getString("data");
								}
							}
						} else {
							ipByNacos = NacosUtil.getSingleConfigByServerName(server.get("server_name")+"", "spring.data.mongodb.host");
							portByNacos = NacosUtil.getSingleConfigByServerName(server.get("server_name")+"", "spring.data.mongodb.port");
							passwordByNacos = NacosUtil.getSingleConfigByServerName(server.get("server_name")+"", "spring.data.mongodb.password");
						}
					}
				}
				// All three values must match exactly. A null from any lookup throws here, is
				// caught, and gives failed(false) rather than false.
				if (ipByNacos.equals(ip) && portByNacos.equals(port) && passwordByNacos.equals(oldPass)) {
					return HttpResponse.createInstance(true);
				}
				return HttpResponse.createInstance(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return failed(false);
		} else if ("modifyConfig.json".equals(operation)) {
			String serverId = (String) requestBody.get("serverId");
			String configOptionName = (String) requestBody.get("configOptionName");
			String value = (String) requestBody.get("value");
			// An empty serverId changes the option for the given ip with no server context.
			// Otherwise the change is applied to the named server.
			if(StringUtils.isEmpty(serverId)) {
				String ip = (String) requestBody.get("ip");
				return HttpResponse.createInstance(ConfigManageService.getInstance().modifyConfigNoServer(configOptionName, value, ip));
			} else {
				Object obj = ConfigManageService.getInstance().modifyConfig(configOptionName, value, serverId);
				return HttpResponse.createInstance(obj);
			}
		} else if ("batchModifyConfig.json".equals(operation)) {
			String serverIds = (String) requestBody.get("serverIds");
			String ipport = (String) requestBody.get("ipport");
			//是否重启服务，传1为重启
			String isRestart = requestBody.get("isRestart").toString();			
			Map<Object, Object> configValues = (Map<Object, Object>) requestBody.get("configValues");
			Map<String, Map<String, Object>> rs = new HashMap<String, Map<String, Object>>();
			// Without serverIds, and also without ips, every config key is written through to
			// Nacos, and the results are grouped under the key nacos. With ips, each key is
			// applied to each address, and the results are grouped by ip.
			if (StringUtils.isEmpty(serverIds)) {
				String ips = (String) requestBody.get("ips");				
				if (ips == null) {
					Map<String, Object> serRs = new HashMap<String, Object>();
					for (Object key : configValues.keySet()) {
						Object obj = ConfigManageService.getInstance().modifyConfigNacos((String) key,
								(String) configValues.get(key));
						serRs.put((String) key, obj);
					}
					rs.put("nacos", serRs);
				}else {
					List<String> ipsList = Arrays.asList(ips.split(","));
					for (String ip : ipsList) {
						Map<String, Object> serRs = new HashMap<String, Object>();
						for (Object key : configValues.keySet()) {
							Object obj = ConfigManageService.getInstance().modifyConfigNoServer((String) key,
									(String) configValues.get(key), ip);
							serRs.put((String) key, obj);
						}
						rs.put(ip, serRs);
					}
				}
				return HttpResponse.createInstance(rs);
			}
			// With serverIds, each server is loaded by id, and every config key is applied to that
			// server.
			List<String> serverIdsList = Arrays.asList(serverIds.split(","));
			for (String serverId : serverIdsList) {
				Map<String, Object> server = MicroServerManager.getInstance().queryAllById(serverId);
				Map<String, Object> serRs = new HashMap<String, Object>();
				// key是元数据文件里设定的名字，根据名字找到要修改的filePath,configMatch等等
				for (Object key : configValues.keySet()) {
					//IM集群服务的中间件mongodb的密码，发送过来的是rsa加密的，需要解密后再修改
					if("mongodb-password".equals((String) key)){
						// The new mongodb password is passed through RsaUtil.doFinal, then written
						// to the pwd: line of the IM server's mongodb.yml. The file is edited here
						// when the server's ip is this node's intranet ip, and otherwise through a
						// forwarded modifyConfig request whose data object is stored as the
						// result.
						String value = (String) configValues.get(key);
						value = RsaUtil.doFinal(value);
						String path = server.get("install_path") + File.separator + "nosql-middle" + File.separator +"etc" +
								File.separator + "mongodb.yml";
						if(server.get("ip").equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())) {
							Map<String, String> configMatchReplace = new HashMap<>();
							configMatchReplace.put("pwd:", "");
							ConfigManageService.getInstance().modifyConfig(value,"pwd:.*", configMatchReplace, null, path, 4, null);
						}else {
							Map<String, Object> paramMap = new HashMap<>();
							paramMap.put("configMatch", "pwd:.*");
							paramMap.put("filePath", path);
							paramMap.put("fileType", 4);
							paramMap.put("value",value);
							paramMap.put("cmr_pwd:", "");
							String respon = HttpClient.doPostSecurity("modifyConfig", "e-monitor-robot-server", server.get("ip") + "", paramMap, 1800000, 15000);
							if (StringUtils.isNotEmpty(respon)) {
								JSONObject result = JSON.parseObject(respon);
								serRs.put((String) key, result.getJSONObject("data"));
							}
						}
					}else {
						// Any other key is handled as a database password change. It needs a
						// username, an oldPass and a new value; both passwords pass through
						// RsaUtil.doFinal before modifyConfigPassward runs. If any of them is
						// missing, obj stays null.
						String username = (String) requestBody.get("username");
						String oldPass = (String) requestBody.get("oldPass");
						Object obj = null;
						if (null != oldPass && null != username && null != (String) configValues.get(key))  {
						String newPwd = (String) configValues.get(key);
						newPwd = RsaUtil.doFinal(newPwd); // newPwd 应该是rsa加密的
						oldPass = RsaUtil.doFinal(oldPass);
						boolean flag = new SpecialCheckService().modifyConfigPassward(oldPass,newPwd,ipport,username);
						if(flag) {
							// After a successful change, the stored monitor setting is updated
							// too. With isRestart equal to 1, every server in serverIdsList is
							// restarted, not just the current one.
							SpecialCheckService.updateMonitorSetting(oldPass,newPwd,ipport,username);
							obj = toRs("修改配置成功", true);
							//是否重启服务，传1为重启
							if(null != isRestart && "1".equals(isRestart)) {
								SpecialCheckService.restartServer(serverIdsList);
							}
						}else {
							obj = toRs("修改配置失败", false);
						}
						
						}
						// The response is returned right after the first such key and holds only
						// this server's entry; the remaining keys and servers are not visited.
						serRs.put((String) key, obj);
						rs.put(serverId, serRs);
						return HttpResponse.createInstance(rs);
					}
				}
				rs.put(serverId, serRs);
			}
			return HttpResponse.createInstance(rs);
		}
		return null;
	}
	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison. A separator is
	 * appended to the base so that a sibling such as /dump2 does not count as inside /dump. The
	 * length check excludes the base directory itself. If canonicalization throws IOException, the
	 * answer is false.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Builds the per-key result map with a message and a status flag, as used by
	 * batchModifyConfig.json.
	 */
	private Map<String,Object> toRs(String msg,Boolean status){
		Map<String,Object> rs = new HashMap<String,Object>();
		rs.put("msg", msg);
		rs.put("status", status);
		return rs;
	}
}
