package ru.melrano.sdakit.contacts.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

import java.util.List;

/**
 * Provides a contact list, that will be sent to server.
 */
@PublicApi
public interface ContactSource {

    /**
     * Loads contacts.
     */
    List load(boolean fullIntegration);

}
