/*
 * Declares the steps for applying property changes: init receives a file name with two property
 * sets, initProperties prepares settings, updateNacos receives the resolved path, and pushNacos
 * defaults to doing nothing.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import java.io.IOException;
import java.util.Properties;

public interface NacosService {

    /**
     * 初始化
     *
     * @param filePath
     */
    void init(String filePath, Properties value, Properties filePropertie) throws IOException;

    void initProperties();

    /**
     * 更新Nacos
     * @param filePath
     * @throws IOException
     */
    void updateNacos(String filePath, Properties value, Properties filePropertie) throws IOException;

    /**
     * pushNacos
     * @param newContent
     */
    default void pushNacos(String newContent) {};

}
