/*
 * Holds the metadata for one file transfer; its command marks it as a file packet.
 * NettySocketClient.sendPacket checks for this type, not the command, and sends it on the file
 * channel instead of the data channel.
 */
package weaver.monitor.netty.protocol.packet;

import java.io.File;

import weaver.monitor.netty.protocol.Command;

/**
 * 文件传送包: announces a file; the receiver answers with ACK raised by one, and the file's
 * bytes follow on the file channel.
 */
public class FilePacket extends Packet {

    /**
     * The local file to send. It is set by the one-argument constructor or by setFile.
     */
    private File file;

    private String taskId;

    private long fileLength;

    /**
     * folder the receiver writes the file to
     */
    private String destPath;

    private String destFileName;

    /**
     * A plain int that stays 0 until it is set.
     */
    private int ACK;

    /**
     * Carries the sender's call-back in serialized bytes, as NettyCallBackBase describes.
     */
    private byte[] callBackByte;

    /**
     * Leaves every field at its default: null references and 0 for fileLength and ACK.
     */
    public FilePacket() {
    }

    public FilePacket(File file) {
        this.file = file;
    }

    @Override
    public Byte getCommand() {
        return Command.FILE_PACKET;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getDestFileName() {
        return destFileName;
    }

    public void setDestFileName(String destFileName) {
        this.destFileName = destFileName;
    }

    public int getACK() {
        return ACK;
    }

    public void setACK(int ACK) {
        this.ACK = ACK;
    }

    public byte[] getCallBackByte() {
        return callBackByte;
    }

    public void setCallBackByte(byte[] callBackByte) {
        this.callBackByte = callBackByte;
    }
}
