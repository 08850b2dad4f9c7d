/*
 * Creates an object with no arguments, returned as untyped Object.
 */
package ru.melrano.sdakit.core.di.platform;


@PublicApi
public interface Factory0 {

    Object create();
}
