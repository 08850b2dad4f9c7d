package ru.melrano.sdakit.core.navigation.domain;

/** A screen of the SDK's navigation. */
public interface Screen {
}
