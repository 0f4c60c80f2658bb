/*
 * Handles POST operations from a monitoring UI that drive Arthas diagnostics on application
 * servers through ArthasConsoleService. Each operation name selects one branch, and the branch
 * reads its fields from the request body. For most branches it then picks one ServerInfo from
 * ServerInfoManager by server name plus ip (or ipAndPort), builds an Arthas command line as plain
 * text, and passes it to the service. The watch, trace-start and stack branches send their output
 * to a target page and answer "success", while jad, getstatic and ognl return the command output
 * from its first "$" onward. The ognl branch depends on doDetection running first, and
 * doTraceCommand runs its command on every instance of a server name in parallel.
 */
package weaver.monitor.rule.common.ui.control.arthas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.arthas.ArthasConsoleService;

public class ArthasControl extends BaseControl {

    /**
     * Created once per control and shared by every branch and by TaskWithResult, which reaches it
     * through the enclosing instance.
     */
    private final ArthasConsoleService arthasConsoleService = ArthasConsoleService.getInstance();
    private final static Logger logger = Logger.getLogger(ArthasControl.class);
    /**
     * Each branch compares operation with a fixed name, and the first match returns. Body values
     * are cast directly, so a field of another type or a missing numeric field throws. Inside a
     * try block that exception is wrapped in HttpInternalServerErrorException; branches without a
     * try let it propagate unchanged.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        // Hands serverId straight to the service with no lookup or validation here; the service
        // result becomes the response payload.
        if ("attachArthas.json".equals(operation)) {
        	String serverId = (String )requestBody.get("serverId");
            return HttpResponse.createInstance(arthasConsoleService.attachArthas(serverId));
        }

        // Passes both serverId and targetPage through unchecked, so a null from the body reaches
        // the service as null.
        if ("startArthas.json".equals(operation)) {
        	String serverId = (String )requestBody.get("serverId");
        	String targetPage = (String )requestBody.get("targetPage");
            return HttpResponse.createInstance(arthasConsoleService.start(serverId,targetPage));
        }

        // Forwards raw console text for one server; any failure, including a cast error, is
        // reported with this branch's label.
        if ("testArthas.json".equals(operation)) {
            try{
            	String input =(String ) requestBody.get("input");
            	String serverId = (String )requestBody.get("serverId");
                arthasConsoleService.input(serverId,input);
                return HttpResponse.createInstance("success");
            }catch (Throwable t){
                throw new HttpInternalServerErrorException("testArthas异常", t);
            }
        }

        // Lists the instances of a server name as ip-port pairs by cutting getIpPortServerName
        // before its second "-".
        if ("getIpAndPort.json".equals(operation)) {
            try{
            	String serverName = (String )requestBody.get("serverName");
            	
            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            	
            	List<String> strings = new ArrayList<String>();
            	for (ServerInfo serverInfo : serverInfoList) {
            		String tmp = serverInfo.getIpPortServerName();
					
            		int index1 = tmp.indexOf("-");
            		int index2 = tmp.indexOf("-",index1+1);
					strings.add(tmp.substring(0, index2));
				}
            	return HttpResponse.createInstance(strings);
            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doOgnl异常", t);
            }
        }

        if ("doWatchCommandStart.json".equals(operation)) {
            try{
            	String targetPage = (String) requestBody.get("targetPage");
            	String serverName = (String )requestBody.get("serverName");
            	// Requests for "weaver-im" answer "success" at once and run nothing; every
            	// per-server branch below repeats this check.
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String ip = (String )requestBody.get("ip");
				String input = "";
            	String command = "watch";
            	String classname = "";
            	String class_method_name = (String )requestBody.get("classAndMethodName");

            	// classAndMethodName must be "Class,method". For example, "com.a.B,run" yields
            	// "watch com.a.B run". A blank class part returns null, and a missing method part
            	// returns failed(...).
            	String[] strings = class_method_name.split(",");
    			if(StringUtils.isBlank(strings[0])) {
    				return null;
    			}else {
    				classname= strings[0];
    				if(strings.length >1) {
    					input = command +" "+ classname +" "+ strings[1];
    				}else {
    					return failed("请填写类名和方法名，并用英文逗号分割");
    				}
    			}

    			// key is appended verbatim after the method as a further watch argument.
    			String key = (String )requestBody.get("key");
    			if(StringUtils.isNotBlank(key)) {
    				input += " "+key;
    			}
    			// Unboxing a missing numlistening throws NullPointerException, which is wrapped
    			// below. Only positive values add -n.
    			Integer numlistening = (Integer )requestBody.get("numlistening");
    			if(numlistening >0) {
    				input += " -n "+numlistening;
    			}
    			// before, exception, isreturn and isfinish are 0/1 switches for -b, -e, -s and -f,
    			// appended in that fixed order after key and -n. Example: numlistening 5, before
    			// 1, isfinish 1 gives "watch com.a.B run -n 5 -b -f".
    			int before = (int )requestBody.get("before");
    			if(before == 1) {
    				input += " -b";
    			}

    			int exception = (int )requestBody.get("exception");
    			if(exception == 1) {
    				input += " -e";
    			}

    			int isreturn = (int )requestBody.get("isreturn");
    			if(isreturn == 1) {
    				input += " -s";
    			}

    			int isfinish = (int )requestBody.get("isfinish");
    			if(isfinish == 1) {
    				input += " -f";
    			}

    			// A positive numtraverse adds -x as the last option.
    			Integer numtraverse = (Integer )requestBody.get("numtraverse");
    			if(numtraverse >0) {
    				input += " -x "+numtraverse;
    			}

            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}

                //判断serverInfo 是否为空
                if (serverInfo==null){
                    return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
                }
                // The three-argument call delivers output to targetPage, so its return value is
                // not used and the response is only "success".
                arthasConsoleService.execute4serverInfo(serverInfo,input,targetPage);
                return HttpResponse.createInstance("success");


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doWatchCommandStart异常", t);
            }
        }

        if ("doTraceCommandStart.json".equals(operation)) {
            try{
            	String targetPage = (String) requestBody.get("targetPage");
            	String serverName = (String )requestBody.get("serverName");
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	// skipJDK is unboxed from the body, so a missing value throws and is wrapped
            	// below.
            	boolean skipJDK = (boolean )requestBody.get("skipJDK");
            	String costNum = (String )requestBody.get("costNum");
            	String ip = (String )requestBody.get("ip");
				String input = "";
            	String command = "trace";
            	String classname = "";
            	String class_method_name = (String )requestBody.get("classAndMethodName");
				// Two formats are accepted. "Class:method(args)" drops everything from "(" in the
				// method part, while "Class,method" is used as is. Only the text before the second
				// separator is read as the method.
				if (class_method_name.indexOf(":")>-1){
					String[] strings = class_method_name.split(":");
					if(StringUtils.isBlank(strings[0])) {
						return null;
					}else {
						classname= strings[0];
						if(strings.length >1) {
							// When skipJDK is false, "--skipJDKMethod false" is added so trace
							// also follows JDK methods. Example: "com.a.B:run(String)" gives
							// "trace --skipJDKMethod false  com.a.B run", with a doubled space
							// from the two concatenated pieces.
							if (!skipJDK) {
								input = command+" "+"--skipJDKMethod false ";
							}else{
								input = command+" ";
							}
							if (strings[1].indexOf("(")>-1){
								input +=   " "+ classname+" " + strings[1].substring(0,strings[1].indexOf("("));
							}else{
								input = input +" "+ classname+" "+strings[1];
							}
						}else {
							return failed("类名方法名格式错误，请重新填写");
						}
					}

				}else {
					String[] strings = class_method_name.split(",");
					if(StringUtils.isBlank(strings[0])) {
						return null;
					}else {
						classname= strings[0];
						if(strings.length >1) {
							if (!skipJDK) {
								input = command+" "+"--skipJDKMethod false " +classname +" "+ strings[1];
							}else{
								input = command+" "+classname +" "+ strings[1];
							}
						}else {
							return failed("请填写类名和方法名，并用英文逗号分割");
						}
					}
				}

    			// Same -n rule as watch; it is applied after the class and method are fixed.
    			Integer numlistening = (Integer )requestBody.get("numlistening");
    			if(numlistening >0) {
    				input += " -n "+numlistening;
    			}
    			// costNum is appended unchecked inside a quoted condition. For example, "200" adds
    			// " '#cost > 200'", so only invocations slower than that threshold are reported.
    			if (StringUtils.isNotBlank(costNum)){
    				input += " '#cost > "+costNum+"'";
				}

            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}

                //判断serverInfo 是否为空
                if (serverInfo==null){
                    return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
                }
                arthasConsoleService.execute4serverInfo(serverInfo,input,targetPage);
                return HttpResponse.createInstance("success");


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doTraceCommandStart异常", t);
            }
        }

        if ("doJadCommand.json".equals(operation)) {
        	try{
        		String input = "";
        		String classname = "";
        		String serverName = (String )requestBody.get("serverName");
        		if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String ip = (String )requestBody.get("ip");
            	if(StringUtils.isBlank(ip)) {
            		return HttpResponse.createInstance("请填写ip和端口");
            	}
            	String command = "jad --source-only";
            	String class_method_name = (String )requestBody.get("classAndMethodName");

            	if(StringUtils.isBlank(class_method_name)) {
            		return HttpResponse.createInstance("请填写方法名和类名");
            	}
            	String[] strings = class_method_name.split(",");
            	if(StringUtils.isBlank(strings[0])) {
            		return HttpResponse.createInstance("请填写类名");
            	}else {
            		classname= strings[0];
            		if(strings.length >1) {
            			input = command +" "+ classname +" "+ strings[1];
            		}else {
            			input = command +" "+ classname;
            		}
            	}
            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);


            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}
            	//判断serverInfo 是否为空
            	if (serverInfo==null){
            		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
            	}

            	// The two-argument call returns output synchronously. Text before the first "$" is
            	// dropped, and output without "$" is returned whole; a null result throws and is
            	// wrapped.
            	String result = (String)arthasConsoleService.execute4serverInfo(serverInfo,input);
            	if(result.indexOf("$") >-1) {
            		result = result.substring(result.indexOf("$"), result.length());
            	}


            	return HttpResponse.createInstance(result);


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doJadCommand异常", t);
            }
        }

        // Reads a static field, taking class and field from separate body fields rather than a
        // comma string; both must be non-blank.
        if ("doGetStaticCommand.json".equals(operation)) {
            try{
            	String input = "";
            	String serverName = (String )requestBody.get("serverName");
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String ip = (String )requestBody.get("ip");
            	String command = "getstatic";
            	String classname = (String )requestBody.get("class_name");
            	if(StringUtils.isBlank(classname)) {
            		return HttpResponse.createInstance("请填写类名");
            	}
            	String fieldname = (String )requestBody.get("field_name");
            	if(StringUtils.isBlank(fieldname)) {
            		return HttpResponse.createInstance("请填写字段名称");
            	}
            	input = command +" "+ classname +" "+ fieldname;

            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}
            	//判断serverInfo 是否为空
            	if (serverInfo==null){
            		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
            	}

            	String result = (String)arthasConsoleService.execute4serverInfo(serverInfo,input);
            	if(result.indexOf("$") >-1) {
            		result = result.substring(result.indexOf("$"), result.length());
            	}


            	return HttpResponse.createInstance(result);

            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doGetStaticCommand异常", t);
            }
        }

        if ("doOgnl.json".equals(operation)) {
            try{
            	String serverName = (String )requestBody.get("serverName");
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String ip = (String )requestBody.get("ip");
            	String confName = (String )requestBody.get("confName");
            	// confName is spliced into a double-quoted string inside a single-quoted OGNL
            	// expression. Names holding either quote, a backslash, CR or LF are refused
            	// because they would end that quoting.
            	if(StringUtils.containsAny(confName, "'\"\\\r\n")) {
            		return HttpResponse.createInstance("配置名称格式错误，请重新填写");
            	}
            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}

            	//判断serverInfo 是否为空
            	if (serverInfo==null) {
            		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
            	}

            	// The ognl command needs the hash of the class loader holding
            	// RemoteServiceSpringContextHolder, so detection runs first on the same server.
            	// Newlines are then stripped before the hash is placed after -c.
            	String classloaderId = doDetection(serverInfo);

				if (classloaderId.indexOf("\n")>-1){
					classloaderId = classloaderId.replace("\n","");
				}
				// doDetection reports failure by returning this exact message, so the comparison
				// depends on both texts staying identical.
				if ("没有正确得类加载器，命令执行失败".equals(classloaderId)){
					return HttpResponse.createInstance("没有正确得类加载器，命令执行失败");
				}
				// The expression reads the holder's static applicationContext and asks its Spring
				// Environment for confName. For example, "server.port" becomes
				// getProperty("server.port").
				String input = "ognl -c "+classloaderId+" '#context=@com.weaver.framework.remote.context.RemoteServiceSpringContextHolder@applicationContext, #context.getEnvironment().getProperty(\""+confName+"\")'";
				String result = (String) arthasConsoleService.execute4ognl4serverInfo(serverInfo, input);
				if (result.indexOf("$") > -1) {
					result = result.substring(result.indexOf("$"), result.length());
				}
				return HttpResponse.createInstance(result);


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doOgnl异常", t);
            }
        }

        // Uses the same "Class,method" format, key handling and -n rule as the watch branch, with
        // stack as the command.
        if ("doStackCommand.json".equals(operation)) {
            try{
            	String targetPage = (String) requestBody.get("targetPage");
            	String serverName = (String )requestBody.get("serverName");
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String ip = (String )requestBody.get("ip");
				String input = "";
            	String command = "stack";
            	String classname = "";
            	String class_method_name = (String )requestBody.get("classAndMethodName");

            	String[] strings = class_method_name.split(",");
    			if(StringUtils.isBlank(strings[0])) {
    				return null;
    			}else {
    				classname= strings[0];
    				if(strings.length >1) {
    					input = command +" "+ classname +" "+ strings[1];
    				}else {
    					return failed("请填写类名和方法名，并用英文逗号分割");
    				}
    			}

    			String key = (String )requestBody.get("key");
    			if(StringUtils.isNotBlank(key)) {
    				input += " "+key;
    			}
                Integer maxClassCount = (Integer )requestBody.get("maxClassCount");
    			// Values from 1 to 49 pass through, and anything else (zero, negative, 50 or more)
    			// becomes 50. For example, 10 gives " -m 10" and 80 gives " -m 50". A null value
    			// throws on unboxing.
    			if(maxClassCount >0 && maxClassCount<50) {
    				input += " -m "+maxClassCount;
    			}else {
    				input += " -m "+50;
    			}
    			Integer numlistening = (Integer )requestBody.get("numlistening");
    			if(numlistening >0) {
    				input += " -n "+numlistening;
    			}

            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	ServerInfo serverInfo = null;
            	for (ServerInfo tmpserverInfo : serverInfoList) {
            		String tmp = tmpserverInfo.getIpPortServerName();

            		if(tmp.indexOf(ip) >-1 && (serverInfo == null || tmp.startsWith(ip + "-"))) {
            			serverInfo = tmpserverInfo;
            		}
            	}

                //判断serverInfo 是否为空
                if (serverInfo==null){
                    return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
                }
                arthasConsoleService.execute4serverInfo(serverInfo,input,targetPage);
                return HttpResponse.createInstance("success");


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doStackCommand异常", t);
            }
        }

        // Runs a single-shot trace (-n 1) on every instance of the server name and returns the
        // first answer. Unlike the other branches, it does not select by ip.
        if ("doTraceCommand.json".equals(operation)) {
            try{
            	String input = "";
            	String serverName = (String )requestBody.get("serverName");
            	if("weaver-im".equals(serverName)) {
            		return HttpResponse.createInstance("success");
            	}
            	String command = "trace";
            	String classname = (String )requestBody.get("classname");
            	if(StringUtils.isBlank(classname)) {
            		return HttpResponse.createInstance("请填写类名");
            	}
            	String methodname = (String )requestBody.get("methodname");
            	if(StringUtils.isBlank(methodname)) {
            		return HttpResponse.createInstance("请填写字段名称");
            	}
            	input = command +" "+ classname +" "+ methodname +" -n 1";

            	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            	String result = "";

            	// A new cached pool runs one TaskWithResult per instance, so all instances are
            	// traced in parallel.
            	ExecutorService executorService = Executors.newCachedThreadPool();
        		List<Future<String>> resultList = new ArrayList<Future<String>>();
        		for (int i = 0; i < serverInfoList.size(); i++) {
        			Future<String> future = executorService.submit(new TaskWithResult(serverInfoList.get(i), input));
        			resultList.add(future);
        		}


        		// Each pass skips futures that are not done and reads only the first completed one
        		// in list order, taking either its value or an exception message. The loop ends
        		// once result is non-blank or 280000 ms (280 s) have passed. shutdownNow then
        		// interrupts the remaining tasks. With no instances, result stays "" until the
        		// time limit.
        		long starTime = System.currentTimeMillis();
        		while (true) {
        			for (Future<String> fs : resultList) {
        				try {
        					if (!fs.isDone()) {
        						continue;
        					}
        					result = fs.get();

        				} catch (InterruptedException e) {
        					result = e.getMessage();
        				} catch (ExecutionException e) {
        					// 销毁线程
        					executorService.shutdownNow();
        					result = e.getMessage();
        				}
        				break;
        			}


        			long endTime = System.currentTimeMillis();
        			long Time = endTime-starTime;
        			if(Time>280000 || StringUtils.isNotBlank(result) ) {
        				executorService.shutdownNow();
        				break;
        			}
        		}


            	return HttpResponse.createInstance(result);


            }catch (Throwable t){
                throw new HttpInternalServerErrorException("doTraceCommand异常", t);
            }
        }

        // Looks the server up by server_id. The loop keeps the last element, so with several
        // matches the last one is used.
        if ("getPort4Manual.json".equals(operation)) {
        	String serverName = (String )requestBody.get("serverName");
        	if("weaver-im".equals(serverName)) {
        		return HttpResponse.createInstance("success");
        	}
        	String server_id = (String )requestBody.get("server_id");
        	List<ServerInfo> serverInfosByID = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server_id);
        	ServerInfo serverInfo = null;


        	for (ServerInfo tmpserverInfo : serverInfosByID) {
        		serverInfo = tmpserverInfo;

        	}

        	if (serverInfo==null){
        		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
        	}
        	// Returns whatever port text the service reports for that server.
        	String ports = (String)arthasConsoleService.getPort4Manual(serverInfo);
        	return HttpResponse.createInstance(ports);
        }

        if ("updatePort4Manual.json".equals(operation)) {
        	String serverName = (String )requestBody.get("serverName");
        	// A blank or "weaver-im" name reports true without updating anything.
        	if("weaver-im".equals(serverName)||StringUtils.isBlank(serverName)) {
        		return HttpResponse.createInstance(true);
        	}
        	String server_id = (String )requestBody.get("server_id");
        	String arthas_port = (String )requestBody.get("arthas_port");
        	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server_id);
        	ServerInfo serverInfo = null;


        	for (ServerInfo tmpserverInfo : serverInfoList) {
        		serverInfo = tmpserverInfo;
        	}

        	//判断serverInfo 是否为空
        	if (serverInfo==null){
        		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
        	}
        	// The service signals success only with 1; any other count maps to false.
        	int update = (int)arthasConsoleService.updatePort4Manual(serverInfo,arthas_port);
        	if (update == 1) {
                return HttpResponse.createInstance(true);

        	}else {
                return HttpResponse.createInstance(false);
        	}
        }

        // Same lookup and result mapping as the manual update, but the port comes from the
        // service's getPort. It is converted to text and stored through updatePort4Manual.
        if ("updatePort4Automation.json".equals(operation)) {
        	String serverName = (String )requestBody.get("serverName");
        	if("weaver-im".equals(serverName)||StringUtils.isBlank(serverName)) {
        		return HttpResponse.createInstance(true);
        	}
        	String server_id = (String )requestBody.get("server_id");
			List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server_id);
			ServerInfo serverInfo = null;
			for (ServerInfo tmpserverInfo : serverInfoList) {
				serverInfo = tmpserverInfo;
			}

        	//判断serverInfo 是否为空
        	if (serverInfo==null){
        		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
        	}
        	String arthas_port = String.valueOf(arthasConsoleService.getPort(serverInfo));
			logger.info("获取到的端口："+arthas_port);
        	int update = (int)arthasConsoleService.updatePort4Manual(serverInfo,arthas_port);
        	if (update == 1) {
                return HttpResponse.createInstance(true);

        	}else {
                return HttpResponse.createInstance(false);
        	}
        }

        if ("getAllArthasPort.json".equals(operation)) {
        	// The whole request body goes to the service. The response takes "data" as payload and
        	// "code" turned into text, so a missing code becomes "null".
        	Map<String,Object> serviceRs = (Map<String, Object>)arthasConsoleService.getAllArthasPort(requestBody);
        	return  HttpResponse.createInstance(serviceRs.get("data"),serviceRs.get("code")+"");
        }

        if ("startArthasAndRegisterTunnel.json".equals(operation)) {
			String head = "ws://";
			String tail =  ":7777/ws";
        	String serverName = (String )requestBody.get("serverName");
        	if("weaver-im".equals(serverName)) {
        		return HttpResponse.createInstance("success");
        	}
        	String ipAndPort = (String )requestBody.get("ipAndPort");
			String monitorIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();

                // Matching here uses ipAndPort instead of ip, with the same substring and prefix
                // preference as above.
                if(tmp.indexOf(ipAndPort) >-1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            //判断serverInfo 是否为空
            if (serverInfo==null){
                return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
            }
			String input = head+monitorIp+tail;
        	String serviceRs = (String)arthasConsoleService.startArthasAndRegisterTunnel(serverInfo,input);
        	return  HttpResponse.createInstance(serviceRs);
        }

        // Stops the Arthas process on the instance picked by ipAndPort and returns the service's
        // text unchanged.
        if ("stopArthasProcess.json".equals(operation)) {
        	String serverName = (String )requestBody.get("serverName");
        	if("weaver-im".equals(serverName)) {
        		return HttpResponse.createInstance("success");
        	}
        	String ipAndPort = (String )requestBody.get("ipAndPort");
        	List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);

        	ServerInfo serverInfo = null;
        	for (ServerInfo tmpserverInfo : serverInfoList) {
        		String tmp = tmpserverInfo.getIpPortServerName();

        		if(tmp.indexOf(ipAndPort) >-1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
        			serverInfo = tmpserverInfo;
        		}
        	}

        	//判断serverInfo 是否为空
        	if (serverInfo==null){
        		return HttpResponse.createInstance("没有获取到服务对象，请稍后重试");
        	}
			String serviceRs = (String)arthasConsoleService.arthasProcessStop(serverInfo);
    		return  HttpResponse.createInstance(serviceRs);
        }
        
        // Unrecognized operation names fall through to a null result.
        return null;
    }
    
    /**
     * A non-static inner class, so call() reaches the enclosing control's arthasConsoleService.
     */
    class TaskWithResult implements Callable<String> {
		private ServerInfo serverInfo = null;
		private String input = "";

