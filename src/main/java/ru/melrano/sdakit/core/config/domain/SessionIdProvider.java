package ru.melrano.sdakit.core.config.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

/**
 * Provides the client's session ID.
 */
@PublicApi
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
