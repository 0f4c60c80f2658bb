package weaver.monitor.robot.e10.service.secondev;

import java.io.File;

/**
 * 路径静态规范类
 *
 */
public class SecondevPathConst {

    /**二开机器人备份文件（还原点）*/
    public static final String robotBackDir = "weaSecondev" + File.separator + "robotBack";

    /**二开删除文件备份*/
    public static final String secDevDelBackDir = "weaSecondev" + File.separator + "secDevDelBack";


}
