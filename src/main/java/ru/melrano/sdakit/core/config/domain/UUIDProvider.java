package ru.melrano.sdakit.core.config.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

/**
 * Provides method of refreshing UUID and returning it.
 */
@PublicApi
public interface UUIDProvider {

    /**
     * Returns the client UUID.
     */
    String getUuid();

    /**
     * Returns the new UUID
     * */
    String refresh();
}
