/*
 * Marker transition type with no members beyond those it inherits.
 */
package com.lanvobex.widget.base;

import internal.BaseTransType;
import internal.TransTypeMarker;

public interface TransType$TransTypeNavigationBase extends BaseTransType, TransTypeMarker {

}
