package ru.melrano.sdakit.core.navigation.domain;

/** Events that navigation notifies of. */
public interface Event {
}
