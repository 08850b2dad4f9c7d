package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a dependency method that can be overridden.
 */
@Retention(RetentionPolicy.RUNTIME)
@Mq
public @interface OverrideDependency {

}
