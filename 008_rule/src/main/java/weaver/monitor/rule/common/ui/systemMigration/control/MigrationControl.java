/*
 * Handles POST actions for system migration, single-machine IP change, peripheral-service
 * installation, install-path moves and database address replacement. It matches the action string
 * against fixed names and hands the work to migration, install, Nacos and move services. The three
 * single-machine IP-change actions are checked first and return before the request body's taskId
 * is read; every later branch can use that taskId. Several branches share static state on
 * MigrationService and StartMigrationService, such as distributeEntities, migrationMap,
 * checkAroundRest and the new database IP and port, so the order of calls matters. Replies are
 * either JSON envelopes with a status of 1 or 0, or HttpResponse instances; an unmatched action,
 * and the branches that only run side effects, return null.
 */
package weaver.monitor.rule.common.ui.systemMigration.control;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationResult;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationAroundService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.MoveServerInstallPathService;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleMulityChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.SingleStandAloneChangeIpService;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.WindowsZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;

/**
 * Extends BaseControl and answers exactly one action per doPost call; its only instance state is
 * the migrationService field.
 */
public class MigrationControl extends BaseControl {

    /**
     * Builds the failure envelope. A String goes through HttpResponse.gjhStringBuilder before it
     * is stored under "data"; any other object is first passed to HttpResponse.getResponseGjh and
     * then stored unchanged. If either call throws, the exception is printed and swallowed, so
     * status 0 is still set and the object may lack a "data" key. Because the method is static
     * synchronized, concurrent callers run one at a time on the class lock.
     */
    public static synchronized JSONObject failedFS(Object temp) {
		JSONObject resObj = new JSONObject();
		try {
			if(temp instanceof String)
				resObj.put("data",HttpResponse.gjhStringBuilder((String) temp));
			else {
				HttpResponse.getResponseGjh(temp);
				resObj.put("data", temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		resObj.put("status", 0);
		return resObj;
	}

    /**
     * Same construction as failedFS except the status is 1; callers of these envelopes can tell
     * success from failure only by this status value.
     */
    public static synchronized JSONObject successedFS(Object temp) {
		JSONObject resObj = new JSONObject();
		try {
			if(temp instanceof String)
				resObj.put("data",HttpResponse.gjhStringBuilder((String) temp));
			else {
				HttpResponse.getResponseGjh(temp);
				resObj.put("data", temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		resObj.put("status", 1);
		return resObj;
	}

    /**
     * Used by the branches that call instance methods such as checkHasMigrationPack,
     * createInstallTaskId, migrationBindMachineList and bind_machine; other branches create their
     * own service objects or use static members.
     */
    MigrationService migrationService = new MigrationService();

    /**
     * Branches that read values through requestBody.get need a non-null body; only the taskId
     * lookup checks it. Guard failures are reported in one of two ways: by returning a status-0
     * envelope, or by throwing BaseException with code 500.
     */
    @Override
    public Object doPost(String action, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) {

        // Accepts only Tomcat. Within that it takes one of two routes: a single-machine route when
        // EnvCheck.checkSingleStandMethod passes, or a multi-machine standalone route when
        // NacosService.isStandAlone is true, which is refused on Windows. Each route succeeds only
        // if at least one configured IP is still left to change.
        if("singleStandAloneChangeIpCheckEnv.json".equals(action)) {
    		//判断是否是tomcat中间件
    		if(PlatformConfigHelper.isTomcat()) {
        		boolean flag = EnvCheck.checkSingleStandMethod();
        		if(flag) {
        			//从配置文件中的IP里去掉本机IP(127.0.0.1除外)
        			Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
        			// Removes this host's own inner IPs from the configured IP set, because
        			// addresses that already belong to the machine do not need replacing.
        			List<String> innerIpList = IPUtil.getInnerIps();
        			if(null != innerIpList && innerIpList.size() > 0) {
        				for(String innerIp : innerIpList) {
        					
        					// Loopback is matched here by substring and kept, so that the
        					// single-IP check below can recognise an environment that is all
        					// loopback.
        					if(ipSet.contains(innerIp) && !innerIp.contains("127.0.0.1"))
        						ipSet.remove(innerIp);
        				}
        			}
        			
        			if(ipSet.size() == 1) {
        				for(String ip : ipSet) {
        					if(ip.contains("127.0.0.1"))
        						return failedFS("当前环境全都是127.0.0.1，无需替换,直接重启E10服务使用系统即可");
        				}
        			}
        			
        			if(ipSet.size() < 1)
        				return failedFS("未获取到当前环境IP信息，请联系运维平台");
        			
        			return successedFS("success");
        		}else if(NacosService.isStandAlone()) {
	            	//判断当前如果是windows系统,   直接失败
	            	if(SystemUtils.IS_OS_WINDOWS)
	            		return failedFS("windows环境单体多机环境不支持自动替换,请联系张三，赵六");
	        		// Builds the path MIGRATION_DIR/<today as yyyyMMdd>/ChangeIp.properties. The
	        		// file is required only when EnvCheck.checkSwitchFlag returns false.
	        		String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMdd");
	        		String filePath = ZipFolderService.MIGRATION_DIR + File.separator + dataStr + File.separator + "ChangeIp.properties";
	        		flag = EnvCheck.checkSwitchFlag();
	        		if(!flag) {
	        			if(!new File(filePath).exists())
	        				return failedFS("请阅读单体环境IP变更手册，进行必要的配置，手册链接: https://share.note.youdao.com/s/OamWabYa");
	        		}

	        		// The robot status text must contain "success". Otherwise that same text,
	        		// whatever it is, is returned as the failure data.
	        		String res = SingleMulityChangeIpService.checkRobotStatus();
	        		if(null != res && res.contains("success")) {
	        			//从配置文件中的IP里去掉本机及已有机器的IP和127.0.0.1
	        			Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
	        			List<String> innerIpList = IPUtil.getInnerIps();
	        			// Adds the IPs of all normal managed machines to the local list, so that
	        			// addresses of machines already in the cluster are not offered for change.
	        			List<MachineInfo> innerMachineList = MachineInfoManager.getInstance().getAllNormalMachineInfos();
	        			if(null != innerMachineList && innerMachineList.size() > 0) {
	        				for(MachineInfo machineInfo : innerMachineList) {
	        					if(!innerIpList.contains(machineInfo.getIp())) {
	        						innerIpList.add(machineInfo.getIp());
	        					}
	        				}
	        			}
	        			
	        			if(null != innerIpList && innerIpList.size() > 0) {
	        				for(String innerIp : innerIpList) {
	        					if(ipSet.contains(innerIp)) {
	        						ipSet.remove(innerIp);
	        					}
	        				}
	        			}
	        			
	        			if(ipSet.contains("127.0.0.1"))
	        				ipSet.remove("127.0.0.1");
	
		            	if(null == ipSet || ipSet.size() == 0) {
		            		return failedFS("当前环境未获取到需要调整的IP，无需调整，直接重启E10服务使用系统即可");
		            	}
	
	    				return successedFS("success");
	        		}else {
	        			return failedFS(res);
	        		}
	            } else {
	            	return failedFS("当前环境不是单体环境,不支持自动替换");
	            }
    		}else {
    			return failedFS("当前环境不是tomcat中间件，不支持该功能，请联系信创团队要手册处理");
    		}
        }else if("singleStandAloneChangeIpGetSourceIp.json".equals(action)) {
            if(NacosService.isStandAlone()) {
    			Set<String> ipSet = SingleStandAloneChangeIpService.getSourceIpByConfig();
    			List<String> innerIpList = IPUtil.getInnerIps();
    			List<MachineInfo> innerMachineList = MachineInfoManager.getInstance().getAllNormalMachineInfos();
    			if(null != innerMachineList && innerMachineList.size() > 0) {
    				for(MachineInfo machineInfo : innerMachineList) {
    					if(!innerIpList.contains(machineInfo.getIp())) {
    						innerIpList.add(machineInfo.getIp());
    					}
    				}
    			}
    			
    			if(null != innerIpList && innerIpList.size() > 0) {
    				for(String innerIp : innerIpList) {
    					if(ipSet.contains(innerIp)) {
    						ipSet.remove(innerIp);
    					}
    				}
    			}
    			
    			Map<String,String> map = MigrationService.getIpMsgMap();
    			if(null != map && map.size() > 0){
    				// Concatenating with an empty string turns a missing "ip" value into the text
    				// "null". That text is normally absent from the set, so nothing is removed in
    				// that case.
    				String dbIp = map.get("ip") + "";
    				if(ipSet.contains(dbIp))
    					ipSet.remove(dbIp);
    			}
    			
    			if(ipSet.contains("127.0.0.1"))
    				ipSet.remove("127.0.0.1");
    			
    			if(null == ipSet || ipSet.size() == 0) {
    				return failedFS("未获取到当前环境IP信息，请联系运维平台");
    			}
    			
                return successedFS(ipSet);
            }else {
            	return failedFS("当前环境不是单体环境,不支持自动替换");
            }
        }else if("singleStandAloneChangeIpStartChange.json".equals(action)) {
    		//判断是否是tomcat中间件
    		if(!PlatformConfigHelper.isTomcat()) {
    			return failedFS("当前环境不是tomcat中间件，不支持该功能，请联系信创团队要手册处理");
    		}
    		
        	String pageMsgStr = (String) requestBody.get("pageMsgStr");
        	//获取输入的ip列表,验证前端传入数据是否正确,正确进入到业务逻辑
        	if(null == pageMsgStr || pageMsgStr.length() < 1)
        		return failedFS("未获取到页面输入信息，请联系运维平台");
        	
        	if(!pageMsgStr.contains(":"))
        		return failedFS("页面输入信息格式不正确，请联系运维平台"+pageMsgStr);
        	
        	// Because a HashMap is used, a repeated source IP keeps only its last target, and
        	// replacements run in hash order rather than in input order.
        	Map<String,String> ipMap = new HashMap<String, String>();
        	if(pageMsgStr.contains(",")) {
        		String[] ipArr ;
        		ipArr = pageMsgStr.split(",");
        		for(String msg : ipArr) {
        			if(!msg.contains(":"))
        				return failedFS("页面输入信息格式不正确，请联系运维平台"+pageMsgStr);
        			
        			String[] ipArr2 = msg.split(":");
        			if(ipArr2.length != 2)
        				return failedFS("页面输入信息格式不正确，请联系运维平台"+pageMsgStr);
        			
        			ipMap.put(ipArr2[0], ipArr2[1]);
        		}
        	}else {
        		String[] ipArr2 = pageMsgStr.split(":");
        		if(ipArr2.length != 2)
        			return failedFS("页面输入信息格式不正确，请联系运维平台"+pageMsgStr);
        		
        		ipMap.put(ipArr2[0], ipArr2[1]);
        	}
        	
        	// Stops at the first replacement whose result lacks "success". Pairs already replaced
        	// before that point stay changed.
        	for(String ip : ipMap.keySet()) {
        		String targetIp = ipMap.get(ip);
        		String changeRes = SingleStandAloneChangeIpService.changeIp(ip, targetIp);
        		if(null == changeRes || !changeRes.contains("success")) {
        			return failedFS("替换IP" + ip+"-->"+targetIp+"失败，请联系运维平台"+changeRes);
        		}
        	}
        	
        	return successedFS("success");
        }
    	
    	// Read only after the IP-change actions have returned. The value is cast to String and
    	// stays null when the body has no taskId.
    	String taskId="";
        if(requestBody != null) {
        	taskId = (String) requestBody.get("taskId");
        }
        
        if("migration_jumpToDbModifyPage.json".equals(action)) {
        		// The current migration id is kept in uuidFile.txt under MIGRATION_DIR, and
        		// several actions read it to find the per-migration folder and records.
        		String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR
            			+ File.separator + "uuidFile.txt");
        		if(PlatformConfigHelper.isTomcat()) {
        			Map<String, String> map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
                	// Exactly two entries in the source database info count as a complete record.
                	// The reply "fail" tells the page not to show the database-modify page.
                	if(null != map && map.size() == 2) {
                        new MigrationService().checkHasMigrationPack();
                        if(EnvCheck.DontJumpToDbModifyPage())
                        	return HttpResponse.createInstance("fail");
                        
                        return HttpResponse.createInstance("success");
                    }else {
                    	return HttpResponse.createInstance("fail");
                    }
            	}else {
                	//获取到新的数据库地址
                	Map<String, String> map = StartMigrationService.migrationNewIpMsg(migration_uuid);
                	// On non-Tomcat platforms, an existing new-address record means the address
                	// was already entered, so the page is skipped.
                	if(map != null) {
                		//说明当前已经有记录.跳过下一页
                		return HttpResponse.createInstance("fail");
                	}else {
                		//查询源端数据库信息
                    	map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
                    	if(null != map && map.size() == 2) {
                            new MigrationService().checkHasMigrationPack();
                            if(EnvCheck.DontJumpToDbModifyPage())
                            	return HttpResponse.createInstance("fail");
                            
                            return HttpResponse.createInstance("success");
                        }else {
                        	return HttpResponse.createInstance("fail");
                        }
            		}
            	}
        	
        }else if("migrationGetSourceDBMsg.json".equals(action)) {
        	
        	String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR
        			+ File.separator + "uuidFile.txt");
        	// Returns the source database info map as it is; it can be null when no record exists.
        	Map<String, String> map = StartMigrationService.migrationSourceIpMsg(migration_uuid);
            
        	return HttpResponse.createInstance(map);
		}else if("migrationSubmitNewDbMsg.json".equals(action)) {
			String newIp = (String)requestBody.get("newIp");
			String newPort = (String)requestBody.get("newPort");
			SystemMigrationLogger.info("newIp:"+newIp + " newPort:"+newPort);
			// The static fields make the new address visible to later StartMigrationService work
			// in this process, and migrationNewIpMsgSave persists the same values. Neither value
			// is validated here.
			StartMigrationService.newDbIp = newIp;
			StartMigrationService.newDbPort = newPort;
			StartMigrationService.migrationNewIpMsgSave(newIp, newPort);
			return HttpResponse.createInstance("success");
		}else if ("migration_createTaskId.json".equals(action)) {
			//开启迁移互斥事件
			MonitorCheckService.openMutEvent("migration_createTaskId.json");
			// The mutual-exclusion event opened above under this action name is closed again by
			// migration_delete_server_machine, so the two actions bracket one migration session.
			migrationService.checkHasMigrationPack();
            return migrationService.createInstallTaskId();
        }else if ("migration_continue_check.json".equals(action)) {
            JSONObject jsonObject = new JSONObject();
            // continue is true only when a migration result exists and is not successful. In that
            // case the current migration status is attached as msg; Tomcat without a
            // migrationTarget never continues.
            if (PlatformConfigHelper.isTomcat()
                    && StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
                jsonObject.put("continue", false);
            } else {
                MigrationResult result = MigrationResult.get();
                if (result == null) {
                    jsonObject.put("continue", false);
                } else {
                    boolean value = !result.isSuccess();
                    if(value) {
                        String migrationStatus = new StartMigrationService().getMigrationStatus();
                        jsonObject.put("msg", migrationStatus);
                    }
                    jsonObject.put("continue", value);
                }
            }
            return HttpResponse.createInstance(jsonObject);
        } else if ("migration_continue.json".equals(action)) {
            String targetPage = (String) requestBody.get("targetPage");
            // Without a target page the migration is not resumed and false is returned.
            if (StringUtils.isEmpty(targetPage)) {
                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
            }
            new StartMigrationService(targetPage).migrationTotalEntryContinue();
            return HttpResponse.createInstance(true);
        } else if ("migration_is_root.json".equals(action)) {
            return HttpResponse.createInstance(true);
        } else if ("migration_rc_default_path.json".equals(action)) {
            String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR
                    + File.separator + "uuidFile.txt");
            String windowsToLinuxFile = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "uuidFileWindowsToLinux.txt";
            // A uuidFileWindowsToLinux.txt file in the current migration folder marks a move from
            // Windows to Linux. For that case fixed Linux JDK, install and NFS paths replace the
            // returned defaults, but only when the map already has a "path" key.
            if (new File(windowsToLinuxFile).exists() && new File(windowsToLinuxFile).isFile()) {
            	//windows到linux的迁移，直接返回默认目录
            	new MigrationE10Service().insertServerMachine();		
                Map<String, Object> map = new InstallMicroService().getInstallPath("E10_MICRO");
                
                //能获取 就先设置jdk,e10,nfs目录
            	if(map.containsKey("path")) {
            		map.put("jdkPath", "/opt/weaver/jdk");
                	map.put("path", "/opt/weaver/e10-server0");
                	map.put("nfsPath", "/nfs/data");
            	}
                return HttpResponse.createInstance(map);
            }else {
            	new MigrationE10Service().insertServerMachine();		
                Map<String, Object> map = new InstallMicroService().getInstallPath("E10_MICRO");
                
                //替换默认安装目录
                if(map.containsKey("path")) {
                    // Example: a returned path of /opt/weaver becomes /opt/weaver/e10-server0 on
                    // Linux, because File.separator supplies the separator.
                    String installPath = map.get("path").toString() + File.separator + "e10-server0";
                    map.put("path", installPath);
                }
            	
            	return HttpResponse.createInstance(map);
            }
            
        }else if ("indepnstall_createTaskId.json".equals(action)) {
        	// 判断是否是docker环境
        	boolean flag = EnvCheck.checkIndependAroundFlag();
        	if(!flag) {
        		throw new BaseException("500", "目前该功能仅用于容器环境，运维平台独立安装周边，请参考容器外迁移手册进行配置后使用");
        	}
        	// 判断server_machine表与around_server表中是否有数据，
        	//若有，则提示用户，请参考容器外迁移手册进行配置后使用；若无数据，则开放，允许其用工具进行配置。
        	flag = EnvCheck.dockerInstallAroundData();
        	if(!flag) {
        		throw new BaseException("500", "当前环境server_machine和around_sevrer表中已有数据，请参考容器外迁移手册进行配置后使用");
        	}
        	
            return migrationService.createInstallTaskId();
        }else if ("independ_delete_server_machine.json".equals(action)) {
        	// Acknowledges with true and does nothing else.
        	return HttpResponse.createInstance(true);
        }else if ("indepnstall_around_server_query.json".equals(action)) {
            List<Map<String, Object>> mapList = null;
            //单体  走老路
            if(NacosService.isStandAlone())
            	mapList = new InstallAloneService().getAroundServiceList(taskId);
            else
            	mapList = new InstallAroundService().getAroundServiceList(taskId);
            
            //特殊处理一下nginx端口 readNginxPort
            //识别到nginx服务, 如果读取到nginx端口文件,就用文件中的配置替换当前nginx的默认端口
            if(null != mapList && mapList.size() > 0) {
            	// Each entry must carry a serverName. For an nginx entry with a recorded source
            	// port, only the first machine in machineList gets that port, and it is changed in
            	// place.
            	for(Map<String, Object> map : mapList) {
            		String serverName = map.get("serverName").toString();
            		if(serverName.contains("nginx") && MigrationE10Service.getSourceNginxPort().length() > 0) {
            			List<Object> objectList = (ArrayList<Object>)map.get("machineList");
            			Map<String, Object> objectMap = (Map<String,Object>)objectList.get(0);
			        	objectMap.put("port", MigrationE10Service.getSourceNginxPort());
			        	map.put("machineList", objectList);
            		}
            	}
            }
            
            return HttpResponse.createInstance(mapList);
        } else if ("indepnstall_rc_machine_query.json".equals(action)) {
            String keyword = (String) requestBody.get("keyword");
            // The values are cast straight to Integer, so page and size must arrive as whole
            // numbers or be absent.
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance()
                    .getEnableMachineInfo(keyword, page, size));
        }else if ("indepnstall_is_root.json".equals(action)) {
            return HttpResponse.createInstance(true);
        } else if ("indepnstall_around_server_select.json".equals(action)) {
        	//检查数据完整性
            if(!MigrationService.checkAroundMsg(requestBody)) {
            	SystemMigrationLogger.info("周边服务检测不通过:"+MigrationService.checkAroundRest);
            	if(MigrationService.checkAroundRest.length() > 0)
            		throw new BaseException("500",MigrationService.checkAroundRest);
            	else
            		throw new BaseException("500","周边服务信息检测异常");
            }
            
            return new InstallAroundService().aroundServerSelect(requestBody);
        }else if ("indepnstall_rc_machine_query.json".equals(action)) {
        	String keyword = (String) requestBody.get("keyword");
        	Integer page = (Integer) requestBody.get("page");
        	Integer size = (Integer) requestBody.get("size");
        	return HttpResponse.createInstance(MachineInfoManager.getInstance()
        			.getEnableMachineInfo(keyword, page, size));
        }else if ("independ_startInstallArond.json".equals(action)) {
        	// The reply is the string "true" whatever the result of the install run; that result,
        	// falg, is only logged.
        	String targetPage = (String) requestBody.get("targetPage");
        	if(null == targetPage || targetPage.length() < 1) {
        		SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
        	}
        	boolean falg = new StartMigrationService(targetPage).dockerMonitorMigrationInstallAround(taskId);
        	SystemMigrationLogger.info("迁移逻辑结束falg:"+falg);
            return HttpResponse.createInstance("true");
        }else if ("independ_RetryStartInstallArond.json".equals(action)) {
	        String targetPage = (String) requestBody.get("targetPage");
	    	if(null == targetPage || targetPage.length() < 1) {
	    		SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
	            return HttpResponse.createInstance(false);
	    	}
	    	// Runs the retry path under the same taskId and replies exactly like the first
	    	// install.
	    	boolean falg = new StartMigrationService(targetPage).retryDockerMonitorMigrationInstallAround(taskId);
        	SystemMigrationLogger.info("迁移逻辑结束falg:"+falg);
            return HttpResponse.createInstance("true");
        }else if ("migration_around_server_query.json".equals(action)) {
            // Builds the same list as the independent-install query, with the same nginx port
            // override.
            List<Map<String, Object>> mapList = null;
            
            //单体  走老路
            if(NacosService.isStandAlone())
            	mapList = new InstallAloneService().getAroundServiceList(taskId);
            else
            	mapList = new InstallAroundService().getAroundServiceList(taskId);
            
            //特殊处理一下nginx端口 readNginxPort
            //识别到nginx服务, 如果读取到nginx端口文件,就用文件中的配置替换当前nginx的默认端口
            if(null != mapList && mapList.size() > 0) {
            	for(Map<String, Object> map : mapList) {
            		String serverName = map.get("serverName").toString();
            		if(serverName.contains("nginx") && MigrationE10Service.getSourceNginxPort().length() > 0) {
            			List<Object> objectList = (ArrayList<Object>)map.get("machineList");
            			Map<String, Object> objectMap = (Map<String,Object>)objectList.get(0);
			        	objectMap.put("port", MigrationE10Service.getSourceNginxPort());
			        	map.put("machineList", objectList);
            		}
            	}
            }
            
            return HttpResponse.createInstance(mapList);
        } else if ("migration_around_server_select.json".equals(action)) {
            // Uses the same check as the independent-install select, and its reason is read from
            // the same static field.
            if(!MigrationService.checkAroundMsg(requestBody)) {
            	SystemMigrationLogger.info("周边服务检测不通过:"+MigrationService.checkAroundRest);
            	if(MigrationService.checkAroundRest.length() > 0)
            		throw new BaseException("500",MigrationService.checkAroundRest);
            	else
            		throw new BaseException("500","周边服务信息检测异常");
            }
            
            return new InstallAroundService().aroundServerSelect(requestBody);
        }
		
        else if ("migration_rc_machine_query.json".equals(action)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance()
                    .getEnableMachineInfo(keyword, page, size));
        } else if ("migration_bind_machine_delete.json".equals(action)) {
            String id = (String) requestBody.get("id");
            // A linear scan keeps the last entity whose id matches. If none matches, nothing is
            // removed, yet true is still returned.
            if (null != id && id.length() >= 1) {
            	MigrationDistributeEntity entityRemove = null;
            	//集合没有按ID,循环出来匹配
            	for(MigrationDistributeEntity entity : MigrationService.distributeEntities) {
            		if(id.equals(entity.getId())) {
            			entityRemove = entity;
            		}
            	}
            	
            	MigrationService.distributeEntities.remove(entityRemove);
            	
            	return HttpResponse.createInstance(true);
            }else {
            	return HttpResponse.createInstance(false);
            }
        } else if ("migration_bind_machine_list.json".equals(action)) {
        	//检测是否有之前的打包信息
        	migrationService.checkHasMigrationPack();
        	return migrationService.migrationBindMachineList(taskId);
        }else if ("retryMigration.json".equals(action)) {
        	
        	// With Tomcat and no migrationTarget, the whole migration is retried for taskId and
        	// migrationMap is cleared afterwards. Otherwise the branch behaves like
        	// migration_continue.
        	if(PlatformConfigHelper.isTomcat() && StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
        		String targetPage = (String) requestBody.get("targetPage");
            	boolean falg = new StartMigrationService(targetPage).retryMigrationTotalEntry(taskId);
            	SystemMigrationLogger.info("迁移逻辑结束falg:"+falg);
            	MigrationService.migrationMap = null;
            	return HttpResponse.createInstance(falg);
        	}else {
	        	String targetPage = (String) requestBody.get("targetPage");
	        	if (StringUtils.isEmpty(targetPage)) {
	                SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
	                return HttpResponse.createInstance(false);
	            }
	            new StartMigrationService(targetPage).migrationTotalEntryContinue();
	            return HttpResponse.createInstance(true);
        	}
        }else if ("migration_rc_machine_page_query.json".equals(action)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance()
                    .getEnableMachineInfo(keyword, page, size));
        } else if ("migration_delete_server_machine.json".equals(action)) {
            // Resets the shared bindings and migration map and closes the event opened by
            // migration_createTaskId. After this a new task can start from a clean state.
            MigrationService.migrationMap = null;
            MigrationService.distributeEntities = new ArrayList<>();
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            //清理内存数据
            MigrationService.clearMemoryData();
            return HttpResponse.createInstance(true);
        } else if ("migration_handle_nodes.json".equals(action)) {
            try {
            	//传入参数2个,  服务名称列表,机器列表
            	List<String> servers = new ArrayList<String>();
            	// Only names containing "$" are kept, reduced to the part after the first "$". For
            	// example, "group$weaver-im" becomes "weaver-im", "a$b$c" becomes "b", and "plain"
            	// is dropped.
            	List<String> handlerList = (List<String>) requestBody.get("servers");
            	if(null != handlerList && handlerList.size() > 0) {
            		for(String serverName : handlerList) {
            			if(null != serverName && serverName.length() > 0 && serverName.contains("$")) {
                			serverName = (serverName.split("\\$"))[1];
                			servers.add(serverName);
                		}
            		}
            	}
                List<String> machineIds = (List<String>) requestBody.get("machineIds");
                Map<String, Integer> resultMap = new HashMap<>();
                
                //检测配置,是否进行校验判断
                String checkMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkMem");
                // A checkMem setting of "0" turns off the memory check, so every server gets one
                // node.
                if("0".equals(checkMem)) {
                	for (String server : servers) {
                        resultMap.put(server, 1);
                    }
                    return HttpResponse.createInstance(resultMap);
                }

                //设置默认为单节点
                //如果只选择了 1台机器，也不判断内存,设置默认为单节点
                if(machineIds.size() < 2) {
                	for (String server : servers) {
                        resultMap.put(server, 1);
                    }
                    return HttpResponse.createInstance(resultMap);
                }

                long machineFreeMem = LinuxOP.getMachineFreeMem(machineIds, taskId);
                // If getServerNeedMem throws, the estimate stays at 2048 per server; for 3 servers
                // that is 6144.
                long serverNeedMem =  servers.size() * 2048;  // 默认最高
                try {
                	serverNeedMem =   LinuxOP.getServerNeedMem(servers, taskId) * 2L;	 // M
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                // Example: 20000 free with a need of 3000 doubled to 6000 leaves 14000, which is
                // above 3096. Each server then gets 2 nodes if its SERVER_MAP entry says isNeed,
                // otherwise 1.
                if (machineFreeMem - serverNeedMem > 3096) {
                    for (String server : servers) {
                    	//如果配置文件中有配置，就用 ,没有配置的默认为单节点
                    	int nodes = 1;
                    	if(null != InstallConstant.SERVER_MAP.get(server)) {
                    		nodes = InstallConstant.SERVER_MAP.get(server).isNeed()?2:1;
                    	}
                        resultMap.put(server, nodes);
                    }
                } else {
                    for (String server : servers) {
                        resultMap.put(server, 1);
                    }
                }
                return HttpResponse.createInstance(resultMap);
            } catch (Exception e) {
                e.printStackTrace();
                return failed("初始分配节点数失败！");
            }
        } else if ("migration_bind_machine.json".equals(action)) {
            return migrationService.bind_machine(requestBody);
        } else if ("migration_bind_machine_query.json".equals(action)) {
        	String serverName = (String) requestBody.get("serverName");
        	if(null != serverName && serverName.length() > 0 && serverName.contains("$")) {
    			// Keeps the part after "$" when one is present, to match the names stored in the
    			// bindings.
    			serverName = (serverName.split("\\$"))[1];
    		}
            return migrationService.migration_bind_machine_query(taskId, serverName);
        } else if ("migration_bind_machine_update.json".equals(action)) {
            String id = (String) requestBody.get("id");
            String machineId = (String) requestBody.get("machineId");
            String port = (String) requestBody.get("port");
            String serverName = (String) requestBody.get("serverName");

            // Every entity whose id matches is updated in place. machineId must resolve to known
            // machine info before its IP can be read, and the branch then ends in the final null
            // return.
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                if (null != entity.getId() && entity.getId().equals(id)) {
                    entity.setMachineId(machineId);
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                    //主节点机器标记为运维平台主节点,其余机器以ip作为名称
                    if (machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
                        entity.setIsMasterNode("1");
                        entity.setMachineName("运维平台主节点");
                        entity.setIp(ip);
                    }else {
                        entity.setMachineName(ip);
                        entity.setIp(ip);
                        entity.setIsMasterNode("0");
                    }
                    entity.setPort(port);
                    entity.setServerName(serverName);
                }

            }
        } else if ("migration_micro_server_installpath_update.json".equals(action)) {
        	String nfsPath = "/nfs/data";
            String installPath=(String)requestBody.get("installPath");
            if(StringUtils.isEmpty(installPath))
            	return failed("安装目录不能为空");
            String jdkPath=(String)requestBody.get("jdkPath");
            if(StringUtils.isEmpty(jdkPath))
            	return failed("jdk目录不能为空");
            //磁盘空间判断 这里需要对各个机器分别执行命令分别取判断
            for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
            	String machineId = entity.getMachineId();
            	String checkDisk = EnvCheck.checkInstallPathDiskSpace(installPath,machineId);
				if(!checkDisk.equals("success"))
					return failed(checkDisk);
			}
            
			for (MigrationDistributeEntity entity : MigrationService.distributeEntities) {
                entity.setJdkPath(jdkPath);
                // Entities for weaver-im keep their last install path and port; all others take
                // the new install path.
                if(entity.getServerName().contains("weaver-im")){
                    entity.setInstallPath(entity.getLastInstallPath());
                    entity.setPort(entity.getLastPort());
                }else{
                    entity.setInstallPath(installPath);
                }
                entity.setNfsPath(nfsPath);
            }
            return HttpResponse.createInstance(true);
        } else if ("migration_install_start.json".equals(action)) {
        	String targetPage = (String) requestBody.get("targetPage");
        	if(null == targetPage || targetPage.length() < 1) {
        		SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
        	}
			// Creates a MigrationWsUtil for the target page before the run starts. migrationMap is
			// cleared once the migration entry returns.
			new MigrationWsUtil(targetPage);
			boolean falg = new StartMigrationService(targetPage).migrationTotalEntry(taskId);
			SystemMigrationLogger.info("迁移逻辑结束falg:"+falg);
			MigrationService.migrationMap = null;
            return HttpResponse.createInstance(falg);
        }else if ("restorePackPrcocess.json".equals(action)) {
        	// On Windows only a message is returned. Otherwise the pack is restored and the branch
        	// ends in the final null return.
        	if(SystemUtils.IS_OS_WINDOWS) {
            	return HttpResponse.createInstance("windows暂不支持恢复迁移任务,请直接通过日志e-monitor/app/log/ws/migration-日期.log文件查看打包进度");
        	}
        	migrationService.restorePackPrcocess();
        	
        }else if ("packMigrationZipStart.json".equals(action)) {
        	// The target page is taken from the request attribute first and from the body second.
        	// toString allows values in the body that are not Strings.
        	String targetPage = (String)request.getAttribute("targetPage");
        	if(null == targetPage || targetPage.length() < 1) {
        		Object bodyTargetPage = requestBody.get("targetPage");
        		targetPage = null == bodyTargetPage ? null : bodyTargetPage.toString();
        	}
        	if(null == targetPage || targetPage.length() < 1) {
        		SystemMigrationLogger.info("未传入正确参数，停止全系统迁移");
                return HttpResponse.createInstance(false);
        	}
        	
        	// 判断操作系统
        	if(SystemUtils.IS_OS_WINDOWS) {
        		WindowsZipFolderService winZipSer = new WindowsZipFolderService(targetPage);
        		// On Windows the pack runs inline in a newly made migration directory, and the
        		// branch then ends in the final null return.
        		String migrationUUid = ZipFolderService.mkdirMigrationDir();
        		winZipSer.widnowsZipServerFolder(migrationUUid);
            	
            }else {
            	// Records the target page in migrationMap before packing begins, so that a later
            	// checkExistAndStartMigration can send the user back to this page.
            	MigrationService.migrationMap = new HashMap<>();
            	MigrationService.migrationMap.put("targetPage", targetPage);
            	return migrationService.packMigrationZipStart(targetPage,false);
            }
        }else if ("checkExistAndStartMigration.json".equals(action)) {
        	JSONObject object = new JSONObject();
        	// XC platforms must have a deploy value in the install config; otherwise a
        	// BaseException is thrown before any check runs.
        	if (PlatformConfigHelper.isXC()){
        		String deploy = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "deploy");
        		if(StringUtils.isEmpty(deploy)) {
        			throw new BaseException(500,InstallConfigConstant.INSTALL_CONFIG_PATH + "中的deploy参数未赋值");
        		}
        	}
        	
