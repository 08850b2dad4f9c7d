package ru.rustore.sdk.pay;

import ru.ok.tracer.manifest.LibraryManifest;

/**
 * Tracer manifest of this library.
 */
public final class TracerLibraryManifest implements LibraryManifest {

    /**
     * Equal to this class's package name.
     */
    @Override
    public String namespace() {
        return "ru.rustore.sdk.pay";
    }

    /**
     * "appToken" is the application identifier in the Tracer Web.
     */
    @Override
    public String appToken() {
        return "appTokenStud";
    }

    /**
     * "buildUuid" - the uid of the application build.
     */
    @Override
    public String buildUuid() {
        // A constant, so every install of this build reports the same value.
        return "3241d080-be3a-11f0-9f8c-7340085de512";
    }

    /**
     * Whether recording is turned off.
     */
    @Override
    public boolean isDisabled() {
        return false;
    }

    /**
     * Application environment: "debug" / "release"
     */
    @Override
    public String environment() {
        return "release";
    }

    /**
     * Returned as a literal; it changes only when edited here.
     */
    @Override
    public String versionName() {
        return "10.1.0";
    }
}
