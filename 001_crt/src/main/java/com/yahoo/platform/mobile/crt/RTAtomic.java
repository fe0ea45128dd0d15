package com.yahoo.platform.mobile.crt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * a Thread would plot to change the field with the annotation. 
 * If there are two thread that would change it under the same domain, the would fail.
 * AtomicBoolean is a example;
 *
 */


@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RTAtomic {

}
