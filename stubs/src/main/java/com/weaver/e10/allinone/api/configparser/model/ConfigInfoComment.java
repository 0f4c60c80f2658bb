/*
 * Stand-in for outside code that no registry serves: a model of the configuration comment parser of
 * the platform's maker. Written here from its caller only.
 */
package com.weaver.e10.allinone.api.configparser.model;

import lombok.Data;

/**
 * The comment block above an entry: its text and the type it declares ("@type: env").
 */
@Data
public class ConfigInfoComment {
    private String type;
    private String text;
}
