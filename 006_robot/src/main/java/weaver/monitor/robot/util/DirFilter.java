/*
 * Filename filter that accepts a name only when it contains every comma-separated substring given
 * to the constructor.
 */
package weaver.monitor.robot.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 查询符合规则的文件名
 */
public class DirFilter implements FilenameFilter {

    private String indexstrings;

    public DirFilter(String indexStrings) {
        indexstrings = indexStrings;
    }

    public boolean accept(File dir, String name){

        String[] indexs = indexstrings.split(",");

        for(int i=0; i<indexs.length; i++){
            // Order doesn't matter: with "log,err", "err.log" passes but "app.log" fails.
            if(name.indexOf(indexs[i]) < 0){
                return false;
            }
        }
        return true;
    }
}