		public TaskWithResult(ServerInfo serverInfo,String input) {
			this.serverInfo = serverInfo;
			this.input = input;
		}

		@Override
		public String call() throws Exception {
			// The instance's ip-port-name is appended after a newline, so the caller can tell
			// which instance answered. A successful task therefore never yields a blank string.
			return (String) arthasConsoleService.execute4serverInfo(serverInfo, input)+"\n"+serverInfo.getIpPortServerName();
		}
	}
    
    /*
	 * 查询 RemoteServiceSpringContextHolder 所在类加载器的 hash
	 */
	public String doDetection(ServerInfo serverInfo) {
		// Runs "sc -d" on the holder class and splits the output on the classLoaderHash label. It
		// returns the trimmed text between the first and second label, or to the end of the
		// output. When the label is absent, it returns the failure message that doPost compares
		// against.
		String input = "sc -d \"com.weaver.framework.remote.context.RemoteServiceSpringContextHolder\"";
		String result = (String) arthasConsoleService.execute4serverInfo(serverInfo, input);
		logger.error("doDetection().result:" + result);
		String[] classloaders = result.split("classLoaderHash");
		if (classloaders.length < 2) {
			return "没有正确得类加载器，命令执行失败";
		}
		return classloaders[1].trim();
	}
    
}
