/*
 * Looks up flags by the Java class of the requested Kotlin class.
 */
package ru.melrano.sdakit.core.config.domain;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import java.util.Map;

/** FeatureFlagManager over a map of flag class to flag. */
final class MapFeatureFlagManager implements FeatureFlagManager {
    private final Map flags;

    MapFeatureFlagManager(Map flags) {
        this.flags = flags;
    }

    @Override
    public FeatureFlag getFeatureFlag(KClass flagType) {
        // Map keys must therefore be java.lang.Class objects; a type with no entry yields null.
        return (FeatureFlag) flags.get(JvmClassMappingKt.getJavaClass(flagType));
    }
}
