/*
 * Stand-in for outside code that no registry serves: an open-API auth model of the platform's maker.
 * Written here from its callers only.
 */
package com.weaver.openapi.pojo.auth.params;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for an authorization code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodeParam {
    private String corpid;
    private String responseType;
    private String state;
}
