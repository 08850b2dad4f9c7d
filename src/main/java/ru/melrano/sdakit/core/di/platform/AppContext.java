/*
 * Member-less marker annotation retained at runtime so reflection can read it.
 */
package ru.melrano.sdakit.core.di.platform;


import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface AppContext {

}
