/*
 * Declares the font operations a renderer needs: load-state queries, drawing one packet, an array
 * or an Array of FontPacket objects, measuring a packet into a TextSize passed in for output, and
 * per-size line metrics.
 */
package com.ixledex.font;

import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;

public interface IFont {
	
	boolean isLoadedOrLoad();

	boolean isLoaded();
	
	boolean isFailed();

	void render(IGLApi api, FontPacket packet, boolean transformNDC);

	void render(IGLApi api, FontPacket[] packets, boolean transformNDC);
	
	void render(IGLApi api, Array<FontPacket> packets, boolean transformNDC);
	
	TextSize getTextSize(TextSize outputTextSize, FontPacket packet);
	
	int getFontSize();
	
	void setFontSize(int fontSize);
	
	float getLineHeight(int fontSize);
	
	float getHeightOverBaseLine(int fontSize);
	
	float getHeightUnderBaseLine(int fontSize);
	
	boolean isBold();
	
	boolean isItalic();

	float trim(String text, int trimChar, int trimLength);
	
}
