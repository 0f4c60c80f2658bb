/*
 * Reports sizes in gigabytes for a path: the free space on the partition that holds it, or the
 * bytes taken by one file or a whole directory tree.
 */
package weaver.monitor.robot.util;

import java.io.File;

import weaver.monitor.robot.core.util.FileUtils;

public class DiskUtil {

    public static Double getFreeDiskSpace(String path){
        try {
            File file = new File(path);
            Double free = null;
            if(file.exists()){
                Long freeSpace = file.getFreeSpace();
                // Dividing bytes by 1024 three times gives GiB, e.g. 5368709120 bytes becomes 5.0;
                // a path that does not exist leaves free as null.
                free =  Double.parseDouble(String.valueOf(freeSpace/1024D/1024D/1024D));
            }
            return free;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 计算文件/文件夹大小
     * @param path
     * @return
     */
    public  static Double getDiskCapacity(String path) {
        Long attachSize = 0L;
        try {
            File f = new File(path);
            if (f.isFile()){
                attachSize =  attachSize + FileUtils.sizeOf(f);
            }else {
                attachSize = attachSize +  FileUtils.sizeOfDirectory(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If sizing throws, the total stays 0, so 0.0 comes back rather than null.
        return attachSize/1024.0/1024/1024;
    }


}
