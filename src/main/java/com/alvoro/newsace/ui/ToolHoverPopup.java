package com.alvoro.newsace.ui;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoro.newsace.R;

/**
 * Tooltip of a tool bar icon while a pen hovers over it: the anchor's content description in a
 * small popup, below the anchor (above it when the gravity asks for TOP), centred on it.
 * Type 1 is the tooltip type; it is the only type used.
 */
public class ToolHoverPopup implements View.OnHoverListener {
	public static final int TYPE_TOOLTIP = 1;

	private View mAnchor;
	private int mType;
	private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	private PopupWindow mPopup;

	public ToolHoverPopup(View anchor, int type) {
		mAnchor = anchor;
		mType = type;
		mAnchor.setOnHoverListener(this);
	}

	public void setPopupGravity(int gravity) {
		mGravity = gravity;
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_ENTER:
			show();
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			dismiss();
			break;
		}
		return false;
	}

	private void show() {
		CharSequence text = mAnchor.getContentDescription();
		if (mType != TYPE_TOOLTIP || TextUtils.isEmpty(text) || mAnchor.getWindowToken() == null) {
			return;
		}
		if (mPopup == null) {
			TextView tv = (TextView) View.inflate(mAnchor.getContext(), R.layout.hover_tooltip_popup, null);
			mPopup = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopup.setTouchable(false);
			mPopup.setBackgroundDrawable(new ColorDrawable(0));
		}
		TextView tv = (TextView) mPopup.getContentView();
		tv.setText(text);
		tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int xoff = (mAnchor.getWidth() - tv.getMeasuredWidth()) / 2;
		int yoff = 0;
		if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
			yoff = -(mAnchor.getHeight() + tv.getMeasuredHeight());
		}
		if (mPopup.isShowing()) {
			mPopup.update(mAnchor, xoff, yoff, -1, -1);
		} else {
			mPopup.showAsDropDown(mAnchor, xoff, yoff);
		}
	}

	private void dismiss() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}
}
