// Stand-in for Capacitor 2's @PluginMethod: marks a method the web side may call and how it answers.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
    String RETURN_PROMISE = "promise";
    String RETURN_NONE = "none";

    String returnType() default RETURN_PROMISE;
}
