package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;

/**
 * Supplies an Api on demand; ApiResolver calls get() each time it resolves a class.
 */
@Mq
public interface ApiProvider {

    Api get();
}
