/*
 * Filters file names for File.list-style calls. A name passes only if it contains every
 * comma-separated piece of the constructor string, so "app,.jar" passes "app-core.jar" but not
 * "app.war". The directory argument is ignored.
 */
package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.FilenameFilter;

public class DirFilter implements FilenameFilter {

    private String indexstrings;
    public DirFilter(String tp){
        this.indexstrings = tp;
    }

    public boolean accept(File dir, String name) {
        String[] indexs = indexstrings.split(",");
        for(int i=0;i<indexs.length;i++){
            if(name.indexOf(indexs[i]) < 0){
                return false;
            }
        }
        return true;
    }

}
