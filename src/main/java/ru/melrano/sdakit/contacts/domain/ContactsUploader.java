package ru.melrano.sdakit.contacts.domain;

import _u5c5.Mq;

/**
 * Sends contact list, loaded by {@link ContactSource}, to the server.
 */
@Mq
public interface ContactsUploader {

    /**
     * Sends contact list, loaded by {@link ContactSource}, to the server.
     */
    void uploadContacts();
}
