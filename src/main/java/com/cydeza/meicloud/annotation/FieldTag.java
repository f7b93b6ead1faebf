/*
 * Runtime-retained marker for fields, carrying an optional string value that defaults to empty.
 */
package com.cydeza.meicloud.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)    //用来标记是否作用在变量上的注解
@Retention(RetentionPolicy.RUNTIME)     //注解的生命周期
public @interface FieldTag {
    public String value() default "";
}
