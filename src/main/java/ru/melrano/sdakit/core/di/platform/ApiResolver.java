package ru.melrano.sdakit.core.di.platform;

import _u5c5.Ct;
import _u5c5.Mq;
import _u5c5.mG;

import java.util.Map;

@Mq
public final class ApiResolver {
    private final Map apiProviders;
    private final Map mutableProvides;

    public ApiResolver(Map apiProviders) {
        mG.у(apiProviders, "apiProviders");
        this.apiProviders = apiProviders;
        // getProvider and extend use mutableProvides only; apiProviders is kept just as passed.
        this.mutableProvides = Ct.z0(apiProviders);
    }

    /**
     * Throws when no provider is registered for cls.
     */
    private final ApiProvider getProvider(Class cls) {
        ApiProvider apiProvider = (ApiProvider) this.mutableProvides.get(cls);
        if (apiProvider == null) {
            throw new RuntimeException(mG.r("API Provider not found for ", cls));
        }
        return apiProvider;
    }

    public final void extend(ApiResolver with) {
        mG.у(with, "with");
        this.mutableProvides.putAll(with.mutableProvides);
    }

    public final Map getApiProviders() {
        return this.apiProviders;
    }

    public final Map getMutableProvides() {
        return this.mutableProvides;
    }

    public final Api resolveApi(Class cls) {
        mG.у(cls, "cls");
        // Calls get() anew on every resolve; ApiRegistry caches the result.
        return getProvider(cls).get();
    }
}
