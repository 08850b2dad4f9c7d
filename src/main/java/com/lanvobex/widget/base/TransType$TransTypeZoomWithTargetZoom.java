/*
 * Zoom transition type that also reports the zoom level to reach.
 */
package com.lanvobex.widget.base;

public interface TransType$TransTypeZoomWithTargetZoom extends TransType$TransTypeZoomBase {
	public int getTargetZoom();
}
