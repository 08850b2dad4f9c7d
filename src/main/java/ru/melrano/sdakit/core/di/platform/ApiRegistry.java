/*
 * Keeps a process-wide cache of Api instances keyed by the direct Api descendant of a requested
 * class, filled lazily through an installed ApiResolver. getApi checks the cache first and, on a
 * miss, asks the resolver and registers the result, so a resolver must be installed before the
 * first miss. installResolver sets the first resolver and merges any later one into it through
 * extend. All state is static and shared by every caller; clear empties both the cache and the
 * resolver.
 */
package ru.melrano.sdakit.core.di.platform;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provides a way to install an [ApiResolver] and get instances of [Api] using it.
 */
@PublicApi
public final class ApiRegistry {
    /**
     * Null until installResolver or setApiResolver runs, and set back to null by clear.
     */
    private static ApiResolver apiResolver;
    public static final ApiRegistry INSTANCE = new ApiRegistry();
    /**
     * Keys are always results of getDirectApiDescendant, never the raw requested class, so an Api
     * interface and its implementing classes share one entry.
     */
    private static final HashMap<Class<?>, Api> apis = new HashMap<>();
    private static final Class<Api> apiClass = Api.class;

    private ApiRegistry() {
    }

    /**
     * After clear, getApi throws on any cache miss until a resolver is installed again.
     */
    public final void clear() {
        apis.clear();
        apiResolver = null;
    }

    public final Api getApi(Class<?> cls) {
        Intrinsics.checkNotNullParameter(cls, "cls");
        // getDirectApiDescendant throws IllegalArgumentException before any lookup if cls has no
        // Api ancestor.
        Api api = apis.get(getDirectApiDescendant(cls));
        if (api == null) {
            ApiResolver resolver = apiResolver;
            if (resolver == null) {
                throw new RuntimeException(Intrinsics.stringPlus("No api resolver installed while trying to get api ", cls));
            }
            // The resolver is asked with the raw cls, so its provider map must hold that exact
            // class even though the cache key is its Api descendant.
            Api resolvedApi = resolver.resolveApi(cls);
            // Stored and looked up under the direct Api descendant of cls.
            INSTANCE.registerApi$ru_sberdevices_core_di(cls, resolvedApi);
            return resolvedApi;
        }
        return api;
    }

    public final ApiResolver getApiResolver() {
        return apiResolver;
    }

    public final void installResolver(ApiResolver newApiResolver) {
        Intrinsics.checkNotNullParameter(newApiResolver, "newApiResolver");
        ApiResolver resolver = apiResolver;
        if (resolver == null) {
            apiResolver = newApiResolver;
        } else {
            // A later install does not replace the first resolver; its providers are copied in and
            // override entries under the same class.
            resolver.extend(newApiResolver);
        }
    }

    /**
     * Throws if the direct Api descendant of cls already has an entry, so each key is registered once.
     */
    public final void registerApi$ru_sberdevices_core_di(Class<?> cls, Api api) {
        Intrinsics.checkNotNullParameter(cls, "cls");
        Intrinsics.checkNotNullParameter(api, "api");
        if (apis.containsKey(getDirectApiDescendant(cls))) {
            throw new RuntimeException(Intrinsics.stringPlus("Trying to register Api, which was already registered: ", cls));
        }
        apis.put(getDirectApiDescendant(cls), api);
    }

    /**
     * Replaces the resolver outright, skipping the merge done by installResolver.
     */
    public final void setApiResolver(ApiResolver apiResolver) {
        ApiRegistry.apiResolver = apiResolver;
    }

    private final Class<?> getDirectApiDescendant(Class<?> cls) {
        Class<?> directApiDescendantInternal = getDirectApiDescendantInternal(cls);
        if (directApiDescendantInternal != null) {
            return directApiDescendantInternal;
        }
        throw new IllegalArgumentException(cls + " is not subclass of Api, this should not happen");
    }

    /**
     * Example: for interface FooApi extends Api, the interface loop finds Api and returns FooApi;
     * for class FooImpl implements FooApi, the recursion on FooApi is non-null, so FooApi is
     * returned; for class Sub extends FooImpl with no interfaces, the superclass walk reaches
     * FooImpl and again yields FooApi.
     */
    private final Class<?> getDirectApiDescendantInternal(Class<?> cls) {
        if (Intrinsics.areEqual(cls, apiClass)) {
            return cls;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        boolean implementsApi = false;
        for (Class<?> iface : interfaces) {
            if (Intrinsics.areEqual(iface, apiClass)) {
                implementsApi = true;
                break;
            }
        }
        if (implementsApi) {
            return cls;
        }
        if (interfaces.length == 0 && cls.isInterface()) { // a class goes on to its superclass
            return null;
        }
        Class<?> apiInterface = null;
        // Interfaces are tried in declaration order and the first one leading to Api wins; that
        // interface of cls itself is returned, not the deeper result of the recursive call.
        for (Class<?> iface : interfaces) {
            if (INSTANCE.getDirectApiDescendantInternal(iface) != null) {
                apiInterface = iface;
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
