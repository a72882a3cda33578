/*
 * Shows the action buttons for one article (star, save, share, open in browser) and, in the slide
 * modes, shows and hides itself as hover and touch come and go. One of the init overloads must be
 * called after inflation, because initView looks up the child buttons and every other method uses
 * them. Star and save toggles go through RssApi or DbMgr and show a toast. When they succeed, the
 * icon changes and the change is passed on to the slide activity's bubble or to the paired media
 * option menu. Hover and touch flags are shared by the listeners and the delayed show and hide
 * runnables, and any flag that is set holds the menu open.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AtomOptionMenuLayout extends RelativeLayout implements View.OnClickListener {
	public static final int ANIMATION_MODE_NONE = -1;
	public static final int ANIMATION_MODE_INDIVIDUAL = 1;

	public static final int ACTIVITY_MODE_SLIDE = 1;
	public static final int ACTIVITY_MODE_ATOM  = 2;
	public static final int ACTIVITY_MODE_SLIDE_ITEM = 3;

	private static final int SHOW_ANIMATION_DELAY = 0; //msec
	private static final int HIDE_ANIMATION_DELAY = 50; //msec

	private int mAnimationMode = ANIMATION_MODE_NONE;
	private int mActivityMode = ACTIVITY_MODE_ATOM;

	private ImageView mEditView;
	private ImageView mStarView;
	private ImageView mSaveView;
	private ImageView mShareView;
	private ImageView mBrowserView;
	private ImageButton mPentoolDraw;
	private ImageButton mPentoolEraser;
	private ImageButton mPentoolUndo;


	private Atom mAtom;
	private UserInfo mUserInfo;

	private AtomMediaOptionMenuLayout mMediaOptionMenu = null;

	public AtomOptionMenuLayout(Context context) {
		super(context);
		init();
	}

	public AtomOptionMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AtomOptionMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The hide handler is only created outside the layout editor preview.
		if (!isInEditMode()) {
			mHideAnimationHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Each call looks up the buttons again and, in the slide modes, scales their current params
	 * again, so a second init on the same view shrinks twice: 60 becomes 40, then 26.
	 */
	private void initView(int actMode) {
		mEditView = (ImageView)findViewById(R.id.atom_menu_edit);
		mStarView = (ImageView)findViewById(R.id.atom_menu_star);
		mSaveView = (ImageView)findViewById(R.id.atom_menu_save);
		mShareView = (ImageView)findViewById(R.id.atom_menu_share);
		mBrowserView = (ImageView)findViewById(R.id.atom_menu_browser);
		mPentoolDraw  = (ImageButton)findViewById(R.id.pentool_pen);
		mPentoolEraser  = (ImageButton)findViewById(R.id.pentool_eraser);
		mPentoolUndo = (ImageButton)findViewById(R.id.pentool_undo);

		mEditView.setOnClickListener(this);
		mStarView.setOnClickListener(this);
		mSaveView.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		mBrowserView.setOnClickListener(this);
		mPentoolDraw.setOnClickListener(this);
		mPentoolEraser.setOnClickListener(this);
		mPentoolUndo.setOnClickListener(this);

		if (Util.isHoverFunctionSupported()) {
			if (mOnHoverListener == null) {
				initOnHoverListener();
			}

			mEditView.setOnHoverListener(mOnHoverListener);
			mStarView.setOnHoverListener(mOnHoverListener);
			mSaveView.setOnHoverListener(mOnHoverListener);
			mShareView.setOnHoverListener(mOnHoverListener);
			mBrowserView.setOnHoverListener(mOnHoverListener);
			mPentoolDraw.setOnHoverListener(mOnHoverListener);
			mPentoolEraser.setOnHoverListener(mOnHoverListener);
			mPentoolUndo.setOnHoverListener(mOnHoverListener);
		}
		if(actMode ==ACTIVITY_MODE_SLIDE || actMode ==ACTIVITY_MODE_SLIDE_ITEM){
			mEditView.setVisibility(View.GONE);
			View[] views =new View[]{mStarView,mSaveView,mShareView,mBrowserView};

			// shrink the buttons to two thirds in the slide modes
			for (int i=0; i<views.length; i++) {
				// The cast needs the buttons to be children of a LinearLayout; integer division
				// truncates, so a width of 50 becomes 33.
				LinearLayout.LayoutParams rlp =(LinearLayout.LayoutParams)views[i].getLayoutParams();
				rlp.width = rlp.width*2/3;
				rlp.height = rlp.height*2/3;
				rlp.leftMargin =  rlp.leftMargin*2/3;
				rlp.rightMargin =  rlp.rightMargin*2/3;
			}

			setBackgroundResource(R.drawable.slideview_button_bg);

			LinearLayout menu_layout = (LinearLayout) findViewById(R.id.atom_menu_layout);

			// Wrapping content lets the row narrow to the shrunk buttons, since the edit button is
			// gone.
			menu_layout.getLayoutParams().width =LinearLayout.LayoutParams.WRAP_CONTENT;




		}


	}

	public void updateEditImage(boolean isEdit) {
		mEditView.setImageResource(isEdit ? R.drawable.atomweb_articleview_button_edit_enabled :  R.drawable.atomweb_articleview_button_edit);
	}

	public void updateStarImage(boolean isStar) {
			mStarView.setImageResource(isStar ?
					R.drawable.atomweb_articleview_button_starred : R.drawable.atomweb_articleview_button_star);
	}

	/**
	 * Only the slide modes fetch the user from RssSlideViewActivity; in ACTIVITY_MODE_ATOM,
	 * mUserInfo keeps whatever value it already had.
	 */
	private void updateUserInfo() {
		switch (mActivityMode) {
		case ACTIVITY_MODE_ATOM:
			break;
		case ACTIVITY_MODE_SLIDE:
		case ACTIVITY_MODE_SLIDE_ITEM:
			mUserInfo = RssSlideViewActivity.getUserInfo();
			break;
		}
	}

	/**
	 * Reads the saved state from the database rather than from the atom, and does nothing until
	 * both an atom and a user are known.
	 */
	public void updateSaveImage() {
		if (null != mAtom) {
			if (null == mUserInfo) {
				updateUserInfo();
			}

			if (null != mUserInfo) {
				boolean isSaved = DbMgr.getInstance().getAtomSaveStatus(mUserInfo, mAtom.getFeedId(), mAtom.getId());
				updateSaveImage(isSaved);
			}
		}
	}

	public void updateSaveImage(boolean isSaved) {
			mSaveView.setImageResource(isSaved ? R.drawable.atomweb_articleview_button_saved : R.drawable.atomweb_articleview_button_save);
	}

	public void setAtom(Atom atom) {
		// A null atom is ignored and the previous one is kept; TextUtils.isEmpty also hides the
		// browser button when the link is null.
		if (null != atom) {
			mAtom = atom;
			mBrowserView.setVisibility(TextUtils.isEmpty(atom.getAlternateLink()) ? View.GONE : View.VISIBLE);
		}
	}

	public void init(int animationMode, int activityMode, Atom atom, AtomMediaOptionMenuLayout mediaOptionMenu) {
		init(animationMode, activityMode, atom);
		// The media menu is stored after the three-argument init, so it is only used by later star
		// and save notifications.
		mMediaOptionMenu = mediaOptionMenu;
	}

	public void init(int animationMode, int activityMode, Atom atom) {
		initView(activityMode);

		if (null == mUserInfo) {
			updateUserInfo();
		}
		setAtom(atom);
		mAnimationMode = animationMode;
		mActivityMode = activityMode;

		// Every case falls through to the same branch: ACTIVITY_MODE_SLIDE starts hidden until
		// hover or touch shows it, ACTIVITY_MODE_SLIDE_ITEM starts visible, and ACTIVITY_MODE_ATOM
		// keeps its current visibility.
		switch (mAnimationMode) {
		case ANIMATION_MODE_INDIVIDUAL:
		case ANIMATION_MODE_NONE:
		default:
			if (activityMode == ACTIVITY_MODE_SLIDE) {
				setVisibility(View.GONE);
			} else if (activityMode == ACTIVITY_MODE_SLIDE_ITEM) {
				setVisibility(View.VISIBLE);
			}
			updateSaveImage();
			if (NewsAce.isWithoutAccount()) {
				mStarView.setVisibility(View.GONE);
				mSaveView.setVisibility(View.GONE);
			}
			// These flags run after the database lookup above, so for a non-null atom the atom's
			// own saved flag decides the icon.
			if (null != atom) {
				updateStarImage(atom.isStar());
				updateSaveImage(atom.isSaved());
			}
			break;
		}
	}

	/**
	 * Rebinds the menu to another article without looking up the views or scaling them again.
	 */
	public void initAtom(Atom atom) {
		setAtom(atom);
		if (null != atom) {
			updateStarImage(atom.isStar());
			updateSaveImage(atom.isSaved());
		}
	}

	private void notifyStarImageUpdated() {
		switch (mActivityMode) {
		case ACTIVITY_MODE_SLIDE:
			Context ctx = getContext();
			// instanceof is already false for null; only the slide activity has a bubble to
			// refresh.
			if ((ctx != null) && (ctx instanceof RssSlideViewActivity)) {
				((RssSlideViewActivity)ctx).updateStarImageOnBubble();
			}
			break;

		case ACTIVITY_MODE_ATOM:
			break;

		case ACTIVITY_MODE_SLIDE_ITEM:
			if (mMediaOptionMenu != null) {
				mMediaOptionMenu.updateStarImage();
			}
			break;
		}
	}

	private void notifySaveImageUpdated() {
		switch (mActivityMode) {
		case ACTIVITY_MODE_SLIDE:
			Context ctx = getContext();
			if ((ctx != null) && (ctx instanceof RssSlideViewActivity)) {
				((RssSlideViewActivity)ctx).updateSaveImageOnBubble();
			}
			break;

		case ACTIVITY_MODE_ATOM:
			break;
		case ACTIVITY_MODE_SLIDE_ITEM:
			if (mMediaOptionMenu != null) {
				mMediaOptionMenu.updateSaveImage();
			}
			break;
		}
	}

	private void updateStar() {
		if (!NewsAce.isWithoutAccount()) {
			if (null == mUserInfo) {
				updateUserInfo();
				if (null == mUserInfo) {
					return;
				}
			}

			// mAtom must be set before this runs, since it is dereferenced without a check.
			boolean newValue = mAtom.isStar() ? false : true;
			boolean successed = RssApi.getInstance().setAtomStarStatus(mUserInfo, mAtom, newValue);

			if (successed) {
				Toast toast = Toast.makeText(getContext(), (newValue ? R.string.successed_to_add_star : R.string.successed_to_remove_star), Toast.LENGTH_LONG);
				toast.show();

				// The atom flag and the icon only change after the server call reports success, so
				// a failure leaves both as they were.
				mAtom.setStar(newValue);
				updateStarImage(newValue);
				notifyStarImageUpdated();
			} else {
				Toast toast = Toast.makeText(getContext(), (newValue ? R.string.fail_to_add_star : R.string.fail_to_remove_star), Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}

	private void updateSave() {
		if (!NewsAce.isWithoutAccount()) {
			if (null == mUserInfo) {
				updateUserInfo();
				if (null == mUserInfo) {
					return;
				}
			}

			DbMgr dbMgr = DbMgr.getInstance();
			// The toggle uses the stored database state, not mAtom.isSaved(); unlike updateStar,
			// the atom's own flag is not changed here.
			boolean newValue = dbMgr.getAtomSaveStatus(mUserInfo, mAtom.getFeedId(), mAtom.getId()) ? false : true;
			boolean successed = dbMgr.setAtomSaveStatus(mUserInfo, mAtom.getFeedId(), mAtom.getId(), newValue);

			if (successed) {
				Toast toast = Toast.makeText(getContext(), (newValue ? R.string.successed_to_save : R.string.successed_to_delete), Toast.LENGTH_LONG);
				toast.show();
				updateSaveImage(newValue);
				notifySaveImageUpdated();
			} else {
				Toast toast = Toast.makeText(getContext(), (newValue ? R.string.fail_to_save : R.string.fail_to_delete), Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}

	private void execShare() {
		String bodyFormat = "<font color=#809FFE><b>%s</b><br/></font><br/><font color=#9f7400><b>%s</b></font>&nbsp;&nbsp;|&nbsp;%s<br/>%s<br/>%s<br/><a href='%s'>(read more...)</a>";
		String mediaSrc = "";

		// Images get a View image link and every other media type gets a View video link, each
		// followed by a line break.
		if (mAtom.getMediaCount() > 0) {
			ArrayList<Media> mMediaList = mAtom.getMediaList();
			for (int i=0; i<mMediaList.size(); i++) {
				Media media = mMediaList.get(i);
				if (media.getType() == Media.MEDIA_IMAGE) {
					mediaSrc += String.format("<br/><a href='%s'>View image</a><br/>", media.getUrl());
				} else {
					mediaSrc += String.format("<br/><a href='%s'>View video</a><br/>", media.getUrl());
				}
			}
			mediaSrc += "<br/>";
		}

		String feedName = RssSlideViewActivity.getFeedName();
		String body = String.format(bodyFormat, mAtom.getTitle(),
				(feedName != null) ? feedName : "",
				DateFormat.getDateInstance(DateFormat.LONG).format(new Date(mAtom.getPublished() * 1000L)),
				mediaSrc,
				mAtom.getPlainContent().substring(0, Math.min(300, mAtom.getPlainContent().length())),
				mAtom.getAlternateLink());

		// The subject is the app name in brackets followed by the article title.
		Util.doShare(getContext(), String.format("[%s] %s", getContext().getString(R.string.app_name), mAtom.getTitle()), body, mAtom.getAlternateLink());
	}

	private void openBrowser() {
		Intent intent = new Intent(getContext(), RSSWebBrowser.class);
		// RSSWebBrowser reads the link from the "url" extra.
		intent.putExtra("url", mAtom.getAlternateLink());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getContext().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any registered view without a case here produce no action.
		switch (v.getId()) {
		case R.id.atom_menu_star:
			updateStar();
			break;

		case R.id.atom_menu_save:
			updateSave();
			break;

		case R.id.atom_menu_share:
			execShare();
			break;

		case R.id.atom_menu_browser:
			openBrowser();
			break;
		}
	}

	/**
	 * Hover over the buttons, hover over the article, hover over the bubble, and touch each set
	 * their own flag; while any of them is true, the slide mode never hides the menu.
	 */
	boolean mOnHovering = false;
	boolean mIsShowInProgress = false;
	boolean mOnAtomHovering = false;
	boolean mOnBubbleHovering = false;

	boolean mIsTouching = false;
	private float mTouchX;
	private float mTouchY;

	private View.OnHoverListener mOnHoverListener = null;

	private Handler mHideAnimationHandler = null;
	private Runnable mHideAnimationRun = new Runnable() {
		@Override
		public void run() {
			// The flags are checked again when the runnable runs, because a hover or touch may
			// have started during the 50 ms delay; setVisibility(View.GONE) is View's int
			// overload, not the boolean one below.
			if (!mOnHovering && !mOnBubbleHovering && !mOnAtomHovering && !mIsTouching) {
				setVisibility(View.GONE);
			}
		}
	};

	/**
	 * This is an overload, not an override. In ACTIVITY_MODE_SLIDE it cancels both pending
	 * runnables so that only the latest request takes effect.
	 */
	public void setVisibility(boolean visibility) {

		if (mActivityMode == ACTIVITY_MODE_SLIDE) {
			mHideAnimationHandler.removeCallbacks(mHideAnimationRun);
			mHideAnimationHandler.removeCallbacks(mShowAnimationRun);
			if (visibility == true) {
				mIsShowInProgress = true;
				// Even with a zero delay the show is posted, so it runs on a later pass of the
				// main loop.
				mHideAnimationHandler.postDelayed(mShowAnimationRun, SHOW_ANIMATION_DELAY);
			} else {
				if (!mOnHovering && !mOnBubbleHovering && !mOnAtomHovering && !mIsTouching) {
					mHideAnimationHandler.postDelayed(mHideAnimationRun, HIDE_ANIMATION_DELAY);
				}
			}
		} else {
			// Outside ACTIVITY_MODE_SLIDE a show request does nothing here; a hide only goes on to
			// the media menu in ACTIVITY_MODE_SLIDE_ITEM.
			if (!visibility) {
				if (!mOnHovering && !mIsTouching) {
					if (mActivityMode == ACTIVITY_MODE_SLIDE_ITEM) {
						if (mMediaOptionMenu != null) {
							mMediaOptionMenu.setVisibility(false);
						}
					}
				}
			}
		}
	}

	public boolean isOnHovering() {
		return mOnHovering;
	}

	private Runnable mShowAnimationRun = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.VISIBLE);
			mIsShowInProgress = false;
		}
	};

	/**
	 * Lets the article view report hover, which keeps the menu open while the pointer is over it.
	 */
	public void setAtomHovering(boolean flag) {
		mOnAtomHovering = flag;
		setVisibility(flag);
	}

	public void setBubbleHovering(boolean flag) {
		mOnBubbleHovering = flag;
		setVisibility(flag);
	}

	private void initOnHoverListener() {
		mOnHoverListener = new OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				// Returning false lets each button still run its own hover handling.
				if ((mActivityMode == ACTIVITY_MODE_SLIDE) || (mActivityMode == ACTIVITY_MODE_SLIDE_ITEM)) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_HOVER_ENTER:
						mOnHovering = true;
						setVisibility(true);
						break;

					case MotionEvent.ACTION_HOVER_EXIT:
						mOnHovering = false;
						setVisibility(false);
						break;
					}
				}
				return false;
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches are only tracked here; the method returns the superclass result, so the buttons
		// still get their clicks.
		if ((ACTIVITY_MODE_SLIDE == mActivityMode) || (ACTIVITY_MODE_SLIDE_ITEM == mActivityMode)) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsTouching = true;
				mTouchX = ev.getRawX();
				mTouchY = ev.getRawY();
	            break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (mIsTouching) {
					mIsTouching = false;
					setVisibility(false);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mIsTouching) {
					// Raw screen coordinates are used: a 2 px move keeps the touch, a 4 px move
					// ends it and asks to hide.
					float dx = Math.abs(mTouchX - ev.getRawX());
					float dy = Math.abs(mTouchY - ev.getRawY());
					if ((dx > 3) || (dy > 3)) { // in drawing, it is continuously changed by small values.
						mIsTouching = false;
						setVisibility(false);
					}
				}
				break;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	public boolean isTouching() {
		return mIsTouching;
	}
}
