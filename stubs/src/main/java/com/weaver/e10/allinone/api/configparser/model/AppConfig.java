/*
 * Stand-in for outside code that no registry serves: a model of the configuration comment parser of
 * the platform's maker. Written here from its caller only.
 */
package com.weaver.e10.allinone.api.configparser.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The parsed entries of one configuration file, in file order.
 */
@Data
public class AppConfig {
    private String dataId;
    private List<ConfigInfo> configInfos = new ArrayList<>();
}
