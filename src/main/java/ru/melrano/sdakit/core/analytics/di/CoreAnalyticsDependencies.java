package ru.melrano.sdakit.core.analytics.di;

import ru.melrano.sdakit.core.di.platform.PublicApi;

import ru.melrano.sdakit.core.analytics.domain.CoreAnalytics;

/**
 * Defines dependencies that let the core-analytics module interact with the app modules.
 *
 * Contains feature API dependencies. Should be implemented in client code.
 */
@PublicApi
public interface CoreAnalyticsDependencies {

    /**
     * Handles core analytics events occurred in the assistant SDK.
     *
     * @return [CoreAnalytics] implementation
     */
    CoreAnalytics getCoreAnalytics();

    /**
     * Shared Companion instance, so callers reach empty() without creating a Companion.
     */
    Companion COMPANION = Companion.INSTANCE;

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        /**
         * Creates an empty dependencies instance.
         *
         * @return [CoreAnalyticsDependencies] instance
         */
        @PublicApi
        public final CoreAnalyticsDependencies empty() {
            // Each call returns a new instance; nothing is cached here.
            return new EmptyCoreAnalyticsDependencies();
        }
    }

}
