/*
 * Declares lookups of the highest Ecology version label, one over the EM data overall and one
 * merged for a named server.
 */
package weaver.monitor.upgrade.domain.repository;

public interface EcologyUpListRepository {
    /**
     * 根据EM数据从UP_Ecology_UplistInfo和EM_Version获取服务器的最大版本号
     * @return
     */
    public String getMaxLableInEm();

    /**
     * 根据EM数据合并来自UP_Ecology_UplistInfo和外部表的Ecology最大版本
     * @param serverName
     * @return
     */
    public String getMergeMaxVersionByServerName(String serverName);
}
