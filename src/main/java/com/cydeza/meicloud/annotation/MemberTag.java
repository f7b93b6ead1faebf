/*
 * Runtime-retained marker for methods and fields with an optional string value, empty by default.
 */
package com.cydeza.meicloud.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MemberTag {
    String value() default "";
}
