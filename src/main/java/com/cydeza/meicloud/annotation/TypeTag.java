/*
 * Runtime-retained marker for types, holding an optional string value that defaults to empty.
 */
package com.cydeza.meicloud.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeTag {
    String value() default "";
}
