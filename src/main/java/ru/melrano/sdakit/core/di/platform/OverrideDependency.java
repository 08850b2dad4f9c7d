package ru.melrano.sdakit.core.di.platform;


import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a dependency method that can be overridden.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface OverrideDependency {

}
