package ru.melrano.sdakit.core.config.domain;

import _u5c5.Ct;
import _u5c5.Eq;
import _u5c5.K9;
import _u5c5.M9;
import _u5c5.Mq;
import _u5c5.O9;
import _u5c5.gO;
import _u5c5.mG;
import _u5c5.xA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides [FeatureFlag] by a given flag type.
 */
@Mq
public interface FeatureFlagManager {

    /**
     * Returns a feature flag for the [flagType] option.
     *
     * @param flagType type of flag implementation you want
     * @return [FeatureFlag] instance of the given type
     */
    FeatureFlag getFeatureFlag(Eq flagType);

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
        @Mq
        public final FeatureFlagManager fromList(FeatureFlag... flags) {
            int capacity = gO.E(flags.length);
            // Capacity is never below 16. LinkedHashMap keeps entries in the order the flags were
            // passed.
            Map flagsClasses = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (FeatureFlag flag : flags) {
                // Keyed by the concrete class, so a later flag of the same class replaces an
                // earlier one.
                flagsClasses.put(flag.getClass(), flag);
            }
            List<xA> listFlag = new ArrayList<>();
            for (FeatureFlag flag : flags) {
                List<Class> interfaces = new ArrayList<>();
                for (Class c : flag.getClass().getInterfaces()) {
                    // Leaves out the marker interface itself, as the contract above states.
                    if (!mG.A(c, FeatureFlag.class)) {
                        interfaces.add(c);
                    }
                }
                Iterable distinctInterfaces = O9.S0(interfaces);
                List<xA> pairs = new ArrayList<>(K9.D0(distinctInterfaces, 10));
                for (Class c : (Iterable<Class>) distinctInterfaces) {
                    pairs.add(new xA(c, flag));
                }
                M9.F0(listFlag, pairs);
            }
            xA[] pairsArray = listFlag.toArray(new xA[0]);
            Map superFlags = Ct.w0(Arrays.copyOf(pairsArray, pairsArray.length));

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
        @Mq
        public final FeatureFlagManager fromMap(Map flags) {
            return new u412(flags);
        }
    }

}
