package ru.melrano.sdakit.contacts.di;

import ru.melrano.sdakit.core.di.platform.PublicApi;

import ru.melrano.sdakit.contacts.domain.ContactSource;
import ru.melrano.sdakit.contacts.domain.ContactsUploader;
import ru.melrano.sdakit.core.di.platform.OverrideDependency;

/**
 * Contains feature API dependencies. Should be implemented in client code.
 */
@PublicApi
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
