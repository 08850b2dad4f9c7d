package ru.melrano.sdakit.core.config.domain;

import _u5c5.Mq;

/**
 * Provides the client's session ID.
 */
@Mq
public interface SessionIdProvider {

    /**
     * Returns the client session ID.
     *
     * @return a session ID as a [String]
     */
    String getClientSessionId();

    /**
     * Prepares the session for a new [getClientSessionId] call.
     *
     * Called when the session ID needs to be updated.
     */
    void refresh();
}