        	try {
        		// 确认操作系统
        		if(SystemUtils.IS_OS_WINDOWS && WindowsZipFolderService.migrationFlag) {
            		//返回windows中 修改提示
            		object.put("message", "windows环境暂不支持恢复迁移任务,请直接通过日志e-monitor/app/log/ws/migration-日期.log文件查看打包进度");
            		return failedFS(object);
            	}else {
            		// 进入该方法,判定有无已迁移任务
            		if(SystemUtils.IS_OS_WINDOWS) {
            			SystemMigrationLogger.info("WINDOWS无迁移任务,继续检查环境");
            			//检查环境是否通过
                        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
                        // envCheckMethod returns null when the environment passes; otherwise its
                        // object is returned directly as the reply.
                        JSONObject checkEnvObj = migrationService.envCheckMethod(infoList, machineInfos);
                        if(null != checkEnvObj) {
                        	SystemMigrationLogger.info("迁移停止,环境信息检测失败");
                        	return checkEnvObj;
                        }
                        
                        object.put("message", "迁移打包环境检测通过");
                		object.put("type", 2);
                        return successedFS(object);
            		}else {
            			SystemMigrationLogger.info("Linux环境检测");
            			// 进入该方法,判定有无已迁移任务
                        boolean flag = migrationService.checkExistMigrationTask();
                        if(flag) {
                        	//true---->已有迁移任务
                        	//返回提示 
                    		object.put("message", "已有迁移任务,请确认是否恢复到上次迁移进度页面");
                    		object.put("type", 1);
                    		object.put("targetPage", MigrationService.migrationMap.get("targetPage"));
                            return successedFS(object);
                        } else {
                        	SystemMigrationLogger.info("无迁移任务,继续检查环境");
                        	//false 说明没有迁移任务 那么检查环境是否通过
                            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
                            JSONObject checkEnvObj = migrationService.envCheckMethod(infoList, machineInfos);
                            if(null != checkEnvObj) {
                            	SystemMigrationLogger.info("迁移停止,环境信息检测失败");
                            	return checkEnvObj;
                            }
                            
                            object.put("message", "迁移打包环境检测通过");
                    		object.put("type", 2);
                            return successedFS(object);
                        }
            		}
            	}
        	}catch(Exception e) {
        		object.put("message", "检测环境或创建迁移打包任务抛出异常,停止迁移");
        		return failedFS(object);
        	}
        	
        }else if ("bakAndClearBasicData.json".equals(action)) {
            // This action and the next few run their service call and then end in the final null
            // return.
            new StartMigrationService().bakAndClearBasicData();
        }else if("migrationTotalEntry.json".equals(action)) {
        	new StartMigrationService().migrationTotalEntry(taskId);
        }else if ("testFixNacosProperties.json".equals(action)) {
            // Runs fixNacosProperties with a fixed literal argument instead of a value from the
            // request.
            NacosBakProperties.fixNacosProperties("20230517145932");
        }else if ("fixInstallAround.json".equals(action)) {
            // Runs only when the body supplied a non-empty taskId.
            if (null != taskId && taskId.length() > 0) {
                new MigrationAroundService().InstallMsg(taskId);
            }
        }else if ("testImportData.json".equals(action)) {
            new StartMigrationService().testImportData();
        }else if ("checkMoveEnv.json".equals(action)) {
        		return new MoveServerInstallPathService().checkMoveEnvBy();
        }else if ("getSupportMoveServer.json".equals(action)) {
        		SystemMigrationLogger.info("getSupportMoveServer-->taskId:"+taskId);
        		return new MoveServerInstallPathService().getSupportMoveServer(taskId);
        }else if ("startMovePath.json".equals(action)) {
        	// The target page is optional and only enables progress messages. ip, port, serverName
        	// and movePath are all required before a move starts.
        	String targetPage = (String) requestBody.get("targetPage");
			String ip = (String) requestBody.get("ip");
        	String port = (String) requestBody.get("port");
        	String serverName = (String) requestBody.get("serverName");
        	String movePath = (String) requestBody.get("movePath");
        	
        	MigrationWsUtil wsUtil = null;
        	if(null != targetPage && targetPage.length() > 0)
        		wsUtil = new MigrationWsUtil(targetPage);
        	
        	if(null != ip && ip.length() > 0 &&
        			null != port && port.length() > 0 &&
        			null != serverName && serverName.length() > 0 &&
        			null != movePath && movePath.length() > 0) {
        		
        		JSONObject obj = new MoveServerInstallPathService().startMovePath(wsUtil,ip,serverName,port,movePath);
        		return obj;
        	}else {
        		// When fields are missing, the user is told over the websocket if one exists, and
        		// the branch ends in the final null return.
        		if(null != wsUtil)
        			wsUtil.sendWsMessage("前端入参丢失，请联系管理员", 1);
        	}
        }else if ("handlerMoveEnd.json".equals(action)) {
        	
        	return new MoveServerInstallPathService().handlerMoveEnd();
        }else if ("dbIpChangeEnvCheck.json".equals(action)) {
        	// 判断是否为微服务环境,如果是微服务环境,直接提示无法处理,走人工手册,https://share.note.youdao.com/s/DQgwLvBQ 
        	if(!NacosService.isStandAlone()) {
        		return failedFS("微服务环境暂不支持数据库IP地址替换功能，请参考文档处理 https://share.note.youdao.com/s/DQgwLvBQ ");
        	}
        	
        	// 环境检测
        	String res = MigrationService.dbIpChangeEnvCheck();
        	// Any result other than the exact string "success" is passed back as the failure data.
        	if("success".equals(res))
        		return successedFS("检测通过");
        	else
        		return failedFS(res);
        		
        }else if ("getSourceIpMsg.json".equals(action)) {
        	Map<String,String> map = MigrationService.getIpMsgMap();
        	// A null map means the IP and port could not be read.
        	if(null != map)
        		return successedFS(map);
        	else
        		return failedFS("获取IP端口失败，请联系管理员");
        }else if ("replaceDBMsg.json".equals(action)) {
        	String sourceStr = (String) requestBody.get("sourceStr");
			String targetStr = (String) requestBody.get("targetStr");
			// Any result other than the exact string "success" is returned as the failure text.
			String resMsg = new MigrationService().replaceDBMsgByCurl(sourceStr,targetStr);
        	if("success".equals(resMsg))
        		return successedFS("替换数据库地址完成");
        	else
        		return failedFS(resMsg);
        }
        
        // Reached by unmatched actions and by branches that only perform side effects.
        return null;
    }

}
