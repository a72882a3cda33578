// Stand-in for the S Pen SDK colour-picker listener (com.samsung.android.sdk.pen.engine.SpenColorPickerListener).
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {
	void onChanged(int color, int x, int y);
}
