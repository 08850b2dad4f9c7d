package ru.melrano.sdakit.core.navigation.domain;

/** A source of a navigation state. */
public interface StateSource {
}
