/*
 * No-op analytics dependencies: getCoreAnalytics always returns one shared CoreAnalytics whose
 * methods ignore their arguments, so callers can log without any setup and nothing is recorded.
 */
package ru.melrano.sdakit.core.analytics.di;

import java.util.List;
import java.util.Map;

import ru.melrano.sdakit.core.analytics.domain.CoreAnalytics;

/** The empty analytics dependencies: events, messages and errors go nowhere. */
final class EmptyCoreAnalyticsDependencies implements CoreAnalyticsDependencies {
    /**
     * One instance per dependencies object, created eagerly; setUp ignores its provider and config
     * as well, so no backend is ever configured.
     */
    private final CoreAnalytics coreAnalytics = new CoreAnalytics() {
        @Override
        public void logEvent(String category, List action) {
        }

        @Override
        public void logMessage(String message) {
        }

        @Override
        public void logError(Throwable throwable) {
        }

        @Override
        public void setUserProperty(String name, String value) {
        }

        @Override
        public void setUp(String provider, Map configParams) {
        }
    };

    @Override
    public CoreAnalytics getCoreAnalytics() {
        return coreAnalytics;
    }
}
