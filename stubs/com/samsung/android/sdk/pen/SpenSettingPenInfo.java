// Stand-in for the S Pen SDK pen settings (com.samsung.android.sdk.pen.SpenSettingPenInfo):
// colour, stroke width in page pixels and pen name.
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingPenInfo {
	public int color = Color.BLACK;
	public float size = 10;
	public String name;
}
