package ru.melrano.sdakit.core.config.domain;

import _u5c5.Mq;

/**
 * Marker interface for the flag which could be enabled or disabled.
 */
@Mq
public interface FeatureFlag {
}
