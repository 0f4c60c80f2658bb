package weaver.monitor.netty;

import io.netty.channel.socket.SocketChannel;

import weaver.monitor.netty.protocol.packet.Packet;

/**
 * The robot's connection to the master's netty server: a data channel for the packets and a file
 * channel for the files.
 */
public interface SocketClient {

    /**
     * Connects both channels and logs in; false when the data channel can't be connected.
     */
    boolean start();

    boolean isConnected();

    boolean sendPacket(Packet packet);

    SocketChannel getFileSocketChannel();
}
