/*
 * Checks that ServerError counts 400, 401, 403, 404, 405 and 410 as not retriable, and 402, 500
 * and an error built without a code as retriable.
 */
package ru.cydatia.sdk.exc;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServerErrorTest {
	@Test
	public void clientErrorsAreNotRetriable() {
		for (int code : new int[] {400, 401, 403, 404, 405, 410}) {
			assertFalse(new ServerError("e", code).isRetriable());
		}
		for (int code : new int[] {402, 500}) {
			assertTrue(new ServerError("e", code).isRetriable());
		}
		assertTrue(new ServerError("e").isRetriable());
	}
}
