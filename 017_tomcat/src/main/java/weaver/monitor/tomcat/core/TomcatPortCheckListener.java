/*
 * Reacts to Tomcat's after_init lifecycle event to recover when the first connector of the
 * Catalina service has failed to start because a port is taken. It first requires the Tomcat
 * version to be in a fixed list, then logs the HTTP, netty and redirect ports. If the connector is
 * FAILED, it reaches the protocol's NioEndpoint by reflection and retries bind() every ten
 * seconds, asking checkPort, which uses PortUtil, who holds each port. When a bind succeeds, the
 * socket is released and the connector is stopped and started again. Every handled run is framed
 * by banner log lines written in finally.
 */
package weaver.monitor.tomcat.core;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.NioEndpoint;

import weaver.monitor.tomcat.util.PortUtil;
import weaver.monitor.tomcat.util.PortUtil.PortInfo;
import weaver.monitor.tomcat.util.RuntimeUtil;
import weaver.monitor.tomcat.util.TomcatUtil;

public class TomcatPortCheckListener implements LifecycleListener {

	/**
	 * Reflective handle to AbstractProtocol's endpoint field, looked up on the first failed start
	 * and reused on later events of this listener instance.
	 */
	Field endpointField = null;

	private static final Log log = LogFactory.getLog(TomcatPortCheckListener.class);

	/**
	 * Versions are compared exactly after trimming; a null or unlisted version ends handling after
	 * one log line and leaves the connector untouched.
	 */
	private static final List<String> emonitorTomcatVersionList = new ArrayList<>(
			Arrays.asList("9.0.106.0", "9.0.102.0", "9.0.98.0"));

