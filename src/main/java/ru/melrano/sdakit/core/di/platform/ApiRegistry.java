package ru.melrano.sdakit.core.di.platform;

import _u5c5.Mq;
import _u5c5.mG;
import _u5c5.q4;
import _u5c5.xA;

import java.util.HashMap;

/**
 * Provides a way to install an [ApiResolver] and get instances of [Api] using it.
 */
@Mq
public final class ApiRegistry {
    /**
     * Process-wide static state. clear() resets both the cache and the resolver.
     */
    private static ApiResolver apiResolver;
    public static final ApiRegistry INSTANCE = new ApiRegistry();
    private static final HashMap<Class<?>, Api> apis = new HashMap<>();
    private static final Class<Api> apiClass = Api.class;

    private ApiRegistry() {
    }

    public final void clear() {
        apis.clear();
        apiResolver = null;
    }

    /**
     * Returns the cached Api, or else resolves and caches one. Throws if nothing is cached and no
     * resolver is installed.
     */
    public final Api getApi(Class<?> cls) {
        mG.у(cls, "cls");
        xA entry = q4.х(apis, getDirectApiDescendant(cls));
        Api api = (Api) (entry == null ? null : entry.B);
        if (api == null) {
            ApiResolver apiResolver2 = apiResolver;
            if (apiResolver2 == null) {
                throw new RuntimeException(mG.r("No api resolver installed while trying to get api ", cls));
            }
            Api resolveApi = apiResolver2.resolveApi(cls);
            // Stored and looked up under the direct Api descendant of cls.
            INSTANCE.registerApi$ru_sberdevices_core_di(cls, resolveApi);
            return resolveApi;
        }
        return api;
    }

    public final ApiResolver getApiResolver() {
        return apiResolver;
    }

    /**
     * The first resolver stays installed. Later ones are merged into it, and their providers
     * replace existing ones with the same key.
     */
    public final void installResolver(ApiResolver newApiResolver) {
        mG.у(newApiResolver, "newApiResolver");
        ApiResolver apiResolver2 = apiResolver;
        if (apiResolver2 == null) {
            apiResolver = newApiResolver;
        } else {
            apiResolver2.extend(newApiResolver);
        }
    }

    /**
     * Throws if the direct Api descendant of cls already has an entry, so each key is registered once.
     */
    public final void registerApi$ru_sberdevices_core_di(Class<?> cls, Api api) {
        mG.у(cls, "cls");
        mG.у(api, "api");
        if (apis.containsKey(getDirectApiDescendant(cls))) {
            throw new RuntimeException(mG.r("Trying to register Api, which was already registered: ", cls));
        }
        apis.put(getDirectApiDescendant(cls), api);
    }

    public final void setApiResolver(ApiResolver apiResolver) {
        ApiRegistry.apiResolver = apiResolver;
    }

    /**
     * Throws when no Api ancestor can be found for cls.
     */
    private final Class<?> getDirectApiDescendant(Class<?> cls) {
        Class<?> directApiDescendantInternal = getDirectApiDescendantInternal(cls);
        if (directApiDescendantInternal != null) {
            return directApiDescendantInternal;
        }
        throw new IllegalArgumentException(cls + " is not subclass of Api, this should not happen");
    }

    /**
     * Search order: cls itself, then an Api among its direct interfaces, then the first interface
     * leading to Api (that interface is returned), then the superclass.
     */
    private final Class<?> getDirectApiDescendantInternal(Class<?> cls) {
        if (mG.A(cls, apiClass)) {
            return cls;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        boolean implementsApi = false;
        for (Class<?> cls2 : interfaces) {
            if (mG.A(cls2, apiClass)) {
                implementsApi = true;
                break;
            }
        }
        if (implementsApi) {
            return cls;
        }
        Class<?>[] interfaces2 = cls.getInterfaces();
        if (interfaces2.length == 0 && cls.isInterface()) { // a class goes on to its superclass
            return null;
        }
        Class<?>[] interfaces3 = cls.getInterfaces();
        Class<?> apiInterface = null;
        for (Class<?> cls3 : interfaces3) {
            if (INSTANCE.getDirectApiDescendantInternal(cls3) != null) {
                apiInterface = cls3;
                break;
            }
        }
        if (apiInterface != null) {
            return apiInterface;
        }
        Class<?> superclass = cls.getSuperclass();
        // Interfaces have no superclass, so there is nothing more to search
        if (superclass == null) {
            return null;
        }
        return getDirectApiDescendantInternal(superclass);
    }
}
