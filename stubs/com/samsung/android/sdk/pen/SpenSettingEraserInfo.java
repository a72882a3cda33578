// Stand-in for the S Pen SDK eraser settings (com.samsung.android.sdk.pen.SpenSettingEraserInfo):
// eraser width in page pixels.
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {
	public float size = 20;
}
