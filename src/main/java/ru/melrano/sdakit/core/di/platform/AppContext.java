package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets reflection read this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Mq
public @interface AppContext {

}
