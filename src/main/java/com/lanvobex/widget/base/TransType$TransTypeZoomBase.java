/*
 * Common zoom transition type; it declares no members of its own.
 */
package com.lanvobex.widget.base;

import internal.BaseTransType;
import internal.TransTypeMarker;

public interface TransType$TransTypeZoomBase extends BaseTransType, TransTypeMarker {
}
