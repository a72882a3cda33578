// Stand-in for the S Pen SDK pen settings panel (com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout):
// a plain view, hidden until shown, that holds the pen settings, passes them to its canvas view and
// shows the word "Pen" in the pen's colour. It has no controls of its own.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends TextView {
	private SpenSettingPenInfo mInfo = new SpenSettingPenInfo();
	private SpenSurfaceView mCanvasView;

	public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout settingContainer) {
		super(context);
		setText("Pen");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(mInfo.color);
		setVisibility(GONE);
	}

	public SpenSettingPenInfo getInfo() {
		return mInfo;
	}

	public void setInfo(SpenSettingPenInfo info) {
		mInfo = info;
		setTextColor(info.color);
		if (mCanvasView != null) {
			mCanvasView.setPenSettingInfo(info);
		}
	}

	public void setCanvasView(SpenSurfaceView canvasView) {
		mCanvasView = canvasView;
	}

	/** The stand-in panel looks the same in every mode. */
	public void setViewMode(int mode) {
	}

	public void close() {
		mCanvasView = null;
	}
}
