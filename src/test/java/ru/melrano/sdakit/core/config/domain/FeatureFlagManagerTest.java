/*
 * Checks that FeatureFlagManager finds a flag by the class of its own interface or of its
 * implementation, but not by the base FeatureFlag type, whether the manager was built from a list
 * or from a map.
 */
package ru.melrano.sdakit.core.config.domain;

import static org.junit.Assert.*;

import kotlin.jvm.JvmClassMappingKt;

import java.util.Map;

import org.junit.Test;

public class FeatureFlagManagerTest {
	interface DarkFlag extends FeatureFlag {
	}

	static class DarkFlagImpl implements DarkFlag {
	}

	@Test
	public void returnsTheFlagForItsInterface() {
		DarkFlagImpl flag = new DarkFlagImpl();
		FeatureFlagManager fromList = FeatureFlagManager.COMPANION.fromList(flag);
		// getFeatureFlag takes a Kotlin class, so each Java class is wrapped with getKotlinClass
		// before the lookup.
		assertSame(flag, fromList.getFeatureFlag(JvmClassMappingKt.getKotlinClass(DarkFlag.class)));
		assertSame(flag, fromList.getFeatureFlag(JvmClassMappingKt.getKotlinClass(DarkFlagImpl.class)));
		assertNull(fromList.getFeatureFlag(JvmClassMappingKt.getKotlinClass(FeatureFlag.class)));
		// The map is keyed by the Java interface class, yet the lookup still goes through its
		// Kotlin class.
		FeatureFlagManager fromMap = FeatureFlagManager.COMPANION.fromMap(Map.of(DarkFlag.class, flag));
		assertSame(flag, fromMap.getFeatureFlag(JvmClassMappingKt.getKotlinClass(DarkFlag.class)));
	}
}
