/*
 * Creates an object from one argument; both are untyped Object.
 */
package ru.melrano.sdakit.core.di.platform;


@PublicApi
public interface Factory1 {

    Object create(Object parameter);
}
