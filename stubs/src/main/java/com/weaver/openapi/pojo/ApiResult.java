/*
 * Stand-in for outside code that no registry serves: the open-API result model of the platform's maker.
 * Written here from its callers only.
 */
package com.weaver.openapi.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An open-API answer: code ("200" on success), message and data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResult<T> {
    private String code;
    private String msg;
    private T data;
}
