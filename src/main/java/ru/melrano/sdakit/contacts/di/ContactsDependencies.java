package ru.melrano.sdakit.contacts.di;

import _u5c5.Mq;

import ru.melrano.sdakit.contacts.domain.ContactSource;
import ru.melrano.sdakit.contacts.domain.ContactsUploader;
import ru.melrano.sdakit.core.di.platform.OverrideDependency;

/**
 * Contains feature API dependencies. Should be implemented in client code.
 */
@Mq
public interface ContactsDependencies {

    /**
     * Retrieves contacts from the source, provided by the client.
     */
    @OverrideDependency
    ContactSource getContactSource();

    /**
     * Sends contacts, received from {@link ContactSource}, to the server.
     */
    @OverrideDependency
    ContactsUploader getContactsUploader();

}
