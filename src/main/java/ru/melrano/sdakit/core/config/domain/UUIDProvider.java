package ru.melrano.sdakit.core.config.domain;

import _u5c5.Mq;

/**
 * Provides method of refreshing UUID and returning it.
 */
@Mq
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
