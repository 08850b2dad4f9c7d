package ru.melrano.sdakit.core.config.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import ru.melrano.sdakit.core.di.platform.PublicApi;

/**
 * Provides [FeatureFlag] by a given flag type.
 */
@PublicApi
public interface FeatureFlagManager {

    /**
     * Returns a feature flag for the [flagType] option.
     *
     * @param flagType type of flag implementation you want
     * @return [FeatureFlag] instance of the given type
     */
    FeatureFlag getFeatureFlag(KClass flagType);

    Companion COMPANION = Companion.INSTANCE;

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        /**
         * Creates a [FeatureFlagManager] with flags configuration from flag implementations.
         * Every flag is registered under its own class and under each of its interfaces except [FeatureFlag].
         *
         * @param flags flag implementations
         * @return [FeatureFlagManager] that provides flags according to the configuration
         */
        @PublicApi
        public final FeatureFlagManager fromList(FeatureFlag... flags) {
            int capacity = MapsKt.mapCapacity(flags.length);
            // Capacity is never below 16. LinkedHashMap keeps entries in the order the flags were
            // passed.
            Map flagsClasses = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (FeatureFlag flag : flags) {
                // Keyed by the concrete class, so a later flag of the same class replaces an
                // earlier one.
                flagsClasses.put(flag.getClass(), flag);
            }
            List<Pair> listFlag = new ArrayList<>();
            for (FeatureFlag flag : flags) {
                List<Class> interfaces = new ArrayList<>();
                for (Class c : flag.getClass().getInterfaces()) {
                    // Leaves out the marker interface itself, as the contract above states.
                    if (!Intrinsics.areEqual(c, FeatureFlag.class)) {
                        interfaces.add(c);
                    }
                }
                List<Class> distinctInterfaces = CollectionsKt.distinct(interfaces);
                List<Pair> pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(distinctInterfaces, 10));
                for (Class c : distinctInterfaces) {
                    pairs.add(new Pair(c, flag));
                }
                CollectionsKt.addAll(listFlag, pairs);
            }
            Map superFlags = MapsKt.mapOf(listFlag.toArray(new Pair[0]));

            // Class keys and interface keys never collide, since getClass() never returns an
            // interface. An empty flags array gives an empty map.
            LinkedHashMap allFlags = new LinkedHashMap<>(flagsClasses);
            allFlags.putAll(superFlags);

            return fromMap(allFlags);
        }

        /**
         * Creates a [FeatureFlagManager] with flags configuration from a [Map] with flag class as a key and flag implementation as value.
         *
         * @param flags Map with flag configuration
         * @return [FeatureFlagManager] that provides flags according to the configuration
         */
        @PublicApi
        public final FeatureFlagManager fromMap(Map flags) {
            return new MapFeatureFlagManager(flags);
        }
    }

}
