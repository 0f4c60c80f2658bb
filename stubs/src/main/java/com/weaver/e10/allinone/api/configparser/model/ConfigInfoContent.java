/*
 * Stand-in for outside code that no registry serves: a model of the configuration comment parser of
 * the platform's maker. Written here from its caller only.
 */
package com.weaver.e10.allinone.api.configparser.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The key and value of an entry.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigInfoContent {
    private String key;
    private String value;
}
