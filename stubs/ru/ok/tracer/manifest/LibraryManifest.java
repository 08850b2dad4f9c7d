// Stand-in for the library-manifest interface of the Tracer crash-reporting SDK, which is not to be had here:
// the contract a library implements to name itself to Tracer. Nothing reads it in this program.
package ru.ok.tracer.manifest;

/** What a library tells the crash reporter about itself. */
public interface LibraryManifest {
    String namespace();

    String appToken();

    String buildUuid();

    boolean isDisabled();

    String environment();

    String versionName();
}
