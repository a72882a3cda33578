package com.alvoro.newsace.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.dragarea.DragArea;
import com.alvoro.newsace.dragarea.DragEvent;
import com.alvoro.newsace.trans.DbMgr;

/**
 * One tile of a main screen shelf: logo, feed title, newest article and unread count. A long press
 * drags it inside the DragArea with the bundle keys feed_id, item_index and item_type (the
 * subscription type); a tile of the user shelf is also a drop target for other tiles.
 */
public class MainDraggableItem extends FrameLayout {

	private final Subscription mSubscription;
	private final int mTableIndex;
	private DragArea mDragArea = null;
	private final Point mTouchPoint = new Point();

	public MainDraggableItem(Context context, UserInfo userInfo, Subscription subscription, int tableIndex, LogoLoader logoLoader) {
		super(context);
		mSubscription = subscription;
		mTableIndex = tableIndex;

		View.inflate(context, R.layout.main_draggable_item_layout, this);

		ImageView logo = (ImageView) findViewById(R.id.recommend_feed_logo);
		if (subscription.isStarredFeed() || subscription.isSavedFeed()) {
			logo.setImageResource(subscription.isStarredFeed() ? R.drawable.starred_paper : R.drawable.newpaper);
		} else if (subscription.getType() == Subscription.TYPE_FOLDER) {
			logo.setImageResource(R.drawable.icon_folder2);
		} else {
			logoLoader.displayLogo(logo, DbMgr.getInstance().getLogoRes(subscription.getFeedId()), null, 1);
		}

		((TextView) findViewById(R.id.main_draggable_feed_title)).setText(subscription.getTitle());

		TextView article = (TextView) findViewById(R.id.main_draggable_article_title);
		String latest = (userInfo == null) ? null : DbMgr.getInstance().getLatestSubscriptionTitle(userInfo.getEmail(), subscription.getFeedId());
		article.setText(latest == null ? "" : latest);
		article.setVisibility(TextUtils.isEmpty(latest) ? View.GONE : View.VISIBLE);

		TextView unread = (TextView) findViewById(R.id.main_draggable_unread_textview);
		int count = (userInfo == null) ? 0 : DbMgr.getInstance().getUnreadCount(userInfo.getEmail(), subscription.getFeedId());
		unread.setText(String.valueOf(count));
		unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		findViewById(R.id.main_draggable_new_icon).setVisibility(subscription.isNewSubscription() ? View.VISIBLE : View.GONE);
	}

	public Subscription getSubscription() {
		return mSubscription;
	}

	/**
	 * Lets a long press drag this tile. With a listener the tile also takes drops of other tiles and
	 * reports them by cell (row, col) of a table of the given column count.
	 */
	public void setDragArea(DragArea dragArea, final OnMainDragItemActionListener l, final int columns) {
		mDragArea = dragArea;
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startDrag();
				return true;
			}
		});

		if (l == null) {
			return;
		}
		dragArea.addDragListener(this, new com.alvoro.newsace.dragarea.OnDragListener() {
			@Override
			public void onDrag(View view, DragEvent dragEvent) {
				switch (dragEvent.getAction()) {
				case DragEvent.ACTION_DROP:
					Bundle data = dragEvent.getBundle();
					int from = data.getInt("item_index");
					l.onDragItemDropped(data.getString("feed_id"), from / columns, from % columns,
							mTableIndex / columns, mTableIndex % columns);
					setPressed(false);
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					setPressed(true);
					break;
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_EXITED:
					setPressed(false);
					break;
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchPoint.set((int) ev.getX(), (int) ev.getY());
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag() {
		if (mDragArea == null) {
			return;
		}
		Bundle data = new Bundle();
		data.putString("feed_id", mSubscription.getFeedId());
		data.putInt("item_index", mTableIndex);
		data.putInt("item_type", mSubscription.getType());

		// the shadow is painted from the drawing cache
		setDrawingCacheEnabled(true);
		buildDrawingCache();
		mDragArea.startDrag(data, new MainDrawableDragShadowBuilder(this, getWidth(), getHeight(), new Point(mTouchPoint)));
	}
}
