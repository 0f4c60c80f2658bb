/*
 * The two connection kinds, data and file, each with the string label returned by getName.
 */
package weaver.monitor.netty.constant;

public enum ChannelTypeConstant {

    DATA_CHANNEL("DataChannel"),FILE_CHANNEL("FileChannel");
    private String name;

    ChannelTypeConstant(String name ){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }
}
