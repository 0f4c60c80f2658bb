/*
 * Orders paths by their final name only: after formatLinuxPath converts them to forward slashes,
 * the text from the last "/" onward is compared, so "a/b/x.sql" sorts before "c/y.sql".
 */
package weaver.monitor.cloudupgrade.services;

import java.util.Comparator;

import weaver.monitor.rule.common.upgrade.util.UpFileUtil;

class PathNameComparator implements Comparator<String> {
    public int compare(String path1, String path2){
        //路径统一替换为正斜杠，从最后一个斜杠处截取路径，按截取部分比较大小
        String path1_N = UpFileUtil.formatLinuxPath(path1);
        String suffix1 = path1_N.substring(path1_N.lastIndexOf("/"));
        String path2_N = UpFileUtil.formatLinuxPath(path2);
        String suffix2 = path2_N.substring(path2_N.lastIndexOf("/"));
        return suffix1.compareTo(suffix2);
    }
}
