/*
 * Exercises the shared ApiRegistry singleton. Resolvers supply Api instances by interface, and the
 * first lookup's result is kept for later calls. A resolver installed later replaces an earlier
 * one for the same interface, and registering an interface that already holds an instance throws.
 * Because the registry outlives each test, tearDown clears it so installed resolvers and cached
 * instances don't carry into the next test.
 */
package ru.melrano.sdakit.core.di.platform;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ApiRegistryTest {
	interface FooApi extends Api {
	}

	interface BarApi extends FooApi {
	}

	static class Foo implements BarApi {
	}

	static class SubFoo extends Foo {
	}

	@After
	public void tearDown() {
		ApiRegistry.INSTANCE.clear();
	}

	@Test
	public void resolvesCachesExtendsAndRefusesDuplicates() {
		ApiRegistry registry = ApiRegistry.INSTANCE;
		// Before any resolver is installed there is nothing to resolve FooApi from, so the lookup
		// throws.
		assertThrows(RuntimeException.class, () -> registry.getApi(FooApi.class));
		Foo first = new Foo();
		Foo second = new Foo();
		registry.installResolver(new ApiResolver(Map.of(FooApi.class, (ApiProvider) () -> first)));
		registry.installResolver(new ApiResolver(Map.of(FooApi.class, (ApiProvider) () -> second)));
		// The second resolver for FooApi wins over the first. The repeated lookup returns the same
		// cached instance rather than calling the provider again.
		assertSame(second, registry.getApi(FooApi.class));
		assertSame(second, registry.getApi(FooApi.class));
		// FooApi already holds second from the lookups above, so registering first under it is
		// refused with an exception.
		assertThrows(RuntimeException.class, () -> registry.registerApi$ru_sberdevices_core_di(FooApi.class, first));
	}

	/** A sub-interface of an Api is stored under its direct Api descendant and found there again. */
	@Test
	public void cachesAnApiAskedForBySubInterface() {
		// A one-element array lets the lambda count how many times the provider runs; it must run
		// only once for two lookups.
		int[] calls = new int[1];
		ApiRegistry.INSTANCE.installResolver(new ApiResolver(Map.of(BarApi.class, (ApiProvider) () -> {
			calls[0]++;
			return new Foo();
		})));
		assertSame(ApiRegistry.INSTANCE.getApi(BarApi.class), ApiRegistry.INSTANCE.getApi(BarApi.class));
		assertEquals(1, calls[0]);
	}

	/** A class that declares no interface finds its Api through its superclass. */
	@Test
	public void registersAClassWhoseApiComesFromItsSuperclass() {
		SubFoo api = new SubFoo();
		ApiRegistry.INSTANCE.registerApi$ru_sberdevices_core_di(SubFoo.class, api);
		assertSame(api, ApiRegistry.INSTANCE.getApi(SubFoo.class));
	}
}
