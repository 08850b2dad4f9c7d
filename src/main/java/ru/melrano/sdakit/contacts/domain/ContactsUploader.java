package ru.melrano.sdakit.contacts.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

/**
 * Sends contact list, loaded by {@link ContactSource}, to the server.
 */
@PublicApi
public interface ContactsUploader {

    /**
     * Sends contact list, loaded by {@link ContactSource}, to the server.
     */
    void uploadContacts();
}
