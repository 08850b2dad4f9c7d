package ru.melrano.sdakit.core.config.domain;

import ru.melrano.sdakit.core.di.platform.PublicApi;

/**
 * Marker interface for the flag which could be enabled or disabled.
 */
@PublicApi
public interface FeatureFlag {
}
