package ru.melrano.sdakit.core.config.domain;

import _u5c5.Eq;

import java.util.Map;

/** FeatureFlagManager over a map of flag class to flag. */
final class u412 implements FeatureFlagManager {
    private final Map flags;

    u412(Map flags) {
        this.flags = flags;
    }

    @Override
    public FeatureFlag getFeatureFlag(Eq flagType) {
        return (FeatureFlag) flags.get(flagType.jClass);
    }
}
