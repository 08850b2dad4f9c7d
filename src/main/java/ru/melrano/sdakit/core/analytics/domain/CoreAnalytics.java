package ru.melrano.sdakit.core.analytics.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

import java.util.List;
import java.util.Map;

/**
 * Reports the errors occurred in the assistant to your analytics service.
 */
@PublicApi
public interface CoreAnalytics {

    /**
     * Called whenever some analytics event occurs.
     *
     * @param category custom event category
     * @param action custom event action
     */
    void logEvent(String category, List action);

    /**
     * Logs a message.
     *
     * @param message message to be logged
     */
    void logMessage(String message);

    /**
     * Logs an error.
     *
     * @param throwable error to be logged
     */
    void logError(Throwable throwable);

    /**
     * Adds user properties, if you need to identify your user.
     *
     * @param name user property name
     * @param value user property value
     */
    void setUserProperty(String name, String value);

    /**
     * Sets up client analytics service.
     *
     * @param provider analytics provider name
     * @param configParams analytics provider initialization config parameters
     */
    void setUp(String provider , Map configParams);

}
