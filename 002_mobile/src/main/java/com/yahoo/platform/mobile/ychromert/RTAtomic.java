package com.yahoo.platform.mobile.ychromert;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Annotation that marks a field as atomic for the YChromeRT framework.
 * It must only be accessed on the correct dispatch queue.
 * The framework does not check anything here.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented

public @interface RTAtomic {

}
