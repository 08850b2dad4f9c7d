package ru.melrano.sdakit.core.config.domain;

import static org.junit.Assert.*;

import _u5c5.Eq;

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
		assertSame(flag, fromList.getFeatureFlag(new Eq(DarkFlag.class)));
		assertSame(flag, fromList.getFeatureFlag(new Eq(DarkFlagImpl.class)));
		assertNull(fromList.getFeatureFlag(new Eq(FeatureFlag.class)));
		FeatureFlagManager fromMap = FeatureFlagManager.COMPANION.fromMap(Map.of(DarkFlag.class, flag));
		assertSame(flag, fromMap.getFeatureFlag(new Eq(DarkFlag.class)));
	}
}
