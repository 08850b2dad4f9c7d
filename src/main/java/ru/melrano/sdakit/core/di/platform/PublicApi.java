package ru.melrano.sdakit.core.di.platform;

/** Marks the SDK's public API types and their factory methods. */
public @interface PublicApi {
}
