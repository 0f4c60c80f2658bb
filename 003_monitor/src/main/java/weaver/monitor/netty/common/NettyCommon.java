/*
 * Holds process-wide Netty client state as a lazily created singleton: two volatile flags for
 * whether the data and file connections are up, and the shared SocketClient. NettyClientConfig
 * stores the client at startup, and FileSendClientHandler later reads it to reach the file
 * channel. Flag setters serialize on the class lock, while getters read the volatile fields
 * directly.
 */
package weaver.monitor.netty.common;

import weaver.monitor.netty.SocketClient;

public class NettyCommon {
	private NettyCommon(){}
	/**
	 * Holder idiom: the instance is created when this nested class is first loaded, which happens
	 * on the first getInstance call.
	 */
	private static class NettyCommonSingle {
		private final static NettyCommon nettyCommon = new NettyCommon();
	}
	public static NettyCommon getInstance() {
		return NettyCommonSingle.nettyCommon;
	}

	private volatile boolean remoteDataConnected = false;//数据连接是否连接成功
	private volatile boolean remoteFileConnected = false;//文件连接是否连接成功
	private SocketClient socketClient;

	public boolean getRemoteDataConnected() {
		return remoteDataConnected;
	}

	public boolean getRemoteFileConnected() {
		return remoteFileConnected;
	}

	public void setRemoteDataConnected(boolean remoteDataConnected) {
		synchronized (NettyCommon.class) {
			if(remoteDataConnected != this.remoteDataConnected) {
	            this.remoteDataConnected = remoteDataConnected;
			}
		}
	}
	public void setRemoteFileConnected(boolean remoteFileConnected) {
		synchronized (NettyCommon.class) {
			if(remoteFileConnected != this.remoteFileConnected) {
	            this.remoteFileConnected = remoteFileConnected;
			}
		}
	}
	public  void  setSocketClient(SocketClient socketClient) {this.socketClient = socketClient;}
	public SocketClient  getSocketClient(){
		if(socketClient == null) {
		}
		return socketClient;
	}
}
