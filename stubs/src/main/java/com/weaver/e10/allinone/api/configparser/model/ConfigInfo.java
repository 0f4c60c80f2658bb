/*
 * Stand-in for outside code that no registry serves: a model of the configuration comment parser of
 * the platform's maker. Written here from its caller only.
 */
package com.weaver.e10.allinone.api.configparser.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry: the key line and the comment block right above it (null when there is none).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigInfo {
    private ConfigInfoComment configInfoComment;
    private ConfigInfoContent configInfoContent;
}
