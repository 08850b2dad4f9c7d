package ru.melrano.sdakit.core.di.platform;

/** Marker of the interfaces that ApiRegistry hands out. */
public interface Api {
}
