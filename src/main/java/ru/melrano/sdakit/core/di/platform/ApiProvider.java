/*
 * Supplies an Api instance on demand; ApiResolver calls get when resolving.
 */
package ru.melrano.sdakit.core.di.platform;


@PublicApi
public interface ApiProvider {

    Api get();
}
