/*
 * Two switches of the image hash check, read as one feature flag: whether the check runs at all
 * and whether its gray list is used.
 */
package ru.melrano.sdakit.core.graphics.config;

import ru.melrano.sdakit.core.config.domain.FeatureFlag;

/** Switches of the image hash check that ImageUrlValidationPolicy reads. */
public interface CheckHashFeatureFlag extends FeatureFlag {
    boolean isEnabled();

    boolean grayListEnabled();
}
