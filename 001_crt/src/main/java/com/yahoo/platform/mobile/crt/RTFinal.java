package com.yahoo.platform.mobile.crt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The RTTask class would make sure that the field with the annotation is final. 
 * And all the process about RTTask would happen follow the rules that 
 * if a field should be checked, it should combine with the annotation in the site where it was defined. 
 * 
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RTFinal {

}
