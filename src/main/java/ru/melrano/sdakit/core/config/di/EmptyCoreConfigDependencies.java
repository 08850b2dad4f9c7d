/*
 * Config dependencies with a flag manager and an in-memory UUID provider; both are created once
 * and returned on every call.
 */
package ru.melrano.sdakit.core.config.di;

import java.util.UUID;

import ru.melrano.sdakit.core.config.domain.FeatureFlagManager;
import ru.melrano.sdakit.core.config.domain.UUIDProvider;

/** The empty config dependencies: no feature flags, and a random UUID per refresh. */
final class EmptyCoreConfigDependencies implements CoreConfigDependencies {
    /**
     * Built from fromList() called with no arguments.
     */
    private final FeatureFlagManager featureFlagManager = FeatureFlagManager.COMPANION.fromList();
    private final UUIDProvider uuidProvider = new UUIDProvider() {
        // A UUID exists from construction, so getUuid never returns null; refresh replaces it and
        // returns the new value, which later getUuid calls also return.
        private String uuid = UUID.randomUUID().toString();

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String refresh() {
            uuid = UUID.randomUUID().toString();
            return uuid;
        }
    };

    @Override
    public FeatureFlagManager getFeatureFlagManager() {
        return featureFlagManager;
    }

    @Override
    public UUIDProvider getUuidProvider() {
        return uuidProvider;
    }
}
