/*
 * Builds and drives one page of a slide-style article reader: either an article page that shows a
 * title, host line, body excerpt and a media area, or an ad page with no article. An article page
 * first sorts the article's media into a list of images plus one optional video or podcast entry,
 * then inflates or reuses a layout template and fills it. The media area can cycle images on a
 * timer, show an animated GIF, or host a video controller or mini podcast player that may be
 * handed between pages. The hosting activity is reached by casting the context, and it receives
 * timer and click events through the handler and a listener.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.trans.DbMgr;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RssSlideViewItem implements View.OnClickListener {
	/**
	 * Media kinds stored in mMediaType. Zero is also used briefly, as a cleared state, during
	 * updateAtomView.
	 */
	public static final int NO_MEDIA = 1;
	public static final int IMAGE_MEDIA = 2;
	public static final int VIDEO_MEDIA = 3;
	public static final int PODCAST_MEDIA = 4;

	private static final String ELLIPSE = " ...";
	/**
	 * One size helper shared by all items; it supplies the title and body text sizes used in
	 * updateFontSize.
	 */
	static private RSSSizeUtil mSizeUtil = RSSSizeUtil.getInstance();

	private Context mContext = null;
	private LinearLayout mRootItemView = null;
	private Atom mAtom = null;
	/**
	 * Public so the copy constructor can take it from another item; timer ticks and favicon
	 * loading post through it.
	 */
	public Handler mHandler = null;

	/**
	 * Position of this page, passed back to the listener when a video or podcast is asked to
	 * start.
	 */
	private int mItemIndex;

	private int mMediaType;
	private TextView mTitleView = null;
	private TextView mHostView = null;
	private ImageView mImageView = null;
	private TextView mBodyView = null;
	private ImageView mVideoPlayButton = null;
	private RelativeLayout mVideoViewContainer = null;

	/**
	 * Holds only image entries once updateMediaList has run; any non-image entry is moved into
	 * mVideoMedia.
	 */
	private ArrayList<Media> mMediaList = null;
	private Media mVideoMedia = null;
	/**
	 * Index of the image now shown; changeMedia advances it and wraps to zero at the end of the
	 * list.
	 */
	private int mMediaIdx = 0;

	private VideoController mVideoController = null;
	private MiniPodCastPlayer mMiniPodCastPlayer = null;
	private OnVideoActionListener mVideoActionListener = null;
	private Animation mFadeInAnimation = null;
	private Animation mFadeOutAnimation = null;
	private String mHostName = null;

	// animated gif support begin
	private AnimatedGifImage mAnimatedGifImageView = null;
	/**
	 * Base period in milliseconds for cycling images; startMediaChangeTimer adds a random extra
	 * amount to it.
	 */
	private final int MSG_MEDIA_CHANGE_PERIOD = 5 * 1000;
	private Timer mTimer = null;
	/**
	 * Remembers whether GIF animation was last requested, so hideVideo can restore it after a
	 * video is closed.
	 */
	private boolean mAnimating = false;
	/**
	 * Constant kept for callers; inside this class an ad page is recognised by a null article (see
	 * isAdSlide).
	 */
	public static final String AD_ATOM_ID = "ad";

	// animated gif support end

	// hover function support
	private View.OnHoverListener mOnHoverListener;

	// ad for free

	private MobclixIABRectangleMAdView mAdview = null;
	/**
	 * Banner ad placed above the page content; mAdview is the larger rectangle that replaces the
	 * logo once it loads.
	 */
	private MobclixMMABannerXLAdView mSmallAdView = null;
	private ImageView mLogoView = null;
	LinearLayout mLogoParent = null;
	/**
	 * Bookmark and save menu, inflated from a view stub only when hover is supported; it stays
	 * null otherwise, and every caller checks for that.
	 */
	AtomOptionMenuLayout mOptionMenuLayout = null;

	/**
	 * Article page constructor: sorts media before building the view, because updateView picks
	 * which parts to show from mMediaType.
	 */
	public RssSlideViewItem(Context context, Handler handler,
			LinearLayout rootLayout, Atom atom, int index,
			VideoController controller, MiniPodCastPlayer miniPodCastPlayer) {
		mContext = context;
		mHandler = handler;
		mRootItemView = rootLayout;
		mAtom = atom;
		mItemIndex = index;

		mVideoController = controller;
		mMiniPodCastPlayer = miniPodCastPlayer;
		// Host part of the article's source URL, shown in the host line for saved or starred
		// feeds.
		mHostName = Util.getHostFromUrl(atom.getOriginUrl(), false);

		mFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);

		updateMediaList();

		updateView();

		// The tag lets the activity, which is the click listener on the root, map a clicked root
		// view back to this item.
		rootLayout.setTag(this);
		rootLayout.setOnClickListener((RssSlideViewActivity) mContext);
	}

	/**
	 * Ad page constructor: mAtom stays null, so isAdSlide is true and every article method returns
	 * early. Shows a logo that opens a store page when tapped, then loads ads after a one-second
	 * delay.
	 */
	public RssSlideViewItem(Context context, LinearLayout rootItemLayout, final Handler handler) {
		mContext = context;
		mRootItemView = rootItemLayout;
		rootItemLayout.setGravity(Gravity.CENTER);
		rootItemLayout.setOrientation(LinearLayout.VERTICAL);
		// create logo image view
		mLogoParent = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		rootItemLayout.addView(mLogoParent, llp);
		mLogoParent.setGravity(Gravity.CENTER);
		mLogoView = new ImageView(mContext);
		// The logo image and its click action come from the activity, so they are set only when
		// the context is that activity.
		if (context instanceof RssSlideViewActivity) {
			mLogoView.setImageBitmap(((RssSlideViewActivity) context)
					.getAdBitmap());
			mLogoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Device check picks which store the logo opens: a store-specific intent
					// carrying a product number, or a market URI for the pro package.
					if (NewsAce.isNook()) {
						Intent i = new Intent();
						i.setAction("com.bn.sdk.shop.details");
						i.putExtra("product_details_ean", "2940043905192");
						mContext.startActivity(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.alvoro.newsace.pro"));
						mContext.startActivity(i);
					}
				}

			});
		}
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llp1.leftMargin = 30;
		llp1.rightMargin = 30;
		mLogoParent.addView(mLogoView, llp1);
		// Ad loading waits one second after construction; initializeAdView needs mLogoParent and
		// mLogoView, which are set above.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				initializeAdView();
			}

		}, 1000);

	}

	/**
	 * Copy constructor: gives a new root layout the state of an existing page without reading the
	 * article again. The media list and video entry are the same objects as in the source item, so
	 * changes to one are seen by both. mMediaIdx starts again at 0.
	 */
	public RssSlideViewItem(Context context, LinearLayout rootItemLayout,
			RssSlideViewItem item, int index) {
		mContext = context;

		mHandler = item.mHandler;
		mRootItemView = rootItemLayout;
		mAtom = item.getAtom();
		mItemIndex = index;

		mVideoController = item.getVideoController();
		mMiniPodCastPlayer = item.getMiniPodCastPlayer();
		mFadeInAnimation = item.getFadeInAnimation();
		mFadeOutAnimation = item.getFadeOutAnimation();

		mHostName = item.getHostName();
		mVideoMedia = item.getVideoMedia();
		mMediaList = item.getMediaList();
		mMediaType = item.getMediaType();

		updateView();

		rootItemLayout.setTag(this);
		rootItemLayout.setOnClickListener((RssSlideViewActivity) mContext);

	}

	public Atom getAtom() {
		return mAtom;
	}

	/**
	 * Pauses both ad views if they were created; it does nothing on an article page, where both
	 * stay null.
	 */
	public void stopAd() {
		if (mAdview != null) {
			mAdview.pause();
		}
		if (mSmallAdView != null) {
			mSmallAdView.pause();
		}
	}

	/**
	 * Runs only on an ad page (the logo views exist only there), and is skipped when either
	 * isNook() or isKindle() is true.
	 */
	public void initializeAdView() {

		if ((mRootItemView != null) && (mLogoView != null)
				&& (mLogoParent != null) && !NewsAce.isNook()) {
			if (NewsAce.isKindle()) {
				return;
			}
			// The rectangle ad starts hidden behind the logo; the listener swaps the two when a
			// load succeeds and swaps them back when it fails.
			mAdview = new MobclixIABRectangleMAdView(mContext);
			mAdview.addMobclixAdViewListener(new MobclixAdViewListener() {

				@Override
				public String keywords() {
					return null;
				}

				@Override
				public void onAdClick(MobclixAdView v) {

				}

				@Override
				public void onCustomAdTouchThrough(MobclixAdView v, String s) {

				}

				@Override
				public void onSuccessfulLoad(MobclixAdView v) {
					if (mLogoView != null) {
						mLogoView.setVisibility(View.GONE);
					}
					if (mAdview != null) {
						mAdview.setVisibility(View.VISIBLE);

					}
				}

				@Override
				public void onFailedLoad(MobclixAdView v, int errorCode) {
					if (mAdview != null) {
						mAdview.setVisibility(View.GONE);
					}
					if (mLogoView != null) {
						mLogoView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public boolean onOpenAllocationLoad(MobclixAdView v, int code) {
					return false;
				}

				@Override
				public String query() {
					return null;
				}
			});

			// 300 by 250 pixels, added beside the logo inside mLogoParent.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(300, 250);
			mAdview.setLayoutParams(llp);
			mLogoParent.addView(mAdview);
			mLogoView.setVisibility(View.VISIBLE);
			mAdview.setVisibility(View.GONE);
			mAdview.setAllowAutoplay(true);
			mAdview.getAd();
			// The banner starts hidden and appears only when an ad loads.
			mSmallAdView = new MobclixMMABannerXLAdView(mContext);
			mSmallAdView.addMobclixAdViewListener(new MobclixAdViewListener() {

				@Override
				public String keywords() {
					return null;
				}

				@Override
				public void onAdClick(MobclixAdView v) {

				}

				@Override
				public void onCustomAdTouchThrough(MobclixAdView v, String s) {

				}

				@Override
				public void onSuccessfulLoad(MobclixAdView v) {
					if (mSmallAdView != null) {
						mSmallAdView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailedLoad(MobclixAdView v, int errorCode) {
					if (mSmallAdView != null) {
						mSmallAdView.setVisibility(View.GONE);
					}

				}

				// Returns true for only one allocation code and false for every other code,
				// including the one that is only logged.
				@Override
				public boolean onOpenAllocationLoad(MobclixAdView v, int code) {
					boolean handled = false;
					if (code == -750) {
						Log.i("AD", "AD: ADMOB");

					} else if (code == -10100) {
						handled = true;
					}

					return handled;
				}

				@Override
				public String query() {
					return null;
				}
			});
			

			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(320, 50);
			// Index 0 puts the 320 by 50 banner above the logo area in the vertical root.
			mRootItemView.addView(mSmallAdView, 0, llp1);
			mSmallAdView.setVisibility(View.GONE);
			mSmallAdView.getAd();

		}

	}

	/**
	 * Reloads the article from the database and rebuilds the page while keeping any video view
	 * already playing in it. Ad pages and podcast pages are left untouched.
	 */
	public synchronized void updateAtomView() {
		// Do not need to update ad atom.
		if (isAdSlide() || mMediaType == PODCAST_MEDIA) {
			return;
		}

		// reset mVideoViewContainer, we will declare the container again
		// via findViewById in updateView
		mMediaType = 0;
		// Cleared so it can be found again in the layout that updateView builds or reuses.
		mVideoViewContainer = null;

		// video view created for this atom, we need to re-use it
		View videoView = mRootItemView.findViewWithTag(RssSlideViewActivity.VIDEO_CONTROLLER_TAG);
		// The video view is detached from its old parent first; a view that still has a parent
		// cannot be added to the new container further down.
		if (videoView != null) {
			ViewParent viewParent = videoView.getParent();
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(videoView);
			}
		}

		// Runs before updateView because the media kind decides which parts of the template are
		// shown.
		updateMediaList();
		// Only the plain text is copied from the fresh database copy; other fields of mAtom are
		// kept.
		mAtom.setPlainContent(DbMgr.getInstance().getAtom(mAtom.getId())
				.getPlainContent());
		// The template is cleared only when its content view is not INVISIBLE and there is at
		// least one image. With no child views left, updateView inflates a fresh template.
		if (mRootItemView.findViewById(R.id.slide_item_template_content) != null) {
			if (mRootItemView.findViewById(R.id.slide_item_template_content)
					.getVisibility() != View.INVISIBLE) {
				if (mMediaList != null) {
					if (mMediaList.size() > 0) {
						mRootItemView.removeAllViews();
					}
				}
			}
		}
		// updateView sets up the views; updateRootItemView then fills them with title, body, host
		// and image.
		updateView();
		updateRootItemView();

		// start playing video if a video view is ready, otherwise start the
		// media change timer

		if (videoView != null) {
			// hide all other views
			if (mVideoPlayButton != null
					&& mVideoPlayButton.getVisibility() == View.VISIBLE) {
				// A video was playing: the other media views are hidden so the video takes the
				// whole media area, as in startVideo.
				mVideoPlayButton.setVisibility(View.GONE);
			}
			if (mAnimatedGifImageView != null) {
				mAnimatedGifImageView.setAnimate(false);
				mAnimatedGifImageView.setVisibility(View.GONE);
			}
			mImageView.setVisibility(View.GONE);
			mBodyView.setVisibility(View.GONE);
			updateTitleLayoutForVideoPlaying(true);

			// show video view
			mVideoViewContainer.addView(videoView, 1);
			// Second pass runs after the video view has been added to the container.
			updateView();
			videoView.setVisibility(View.VISIBLE);
			videoView.requestFocus();
		} else {
			startMediaChangeTimer();
		}
	}

	/**
	 * Splits the article's media into images and one playable entry, then sets mMediaType. Removal
	 * happens on the list returned by mAtom.getMediaList().
	 */
	private void updateMediaList() {
		if (isAdSlide()) {
			return;
		}
		
		mVideoMedia = null;
		mMediaList = null;
		mMediaList = mAtom.getMediaList();

		// keep only image media in the list; the last non-image one is the video
		for (int i = mMediaList.size() - 1; i >= 0; i--) {
			// Walks from the end toward the start, so each non-image removed overwrites
			// mVideoMedia and the one kept is the non-image with the lowest index. Example:
			// [image, video A, image, video B] gives mVideoMedia = A and a list of [image, image].
			if (mMediaList.get(i).getType() != Media.MEDIA_IMAGE) {
				mVideoMedia = mMediaList.remove(i);
			}
		}

		// Priority: a podcast article wins over a video entry, which wins over images. With no
		// images and no other media the kind is NO_MEDIA.
		if (mAtom.isPodCast()) {
			mMediaType = PODCAST_MEDIA;
		} else if (mVideoMedia != null) {
			mMediaType = VIDEO_MEDIA;
		} else if (mMediaList.size() >= 1) {
			mMediaType = IMAGE_MEDIA;
		} else {
			mMediaType = NO_MEDIA;
		}
	}

	/**
	 * Finds or inflates the template inside the root and binds the view fields. It sets visibility
	 * by media kind, applies font sizes, cancels the image timer, and wires the hover menu when
	 * hover is supported.
	 */
	private void updateView() {
		if (isAdSlide()) {
			return;
		}

		ViewGroup rssViewItemLayout = null;
		// View.inflate with a root attaches the template and returns the root itself, so the
		// template is found again by its id.
		if (mRootItemView.getChildCount() == 0) {
			rssViewItemLayout = (ViewGroup) View.inflate(mContext,
					R.layout.slide_item_template, mRootItemView);
			rssViewItemLayout = (ViewGroup) mRootItemView.findViewById(R.id.slide_item_template_root);
		} else {
			rssViewItemLayout = (ViewGroup) mRootItemView
					.findViewById(R.id.slide_item_template_root);
		}
		if (rssViewItemLayout == null) {
			return;
		}
		int rootItemWidth = mRootItemView.getWidth();
		int rootItemHeight = mRootItemView.getHeight();

		// Width and height are 0 before the root has been laid out; reLayout runs only once real
		// sizes are known.
		if (rootItemWidth != 0 && rootItemHeight != 0) {
			((RssSlideViewItemView) rssViewItemLayout).reLayout(rootItemWidth,
					rootItemHeight);
		}

		mTitleView = (TextView) rssViewItemLayout
				.findViewById(R.id.slide_item_template_title);
		mImageView = (ImageView) rssViewItemLayout
				.findViewById(R.id.slide_item_template_image);
		if (mImageView != null) {
			mImageView.setAnimation(mFadeInAnimation);
		}
		mBodyView = (TextView) rssViewItemLayout
				.findViewById(R.id.slide_item_template_body);
		mHostView = (TextView) rssViewItemLayout
				.findViewById(R.id.slide_item_template_host);

		Subscription subscription = ((RssSlideViewActivity) mContext)
				.getSubscription();
		// The host line is shown only for saved or starred feeds, and only when a host name was
		// found.
		if (TextUtils.isEmpty(mHostName)
				|| (!subscription.isSavedFeed() && !subscription.isStarredFeed())) {
			mHostView.setVisibility(View.GONE);
		}

		mVideoPlayButton = (ImageView) rssViewItemLayout
				.findViewById(R.id.slide_item_template_video_play);
		mVideoViewContainer = (RelativeLayout) rssViewItemLayout
				.findViewById(R.id.slide_item_template_media_contaier);
		switch (mMediaType) {
		case NO_MEDIA:
			View videoContainerLayout = rssViewItemLayout
					.findViewById(R.id.slide_item_template_media_contaier);
			if (videoContainerLayout != null) {
				videoContainerLayout.setVisibility(View.GONE);
			}
			break;

		// No break: a podcast page hides the image and then, like a video page, shows the play
		// button and listens for taps on the media area.
		case PODCAST_MEDIA:
			mImageView.setVisibility(View.GONE);

		case VIDEO_MEDIA:
			mVideoPlayButton.setVisibility(View.VISIBLE);
			View container = rssViewItemLayout
					.findViewById(R.id.slide_item_template_media_contaier);
			container.setOnClickListener(this);
			break;

		default:
			break;
		}

		// updateFontSize also starts the favicon load into the host line.
		updateFontSize(false);
		updateRootOrientation();

		// Every rebuild cancels the image timer; updateAtomView starts it again when no video is
		// showing.
		stopMediaChangeTimer();

		if (Util.isHoverFunctionSupported()) {
			// A view stub can be inflated only once, after which it leaves the layout; when it is
			// gone, the menu from the earlier call is reused.
			ViewStub stub = (ViewStub) rssViewItemLayout.findViewById(R.id.slide_item_template_option);
			if (stub != null) // a rebound template already holds its inflated menu
				mOptionMenuLayout = (AtomOptionMenuLayout) stub.inflate();

			mOptionMenuLayout.init(AtomOptionMenuLayout.ANIMATION_MODE_INDIVIDUAL, AtomOptionMenuLayout.ACTIVITY_MODE_SLIDE, mAtom);
			enableHover();

			// update bookmark button
			if (mAtom != null) {
				// Refreshes the star state from storage before the bookmark icon is drawn.
				mAtom.updateStarStatus();
				mOptionMenuLayout.updateStarImage(mAtom.isStar());
			}
		}

	}

	/**
	 * Starts cycling images, but only when there are at least two. Each tick runs on a Timer
	 * thread and only posts a message; the image change itself runs where the handler processes
	 * it.
	 */
	public void startMediaChangeTimer() {
		if (isAdSlide() || mMediaType == PODCAST_MEDIA) {
			return;
		}
		stopMediaChangeTimer();
		if (mMediaList.size() > 1) {
			mTimer = new Timer();
			Random random = new Random();
			// Random jitter of 0 to 1800 ms, so neighbouring pages do not change images at the
			// same moment. Example: nextInt returns 4, so the period is 5000 + 800 = 5800 ms.
			int period = MSG_MEDIA_CHANGE_PERIOD + 200 * random.nextInt(10);
			mTimer.schedule(new mediaChangeTimer(), period, period);
		}
	}

	/**
	 * Cancels the timer and drops it; calling this when no timer runs is harmless.
	 */
	public void stopMediaChangeTimer() {
		if (isAdSlide()) {
			return;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	/**
	 * Shows the next image, but only if the image or GIF view is visible, so a playing video is
	 * not covered.
	 */
	public void changeMedia() {
		if (isAdSlide()) {
			return;
		}
		if (mMediaList.size() > 1) {
			if (mImageView.getVisibility() == View.VISIBLE
					|| (mAnimatedGifImageView != null && mAnimatedGifImageView
							.getVisibility() == View.VISIBLE)) {
				// switch to the next image
				int prevMediaIdx = mMediaIdx;
				// Steps forward with wraparound. Example: 3 images at index 2 gives (2 + 1) % 3 =
				// 0. Since the list holds only images, the loop body runs once.
				do {
					mMediaIdx++;
					mMediaIdx = mMediaIdx % mMediaList.size();
				} while (mMediaList.get(mMediaIdx).getType() != Media.MEDIA_IMAGE);
				if (prevMediaIdx != mMediaIdx) {
					updateImageMedia(mMediaList.get(mMediaIdx).getLocalPath(),
							true);
				}
			}
		}
	}

	/**
	 * Records the state even without a GIF view, so a GIF created or shown later follows it.
	 */
	public void stopAnimatedGifImage() {
		if (isAdSlide()) {
			return;
		}
		mAnimating = false;
		if (mAnimatedGifImageView != null) {
			mAnimatedGifImageView.setAnimate(mAnimating);
		}
	}

	public void startAnimatedGifImage() {
		if (isAdSlide()) {
			return;
		}
		mAnimating = true;
		if (mAnimatedGifImageView != null) {
			mAnimatedGifImageView.setAnimate(mAnimating);
		}
	}

	/**
	 * Shows the image at path, either as an animated GIF in the media container or in the plain
	 * image view. fadeIn picks a cross-fade over an instant swap.
	 */
	private void updateImageMedia(final String path, boolean fadeIn) {
		if (isAdSlide()) {
			return;
		}
		boolean showGifImage = false;

		if (path.endsWith(".gif")) {
			// The GIF view is built on the first .gif path only. It is added to the container, at
			// index 1, only if the file parses as a GIF.
			if (mAnimatedGifImageView == null) {
				mAnimatedGifImageView = new AnimatedGifImage(mContext);
				if (Util.isHoverFunctionSupported()) {
					if (mOnHoverListener == null) {
						initOnHoverListener();
					}
					mAnimatedGifImageView.setOnHoverListener(mOnHoverListener);
				}

				if (mAnimatedGifImageView.isGifImage(path, true)) {
					mAnimatedGifImageView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					mVideoViewContainer.addView(mAnimatedGifImageView, 1);

					showGifImage = true;
				}
			} else if (mAnimatedGifImageView.isGifImagePrepared()) {
				// On later calls the existing GIF view is reused if it holds a prepared image; the
				// path is not loaded again.
				showGifImage = true;
			}
		}

		if (showGifImage) {
			mImageView.setVisibility(View.GONE);
			if (fadeIn) {
				mAnimatedGifImageView.startAnimation(mFadeInAnimation);
			}
			mAnimatedGifImageView.setVisibility(View.VISIBLE);
		} else {
			// Any non-GIF image, or a GIF that failed to parse, falls back to the plain image
			// view, and the GIF view is hidden and stopped.
			if (mAnimatedGifImageView != null) {
				mAnimatedGifImageView.setAnimate(false);
				mAnimatedGifImageView.setVisibility(View.GONE);
			}
			if (mImageView != null && !fadeIn) {
				mImageView.setImageURI(Uri.parse(path));
				mImageView.setVisibility(View.VISIBLE);
			} else if (mImageView != null && mFadeOutAnimation != null
					&& mFadeInAnimation != null) {
				// Fades out, swaps the picture when the fade-out ends, then fades back in; the
				// listener removes itself so it fires only once.
				mImageView.startAnimation(mFadeOutAnimation);
				mImageView.setVisibility(View.VISIBLE);
				mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						mImageView.setImageURI(Uri.parse(path));

						mImageView.startAnimation(mFadeInAnimation);
						mFadeOutAnimation.setAnimationListener(null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}

				});

			}
		}
	}

	/**
	 * Plays the entry in full screen through the controller; false when this is not a video page
	 * or there is no controller.
	 */
	public synchronized boolean startVideoFullScreen() {
		if (isAdSlide()) {
			return false;
		}
		if (mMediaType != VIDEO_MEDIA || mVideoController == null) {
			return false;
		} else {
			mVideoController.playVideoInFullScreen(mVideoMedia.getLocalPath(), mVideoMedia.getType());
			return true;
		}
	}

	/**
	 * Starts the video inline in this page's media area. Without a flash player it plays in full
	 * screen instead and returns false. The return value is true only when inline playback was
	 * started.
	 */
	public synchronized boolean startVideo() {
		
		if (isAdSlide()) {
			return false;
		}
		if (mMediaType != VIDEO_MEDIA) {
			return false;
		}
		if (mVideoController == null) {
			return false;
		}
		if (mVideoViewContainer == null) {
			return false;
		} else if (!NewsAce.hasFlashplayer() && mVideoMedia != null) {
			// Locks the activity to its current orientation before full-screen playback.
			if (Util.isPortrait()) {
				((RssSlideViewActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				((RssSlideViewActivity) mContext)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			mVideoController.playVideoInFullScreen(mVideoMedia.getLocalPath(), mVideoMedia.getType());
			return false;
		} else {

			// stop last playing video
			mVideoController.stopVideo();
			// The controller may be attached to another page's container, so it is stopped and
			// detached before being added here.
			ViewGroup vParent = (ViewGroup) mVideoController.getParent();
			if (null != vParent) {
				vParent.removeView(mVideoController);
			}

			// hide all other views
			if (mVideoPlayButton != null
					&& mVideoPlayButton.getVisibility() == View.VISIBLE) {
				mVideoPlayButton.setVisibility(View.GONE);
			}
			if (mAnimatedGifImageView != null) {
				mAnimatedGifImageView.setAnimate(false);
				mAnimatedGifImageView.setVisibility(View.GONE);
			}
			mImageView.setVisibility(View.GONE);
			mBodyView.setVisibility(View.GONE);
			updateTitleLayoutForVideoPlaying(true);

			// show video view
			mVideoViewContainer.addView(mVideoController, 1);
			((View) (mBodyView.getParent())).setVisibility(View.GONE);

			// Saves the container's size before it is stretched to fill the page, so hideVideo can
			// put it back.
			mVideoContainerWidth = mVideoViewContainer.getWidth();
			mVideoContainerHeight = mVideoViewContainer.getHeight();
			mVideoViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			mVideoController.setVisibility(View.VISIBLE);
			mVideoController.requestFocus();
			mVideoController.startVideoWithMedia(mVideoMedia);

			return true;
		}
	}

	/**
	 * Puts the mini player into the media area and starts the article's alternate link as audio.
	 * False for ad pages, non-podcast articles, an empty link, or when no player was given.
	 */
	public synchronized boolean startPodCast() {
		boolean startedSuccessfully = false;

		String alternativeLink = mAtom.getAlternateLink();

		if (isAdSlide() || !mAtom.isPodCast()
				|| TextUtils.isEmpty(alternativeLink)) {
			return false;
		}

		if (mMediaType != PODCAST_MEDIA) {
			return false;
		}

		if (mMiniPodCastPlayer == null) {
			return false;
		}

		// The player may still belong to another page; it is stopped and detached before being set
		// up for this article.
		mMiniPodCastPlayer.stopPodCast();
		ViewGroup vParent = (ViewGroup) mMiniPodCastPlayer.getParent();
		if (null != vParent) {
			vParent.removeView(mMiniPodCastPlayer);
		}

		if (TextUtils.isEmpty(alternativeLink) || mMiniPodCastPlayer == null) {
			return false;
		}

		mMiniPodCastPlayer.setPodCastInfo(alternativeLink, mAtom.getTitle());

		// hide all other views
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.VISIBLE) {
			mVideoPlayButton.setVisibility(View.GONE);
		}

		// show podcast player
		mVideoViewContainer.addView(mMiniPodCastPlayer, 1);
		// Added at index 1 of the media container, the same slot used by the video controller and
		// GIF view.
		mMiniPodCastPlayer.setVisibility(View.VISIBLE);
		mMiniPodCastPlayer.requestFocus();
		mMiniPodCastPlayer.startAudio();
		startedSuccessfully = true;

		return startedSuccessfully;
	}

	/**
	 * True only when the controller is playing and is attached to this page's container; another
	 * page may be playing through the same controller.
	 */
	public boolean isPlayingVideo() {
		if (isAdSlide()) {
			return false;
		}

		if (mMediaType != VIDEO_MEDIA) {
			return false;
		}
		if (mVideoController == null) {
			return false;
		}
		if (mVideoController.isPlaying() && mVideoViewContainer != null
				&& mVideoViewContainer == mVideoController.getParent()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPlayingPodCast() {
		if (isAdSlide()) {
			return false;
		}

		if (mMediaType != PODCAST_MEDIA) {
			return false;
		}
		if (mMiniPodCastPlayer == null) {
			return false;
		}
		// Same rule as isPlayingVideo: the player must be playing and attached to this page's own
		// container.
		if (mMiniPodCastPlayer.isPodCastPlaying()
				&& mVideoViewContainer != null
				&& mVideoViewContainer == mMiniPodCastPlayer.getParent()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the play button again, so the page can be tapped to resume.
	 */
	public void pauseVideo() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType != VIDEO_MEDIA) {
			return;
		}
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.GONE) {
			mVideoPlayButton.setVisibility(View.VISIBLE);
		}
		if (mVideoController != null && mVideoController.isPlaying()) {
			mVideoController.pause();
		}
	}

	public void pausePodCast() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType != PODCAST_MEDIA) {
			return;
		}
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.GONE) {
			mVideoPlayButton.setVisibility(View.VISIBLE);
		}
		if (mMiniPodCastPlayer != null && mMiniPodCastPlayer.isPodCastPlaying()) {
			mMiniPodCastPlayer.pauseAudio();
		}
	}

	/**
	 * Reverses startVideo: hides and detaches the controller and brings back the image or GIF, the
	 * body and the host line.
	 */
	public void hideVideo() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType != VIDEO_MEDIA) {
			return;
		}
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.GONE) {
			mVideoPlayButton.setVisibility(View.VISIBLE);
		}
		if (mVideoController.getVisibility() == View.VISIBLE) {
			mVideoController.setVisibility(View.GONE);
		}
		// The image area returns only if there are images; a prepared GIF is preferred, and it
		// resumes animation only if that was last requested.
		if (mMediaList.size() > 0) {
			if (mAnimatedGifImageView != null
					&& mAnimatedGifImageView.isGifImagePrepared()) {
				mAnimatedGifImageView.setVisibility(View.VISIBLE);
				mAnimatedGifImageView.setAnimate(mAnimating);
			} else {
				mImageView.setVisibility(View.VISIBLE);
			}
		}

		mBodyView.setVisibility(View.VISIBLE);
		((View) (mBodyView.getParent())).setVisibility(View.VISIBLE);
		updateTitleLayoutForVideoPlaying(false);

		if (mVideoViewContainer != null) {
			mVideoViewContainer.removeView(mVideoController);

			// The saved size is 0 when startVideo never stretched the container; in that case the
			// layout is left unchanged.
			if (mVideoContainerWidth > 0 && mVideoContainerHeight > 0) {
				mVideoViewContainer
						.setLayoutParams(new LinearLayout.LayoutParams(
								mVideoContainerWidth, mVideoContainerHeight));
			}
		}
	}

	/**
	 * Reverses showPodCast and startPodCast: shows the play button again, then hides and detaches
	 * the mini player.
	 */
	public void hidePodCast() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType != PODCAST_MEDIA) {
			return;
		}
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.GONE) {
			mVideoPlayButton.setVisibility(View.VISIBLE);
		}
		if (mMiniPodCastPlayer.getVisibility() == View.VISIBLE) {
			mMiniPodCastPlayer.setVisibility(View.GONE);
		}
		if (mVideoViewContainer != null) {
			mVideoViewContainer.removeView(mMiniPodCastPlayer);
		}
	}

	/**
	 * Re-attaches the mini player to this page without restarting audio; it is detached from any
	 * other parent first.
	 */
	public void showPodCast() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType != PODCAST_MEDIA) {
			return;
		}
		if (mVideoPlayButton != null
				&& mVideoPlayButton.getVisibility() == View.VISIBLE) {
			mVideoPlayButton.setVisibility(View.GONE);
		}
		ViewParent parent = mMiniPodCastPlayer.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(mMiniPodCastPlayer);
		}

		mVideoViewContainer.addView(mMiniPodCastPlayer, 1);
		mMiniPodCastPlayer.setVisibility(View.VISIBLE);
		mMiniPodCastPlayer.requestFocus();
	}

	public int getMediaMode() {
		return mMediaType;
	}

	public Media getMedia() {
		return mVideoMedia;
	}

	/**
	 * Fills the bound views with the article's title, body excerpt, host and first image. Podcast
	 * pages instead get a wrap-content media area and a body that fills the rest.
	 */
	public void updateRootItemView() {
		if (isAdSlide()) {
			return;
		}

		if (mMediaType == PODCAST_MEDIA) {
			if (mVideoViewContainer != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mVideoViewContainer.setLayoutParams(lp);
			}
			if (mBodyView != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				mBodyView.setLayoutParams(lp);
			}

			mImageView.setVisibility(View.GONE);
			if (mAnimatedGifImageView != null) {
				mAnimatedGifImageView.setVisibility(View.GONE);
				mAnimatedGifImageView.setAnimate(false);
			}
		} else {
			if (mMediaList.size() > 0) {
				// Guards against an index left over from a longer list, since updateAtomView can
				// shrink the list.
				if (mMediaIdx < mMediaList.size()) {
					updateImageMedia(mMediaList.get(mMediaIdx).getLocalPath(), false);
				}
			} else {
				mImageView.setVisibility(View.GONE);
				if (mAnimatedGifImageView != null) {
					mAnimatedGifImageView.setVisibility(View.GONE);
					mAnimatedGifImageView.setAnimate(false);
				}
			}
		}

		mTitleView.setText(mAtom.getTitle());

		// Long bodies are cut so the text plus " ..." is exactly the limit. Example: limit 200 and
		// 350 characters give the first 196 characters followed by " ...".
		if (mAtom.getPlainContent().length() > (RssSlideViewActivity.gMaxCharForSlideview)) {
			mBodyView.setText(mAtom.getPlainContent().substring(
					0,
					(RssSlideViewActivity.gMaxCharForSlideview - ELLIPSE
							.length()))
					+ ELLIPSE);
		} else {
			mBodyView.setText(mAtom.getPlainContent());
		}

		mHostView.setText(mHostName);
		mHostView.setCompoundDrawablePadding(8);
		FavIconLoader
				.getInstance()
				.displayImage(mHandler, mAtom.getOriginUrl(), mHostView, FavIconLoader.FAVICON_POSITION_LEFT);
		// Runs last, so the title color reflects the current read state.
		updateTitleFontColor();
	}

	public String getHostName() {
		return mHostName;
	}

	/**
	 * Media container size saved by startVideo and restored by hideVideo; 0 means nothing saved.
	 */
	private int mVideoContainerWidth = 0;
	private int mVideoContainerHeight = 0;

	private void updateRootOrientation() {
		if (isAdSlide()) {
			return;
		}

		int orientation = -1;

		if (orientation != -1) {
			mRootItemView.setOrientation(orientation);
		}
	}

	public void setVideoListener(OnVideoActionListener listener) {
		mVideoActionListener = listener;
	}

	/**
	 * Private getters below are read by the copy constructor from its source item.
	 */
	private VideoController getVideoController() {
		return mVideoController;
	}

	private MiniPodCastPlayer getMiniPodCastPlayer() {
		return mMiniPodCastPlayer;
	}

	private Animation getFadeInAnimation() {
		return mFadeInAnimation;
	}

	private Animation getFadeOutAnimation() {
		return mFadeOutAnimation;
	}

	private Media getVideoMedia() {
		return mVideoMedia;
	}

	private ArrayList<Media> getMediaList() {
		return mMediaList;
	}

	private int getMediaType() {
		return mMediaType;
	}

	/**
	 * A recommended feed uses one color for every title; otherwise read and unread titles get
	 * different colors.
	 */
	public void updateTitleFontColor() {
		if (isAdSlide()) {
			return;
		}
		if (mTitleView == null) {
			return;
		}
		boolean bRecommended = ((RssSlideViewActivity) mContext)
				.isRecommended();

		int colorId;
		if (bRecommended) {
			colorId = R.color.recommend_text;
		} else {
			colorId = mAtom.isRead() ? R.color.slide_view_item_read_title_color
					: R.color.slide_view_item_unread_title_color;
		}
		mTitleView.setTextColor(mContext.getResources().getColor(colorId));
	}

	public void resetAllImageCache() {
	}

	/**
	 * A tap on the media area or play button toggles playback: it stops and hides media playing in
	 * this page, or asks the listener to start it for this page's index.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.slide_item_template_media_contaier:
		case R.id.slide_item_template_video_play:
			if (mMediaType == PODCAST_MEDIA) {
				if (isPlayingPodCast()) {
					pausePodCast();
					hidePodCast();
				} else if (mVideoActionListener != null) {
					mVideoActionListener.onPodCastStartPlaying(mItemIndex);
				}
			} else {
				if (isPlayingVideo()) {
					pauseVideo();
					hideVideo();
				} else if (mVideoActionListener != null) {
					mVideoActionListener.onVideoStartPlaying(mItemIndex);
				}
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Only the ad constructor leaves mAtom null, so this tells ad pages apart from article pages.
	 */
	public boolean isAdSlide() {
		return mAtom == null;

	}

	/**
	 * Applies the shared text sizes to title, body and host line, then reloads the favicon into
	 * the host line.
	 */
	public void updateFontSize(final boolean bUpdateBodyTextHeight) {
		if (isAdSlide()) {
			return;
		}

		mTitleView.setTextSize(mSizeUtil.getSubscriptionTitleTextSize());
		mBodyView.setTextSize(mSizeUtil.getSubscriptionBodyTextSize());
		mHostView.setTextSize(mSizeUtil.getSubscriptionBodyTextSize());
		FavIconLoader
				.getInstance()
				.displayImage(mHandler, mAtom.getOriginUrl(), mHostView, FavIconLoader.FAVICON_POSITION_LEFT);

		// Only a body view of that subclass is stretched to fill its parent.
		if (bUpdateBodyTextHeight) {
			if (mBodyView instanceof RssSlideTextView) {
				mBodyView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
		}
	}

	/**
	 * Shrinks the title to one line and hides the host line while a video plays, giving the video
	 * room. This is skipped in portrait, and on tablets whose longer side is over 1024.
	 */
	private void updateTitleLayoutForVideoPlaying(boolean playing) {
		if (Util.IsScreenPortrait()
				|| (Util.isTabletSize() && Math.max(Util.getScreenWidth(),
						Util.getScreenHeight()) > 1024)) {
			return;
		}
		if (playing) {
			mTitleView.setMaxLines(1);
			mHostView.setVisibility(View.GONE);
		} else {
			mTitleView.setMaxLines(2);
			mHostView.setVisibility(View.VISIBLE);
		}
	}

	public ViewGroup getVideoContainer() {
		return mVideoViewContainer;
	}

	/**
	 * The index wraps around the list, e.g. 3 images with index 7 gives image 1. The index must
	 * not be negative, because % keeps the sign. Returns null when there are no images.
	 */
	public String getImagePath(int index) {
		String path = null;
		if (mMediaList != null) {
			if (mMediaList.size() > 0) {
				path = mMediaList.get(index % mMediaList.size()).getLocalPath();
			}
		}

		return path;
	}

	/**
	 * Same wraparound and null rule as getImagePath, but returns the media's web URL.
	 */
	public String getImageWebUrl(int index) {
		String webUrl = null;
		if (mMediaList != null) {
			if (mMediaList.size() > 0) {
				webUrl = mMediaList.get(index % mMediaList.size()).getUrl();
			}
		}
		return webUrl;
	}

	public int getImageCount() {
		return mMediaList != null ? mMediaList.size() : 0;
	}

	/**
	 * The same listener serves title, host, media area and body; showBubble tells them apart by
	 * view id.
	 */
	private void enableHover() {
		if (mOnHoverListener == null) {
			initOnHoverListener();
		}
		mTitleView.setOnHoverListener(mOnHoverListener);
		mHostView.setOnHoverListener(mOnHoverListener);
		mVideoViewContainer.setOnHoverListener(mOnHoverListener);
		mBodyView.setOnHoverListener(mOnHoverListener);
	}

	/**
	 * Picks the hover bubble mode from the hovered view and asks the activity to show it. A body
	 * with no text and unknown views show nothing.
	 */
	private void showBubble(final View view) {
		int bubbleMode = AtomMediaOptionMenuLayout.HOVERING_UNKNOWN;
		boolean needShow = true;
		switch (view.getId()) {
		case R.id.slide_item_template_body:
			bubbleMode = AtomMediaOptionMenuLayout.HOVERING_BODYVIEW;
			// No bubble over an empty body.
			if (TextUtils.isEmpty(mAtom.getPlainContent())) {
				needShow = false;
			} else {
				needShow = true;
			}
			break;
		case R.id.slide_item_template_image:
		case R.id.slide_item_template_media_contaier:
			switch (mMediaType) {
			case VIDEO_MEDIA:
				bubbleMode = AtomMediaOptionMenuLayout.HOVERING_VIDEOVIEW;
				break;
			case PODCAST_MEDIA:
				bubbleMode = AtomMediaOptionMenuLayout.HOVERING_PODCASTVIEW;
				break;
			default:
				bubbleMode = AtomMediaOptionMenuLayout.HOVERING_IMAGEVIEW;
				break;
			}
			break;
		case R.id.slide_item_template_video_play:
			bubbleMode = AtomMediaOptionMenuLayout.HOVERING_VIDEOVIEW;
			break;
		}

		// The GIF view has none of the ids above, so it is matched by identity and treated as an
		// image.
		if (bubbleMode == AtomMediaOptionMenuLayout.HOVERING_UNKNOWN) {
			if (mAnimatedGifImageView != null && mAnimatedGifImageView == view) {
				bubbleMode = AtomMediaOptionMenuLayout.HOVERING_IMAGEVIEW;
			}
		}

		if (bubbleMode != AtomMediaOptionMenuLayout.HOVERING_UNKNOWN && needShow) {
			((RssSlideViewActivity) mContext).showHoverBubbleView(this, view,
					bubbleMode);
		}
	}

	private void hideBubble() {
		((RssSlideViewActivity) mContext).hideHoverBubbleView();
	}

	/**
	 * Forwards to the option menu; nothing happens when hover is not supported and the menu was
	 * never inflated.
	 */
	public void setBubbleHoveringState(boolean hoveringBubble) {
		if (mOptionMenuLayout != null) {
			mOptionMenuLayout.setBubbleHovering(hoveringBubble);
		}
	}

	/**
	 * Timer task that only posts a message carrying this item, so the image change runs on the
	 * handler's thread and the receiver knows which page to update.
	 */
	class mediaChangeTimer extends TimerTask {
		@Override
		public void run() {
			mHandler.obtainMessage(RssSlideViewActivity.MSG_MEDIA_CHANGE_TIMER,
					RssSlideViewItem.this).sendToTarget();
		}
	}

	/**
	 * Hover enter marks the article as hovered and shows a bubble; hover exit reverses both. It
	 * assumes mOptionMenuLayout exists, which holds because hover is wired only when hover is
	 * supported.
	 */
	private void initOnHoverListener() {
		mOnHoverListener = new View.OnHoverListener() {

			@Override
			public boolean onHover(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_HOVER_ENTER:
					mOptionMenuLayout.setAtomHovering(true);
					showBubble(v);
					break;
				case MotionEvent.ACTION_HOVER_EXIT:
					mOptionMenuLayout.setAtomHovering(false);
					hideBubble();
					break;
				}
				// Returning false leaves the hover event unconsumed, so the view's own hover
				// handling still runs.
				return false;
			}
		};
	}

	/**
	 * Redraws the bookmark icon from the article's current star flag; does nothing without a menu
	 * or on an ad page.
	 */
	public void updateStar() {
		if (mOptionMenuLayout != null && mAtom != null) {
			mOptionMenuLayout.updateStarImage(mAtom.isStar());
		}
	}

	public void updateSave() {
		if (mOptionMenuLayout != null && mAtom != null) {
			mOptionMenuLayout.updateSaveImage(mAtom.isSaved());
		}
	}


}
