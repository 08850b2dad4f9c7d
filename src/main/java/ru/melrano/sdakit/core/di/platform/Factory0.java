package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;

/**
 * Creates an object without arguments; the result is untyped Object.
 */
@Mq
public interface Factory0 {

    Object create();
}
