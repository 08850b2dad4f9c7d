package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;

/**
 * Creates an object from one parameter; both are untyped Object.
 */
@Mq
public interface Factory1 {

    Object create(Object parameter);
}
