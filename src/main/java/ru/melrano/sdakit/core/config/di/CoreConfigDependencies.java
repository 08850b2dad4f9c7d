package ru.melrano.sdakit.core.config.di;

import ru.melrano.sdakit.core.di.platform.PublicApi;

import ru.melrano.sdakit.core.config.domain.FeatureFlagManager;
import ru.melrano.sdakit.core.config.domain.UUIDProvider;
import ru.melrano.sdakit.core.di.platform.OverrideDependency;

/**
 * Defines the dependencies that let the core-config module interact with the app modules.<br>
 *
 * Contains feature API dependencies. Should be implemented in client code.
 */
@PublicApi
public interface CoreConfigDependencies {

    /**
     * Controls the available app features.
     */
    @OverrideDependency
    FeatureFlagManager getFeatureFlagManager();

    /**
     * Supplies the client UUID; like the feature flag manager, the client may override it.
     */
    @OverrideDependency
    UUIDProvider getUuidProvider();

    /**
     * Shared Companion instance, so callers reach empty() without creating a Companion.
     */
    Companion COMPANION = Companion.INSTANCE;

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        /**
         * Creates an empty dependencies instance.
         *
         * @return [CoreConfigDependencies] instance
         */
        @PublicApi
        public final CoreConfigDependencies empty() {
            // Each call returns a new instance; nothing is cached here.
            return new EmptyCoreConfigDependencies();
        }
    }

}
