/*
 * Runtime-retained type annotation that ties a class to one DBType, so reflection can read it.
 */
package com.sd.wyx.annotation;

import com.sd.wyx.constants.DBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbProduct {
    DBType value();
}