	@Override
	public void lifecycleEvent(LifecycleEvent event) {
		// Only after_init is handled; all other lifecycle events pass through with no effect.
		if (event.getType().equals("after_init")) {
			try {
				log("####################################################################");
				String tomcatVersion = TomcatUtil.getTomcatVersion();
				if (tomcatVersion == null || !emonitorTomcatVersionList.contains(tomcatVersion.trim())) {
					String error = String.format("非标Tomcat版本[%s]", tomcatVersion);
					log(error);
					return;
				}
				Server server = (Server) event.getSource();
				Service catalina = server.findService("Catalina");
				// Only the first connector of the service named Catalina is examined; an empty
				// connector array throws here and is logged by the outer catch.
				Connector connector = catalina.findConnectors()[0];
				int port = connector.getPort();
				int redirectPort = connector.getRedirectPort();
				// Fixed value, passed to checkPort on every failed bind whether or not netty
				// logging is enabled.
				int nettyPort = 40003;
				log(String.format("服务Http端口 [%s]", port));
				if (Config.isCheckNetty())
					log(String.format("服务netty端口 [%s]", nettyPort));
				log(String.format("Tomcat重定向端口 [%s]", redirectPort));
				if (connector.getState().name().equals("FAILED")) {
					log("监听到连接器启动失败");
					// The cast requires the NIO HTTP/1.1 protocol; any other handler throws
					// ClassCastException, which the outer Throwable catch logs.
					Http11NioProtocol handler = ((Http11NioProtocol) connector.getProtocolHandler());
					// 通过反射取得协议处理器内部的 endpoint
					if (endpointField == null) {
						try {
							endpointField = AbstractProtocol.class.getDeclaredField("endpoint");
						} catch (NoSuchFieldException e) {
							throw new RuntimeException(e);
						}
					}
					NioEndpoint endpoint;
					try {
						endpointField.setAccessible(true);
						endpoint = (NioEndpoint) endpointField.get(handler);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
					// 每10秒重试绑定端口，最多120次
					int i = 0;
					// The counter rises only after a failed bind and its 10 s sleep, so there are
					// at most 120 waits, about 20 minutes, before the loop ends and the connector
					// stays FAILED.
					while (i < 120) {
						try {
							endpoint.bind();
						} catch (BindException e) {
							if (i == 0) {
								log("监听到启动时端口被占用，开始检查端口");
							}
							// print is true only on the first attempt, so details of the occupying
							// processes are logged once. A true result means one of the three
							// ports is held by this JVM's own pid, and the listener returns
							// without restarting anything.
							boolean ok = checkPort(String.valueOf(port), String.valueOf(nettyPort),
									String.valueOf(redirectPort), i == 0);
							if (ok)
								return;
							try {
								Thread.sleep(1000 * 10);
								i++;
							} catch (InterruptedException ex) {
								throw new RuntimeException(ex);
							}
							continue;
						} catch (Exception e) {
							err("监听启动端口异常", e);
							return;
						}
						// i == 0 means the first retry bound at once; that socket is released and the
						// connector restarted below.
						// Otherwise the connector is still FAILED. Stopping it and releasing the
						// socket bound above lets start() bind again through the normal lifecycle.
						if (i != 0) {
							log("端口占用已解除，继续启动服务");
							try {
								connector.stop();
								endpoint.stop();
								endpoint.unbind();
								// start() is called only once the connector reports STOPPED; the
								// state is polled every 100 ms with no upper limit.
								while (true) {
									if (connector.getState() == LifecycleState.STOPPED) {
										connector.start();
										return;
									}
									Thread.sleep(100);
								}
							} catch (Exception e) {
								log("端口占用已解除，自动重启失败，请手动重启服务");
								throw new RuntimeException(e);
							}
						}
						// Reached when the very first bind succeeds: the socket bound above is
						// released so that connector.start() can bind the port again itself.
						connector.stop();
						endpoint.unbind();
						connector.start();
						log("端口检测通过，正常启动");
						return;
					}
				}
			} catch (Throwable throwable) {
				err("监听启动端口异常", throwable);
			} finally {
				log("####################################################################");
			}
		}
	}

	/**
	 * Ports arrive as decimal strings and are parsed back to int. A port owned by this process
	 * counts as success, checked in the order http, netty, redirect. Otherwise, when print is set,
	 * the holders of in-use ports are logged, and false tells the caller to wait and retry.
	 */
	private boolean checkPort(String httpPort, String nettyPort, String redirectPort, boolean print) {
		PortInfo httpPortCheckResult = PortUtil.checkPort(Integer.parseInt(httpPort));
		PortInfo nettyPortCheckResult = null;
		if (nettyPort != null) {
			nettyPortCheckResult = PortUtil.checkPort(Integer.parseInt(nettyPort));
		}
		PortInfo redirectPortCheckResult = PortUtil.checkPort(Integer.parseInt(redirectPort));
		if (checkSelf(httpPortCheckResult))
			return true;
		if (nettyPort != null && checkSelf(nettyPortCheckResult))
			return true;
		if (checkSelf(redirectPortCheckResult))
			return true;
		if (print) {
			printRs(httpPort, httpPortCheckResult, "服务Http端口");
			if (nettyPort != null)
				printRs(nettyPort, nettyPortCheckResult, "服务Netty端口");
			printRs(redirectPort, redirectPortCheckResult, "Tomcat重定向端口");
			log("等待人工介入，端口释放后，将继续启动！");
		}
		return false;
	}

	private static boolean checkSelf(PortInfo httpPortCheckResult) {
		String myPid = RuntimeUtil.getPid();
		// A null pid, as for a free port or an owner that could not be found, never matches.
		return httpPortCheckResult.getPid() != null && myPid.equals(httpPortCheckResult.getPid());
	}

	private static void printRs(String httpPort, PortInfo httpPortCheckResult, String title) {
		// Free ports produce no output.
		if (httpPortCheckResult.isPortInUse()) {
			log(String.format("监听到%s [%s] 被占用", title, httpPort));
			log(String.format("占用进程pid [%s]", httpPortCheckResult.getPid()));
			log(String.format("占用进程名 [%s]", httpPortCheckResult.getProcessName()));
			log(String.format("占用进程路径 [%s]", httpPortCheckResult.getProcessPath()));
		}
	}

	private static void log(String info) {
		log.info("######## Tomcat增强: " + info);
	}

	private static void err(String msg, Throwable throwable) {
		log.error("######## Tomcat增强: " + msg, throwable);
	}
}
