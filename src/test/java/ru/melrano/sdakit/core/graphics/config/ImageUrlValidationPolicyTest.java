/*
 * Checks how a HostWhiteList policy, built with a white list and a gray list of hosts, classifies
 * image URLs under the two switches of the hash-check flag. Also checks that NoValidationPolicy
 * accepts any string.
 */
package ru.melrano.sdakit.core.graphics.config;

import static org.junit.Assert.*;
import static ru.melrano.sdakit.core.graphics.config.ImageUrlValidationPolicy.ValidationStatus.*;

import java.util.List;

import org.junit.Test;

public class ImageUrlValidationPolicyTest {
	/**
	 * Builds a flag whose isEnabled and grayListEnabled return fixed answers, so each assertion
	 * can pick its case.
	 */
	private static CheckHashFeatureFlag flag(boolean enabled, boolean grayList) {
		return new CheckHashFeatureFlag() {
			@Override
			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public boolean grayListEnabled() {
				return grayList;
			}
		};
	}

	@Test
	public void hostWhiteListFollowsTheFlags() {
		ImageUrlValidationPolicy policy = new ImageUrlValidationPolicy.HostWhiteList(List.of("https://a.com"), List.of("https://g.com"));
		// A.com is accepted as the white-listed a.com, so the host match ignores case here; both
		// flags are off.
		assertEquals(VALID, policy.getValidationStatus("https://A.com/x.png", flag(false, false)));
		// With hash checks off but the gray list on, a gray-listed host is refused outright.
		assertEquals(NOT_VALID, policy.getValidationStatus("https://g.com/x.png", flag(false, true)));
		// With hash checks on and the gray list off, an unlisted host falls to a hash check.
		assertEquals(CHECK_HASH_REQUIRED, policy.getValidationStatus("https://z.com/x.png", flag(true, false)));
		// With both switches on, a gray-listed host needs a hash check rather than being refused.
		assertEquals(CHECK_HASH_REQUIRED, policy.getValidationStatus("https://g.com/x.png", flag(true, true)));
		// With both switches on, an unlisted host is refused.
		assertEquals(NOT_VALID, policy.getValidationStatus("https://z.com/x.png", flag(true, true)));
		// The input is not even a URL and both switches are on, yet NoValidationPolicy still
		// passes it.
		assertEquals(VALID, ImageUrlValidationPolicy.NoValidationPolicy.INSTANCE.getValidationStatus("not a url", flag(true, true)));
	}
}
