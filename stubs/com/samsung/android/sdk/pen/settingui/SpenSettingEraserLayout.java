// Stand-in for the S Pen SDK eraser settings panel (com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout):
// a plain view, hidden until shown, that holds the eraser settings, passes them to its canvas view and
// is a "Clear all" button telling its EventListener.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingEraserLayout extends TextView {
	public interface EventListener {
		void onClearAll();
	}

	private SpenSettingEraserInfo mInfo = new SpenSettingEraserInfo();
	private SpenSurfaceView mCanvasView;
	private EventListener mEraserListener;

	public SpenSettingEraserLayout(Context context, String customImagePath, RelativeLayout settingContainer) {
		super(context);
		setText("Clear all");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setVisibility(GONE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEraserListener != null) {
					mEraserListener.onClearAll();
				}
			}
		});
	}

	public SpenSettingEraserInfo getInfo() {
		return mInfo;
	}

	public void setInfo(SpenSettingEraserInfo info) {
		mInfo = info;
		if (mCanvasView != null) {
			mCanvasView.setEraserSettingInfo(info);
		}
	}

	public void setCanvasView(SpenSurfaceView canvasView) {
		mCanvasView = canvasView;
	}

	public void setEraserListener(EventListener listener) {
		mEraserListener = listener;
	}

	/** The stand-in panel looks the same in every mode. */
	public void setViewMode(int mode) {
	}

	public void close() {
		mCanvasView = null;
	}
}
