/*
 * A CursorWindow created by passing false to the superclass constructor, usable in
 * try-with-resources.
 */
package com.lanvobex.audioplayer.data;

import android.database.CursorWindow;

public final class CursorWindow28 extends CursorWindow implements AutoCloseable {

	protected CursorWindow28() {
		super(false /* isLocalWindow */);
	}

}
