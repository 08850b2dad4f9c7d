package ru.melrano.sdakit.contacts.domain;

import _u5c5.Mq;

import java.util.List;

/**
 * Provides a contact list, that will be sent to server.
 */
@Mq
public interface ContactSource {

    /**
     * Loads contacts.
     */
    List load(boolean fullIntegration);

}
