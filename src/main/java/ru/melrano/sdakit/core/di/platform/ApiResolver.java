/*
 * Maps classes to ApiProviders and builds an Api by calling the provider registered under the
 * exact requested class. apiProviders keeps the map as given, while mutableProvides starts as a
 * copy, grows through extend and is the only map used for lookups.
 */
package ru.melrano.sdakit.core.di.platform;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

@PublicApi
public final class ApiResolver {
    private final Map apiProviders;
    private final Map mutableProvides;

    public ApiResolver(Map apiProviders) {
        Intrinsics.checkNotNullParameter(apiProviders, "apiProviders");
        this.apiProviders = apiProviders;
        this.mutableProvides = MapsKt.toMutableMap(apiProviders);
    }

    private final ApiProvider getProvider(Class cls) {
        ApiProvider apiProvider = (ApiProvider) this.mutableProvides.get(cls);
        if (apiProvider == null) {
            throw new RuntimeException(Intrinsics.stringPlus("API Provider not found for ", cls));
        }
        return apiProvider;
    }

    public final void extend(ApiResolver with) {
        Intrinsics.checkNotNullParameter(with, "with");
        // Entries are copied at call time, so later changes to with are not seen here.
        this.mutableProvides.putAll(with.mutableProvides);
    }

    public final Map getApiProviders() {
        return this.apiProviders;
    }

    public final Map getMutableProvides() {
        return this.mutableProvides;
    }

    public final Api resolveApi(Class cls) {
        Intrinsics.checkNotNullParameter(cls, "cls");
        // No caching happens here; ApiRegistry stores the returned instance.
        return getProvider(cls).get();
    }
}
