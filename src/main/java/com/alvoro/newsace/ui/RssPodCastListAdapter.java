/*
 * Binds a cursor of podcast entries (columns Id, Title, TimeStampUsec, PlainContent and AltLink)
 * to list rows, looking up each entry's download state in DbMgr by its AltLink. Three pieces of
 * adapter state shape every bind: the selected item, which is highlighted; the one atom id whose
 * detail text is expanded; and network availability, which greys out rows that are not downloaded.
 * In the pro build each row also gets a download icon that can queue the media and resume
 * MediaMgr. Each row's tag is a PodCastItemInfo snapshot, and the hosting context must be an
 * RssPodCastActivity, which handles the icon clicks and hover events.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.MediaMgr;

public class RssPodCastListAdapter extends CursorAdapter {

    /**
     * Key for View.setTag(int, Object), which needs an application resource id, so a layout id is
     * reused as a unique key.
     */
    public static final int KEY_ATOM_ID = R.layout.podcast_p_layout;
    
    public static final int KEY_POSITION = R.layout.pod_cast_list_item_view;
    
    private final LayoutInflater mFactory;

    /**
     * The view fields below are reassigned at the start of every bindView, so they only ever point
     * at the row bound most recently.
     */
    private TextView mFeedDateView;

    private TextView mFeedTitleView;

    private ImageButton mFeedDetailIcon;

    private TextView mFeedDetailView;

    private ImageButton mFeedDownloadIcon;

    /**
     * Column indices are resolved once, in the constructor, so every cursor given to this adapter
     * must keep the same column layout.
     */
    private int mAtomIdIndex;

    private int mTitleIndex;

    private int mDateIndex;

    private int mMessageIndex;

    private int mAlternativeLinkIndex;

    private Context mContext;

    /**
     * The row whose atom id equals this item's id is drawn highlighted, and it may be null when
     * nothing is selected.
     */
    private PodCastItemInfo mSelectedPodCastItemInfo;

    private boolean mIsNetworkAvailable;

    /**
     * Atom id of the single row whose detail text is expanded; null or empty means no row is
     * expanded.
     */
    private String mAtomIdForDetailContent;

    /**
     * The cursor must not be null because its column indices are read here. When no selection is
     * passed, the first row becomes the selection, with cursor index 0 and null content; an empty
     * cursor leaves the selection null.
     */
    public RssPodCastListAdapter(Context context, Cursor c, boolean requery, PodCastItemInfo podCastItemInfo,
            boolean isNetworkAvailable) {
        super(context, c, requery);
        mContext = context;
        mFactory = LayoutInflater.from(context);
        mAtomIdIndex = c.getColumnIndex("Id");
        mTitleIndex = c.getColumnIndex("Title");
        mDateIndex = c.getColumnIndex("TimeStampUsec");
        mMessageIndex = c.getColumnIndex("PlainContent");
        mAlternativeLinkIndex = c.getColumnIndex("AltLink");

        if (podCastItemInfo == null) {
            if (c.moveToFirst()) {
                mSelectedPodCastItemInfo = new PodCastItemInfo(c.getString(mAtomIdIndex), c
                        .getString(mAlternativeLinkIndex), c.getString(mTitleIndex), c.getLong(mDateIndex), 0,
                        getDownloadState(c.getString(mAlternativeLinkIndex)),
                        null);
            }
        } else {
            mSelectedPodCastItemInfo = podCastItemInfo;
        }

        mIsNetworkAvailable = isNetworkAvailable;
    }

    public void updateNetworkAvaility(boolean isNetworkAvailable) {
        mIsNetworkAvailable = isNetworkAvailable;
    }

    /**
     * Toggles which row is expanded and returns true if atomid is now expanded. For example, with
     * "a" expanded, passing "a" clears it and returns false, while passing "b" switches to "b" and
     * returns true. The comparison ignores case.
     */
    public boolean updateAtomIdForDetailContent(String atomid) {
        boolean isExpanded = true;

        if (!TextUtils.isEmpty(mAtomIdForDetailContent)) {
            if (mAtomIdForDetailContent.equalsIgnoreCase(atomid)) {
                isExpanded = false;
                mAtomIdForDetailContent = "";
            } else {
                mAtomIdForDetailContent = atomid;
            }
        } else {
            mAtomIdForDetailContent = atomid;
        }

        return isExpanded;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views are recycled, so every visual property set below must be set on every branch, or a
        // row keeps the previous item's look.
        mFeedDateView = (TextView) view.findViewById(R.id.pod_cast_list_item_date);
        mFeedTitleView = (TextView) view.findViewById(R.id.pod_cast_list_item_title);
        mFeedDetailView = (TextView) view.findViewById(R.id.pod_cast_list_item_detail);
        mFeedDetailIcon = (ImageButton) view.findViewById(R.id.pod_cast_list_item_detail_icon);
        mFeedDownloadIcon = (ImageButton) view.findViewById(R.id.pod_cast_list_item_download_icon);
        final String atomId = cursor.getString(mAtomIdIndex);
        final String title = cursor.getString(mTitleIndex);
        final long date = cursor.getLong(mDateIndex);
        final String alternativeLink = cursor.getString(mAlternativeLinkIndex);
        final int downloadState = getDownloadState(alternativeLink);
        final String message = cursor.getString(mMessageIndex);
        final boolean isEmptyMessage = TextUtils.isEmpty(message);

        // Snapshot stored as the row's tag, holding the cursor position at bind time.
        PodCastItemInfo podCastItemInfo = new PodCastItemInfo(atomId, alternativeLink, title, date, cursor
                .getPosition(), downloadState,
                message);

        boolean canPlayPodCast = true;

        // Without network only already downloaded items (state 1) can be played
        if (!mIsNetworkAvailable && downloadState != Media.MEDIA_STATE_DOWNLOAD) {
            canPlayPodCast = false;
        }

        updateTitle(mFeedTitleView, title, canPlayPodCast);
        updateDate(mFeedDateView, date, canPlayPodCast);
        // The activity's click listener, attached in newView, reads these tags to learn which
        // row's detail icon was tapped.
        mFeedDetailIcon.setTag(KEY_ATOM_ID, atomId);
        mFeedDetailIcon.setTag(KEY_POSITION, Integer.valueOf(cursor.getPosition()));

        // An expanded row shows the up arrow and its text even when the message is empty; a
        // collapsed row with text shows the down arrow; a row without text hides both views.
        if (!TextUtils.isEmpty(mAtomIdForDetailContent) && mAtomIdForDetailContent.equalsIgnoreCase(atomId)) {
            mFeedDetailIcon.setVisibility(View.VISIBLE);
            mFeedDetailIcon.setBackgroundResource(R.drawable.arrow_up_selector);

            mFeedDetailView.setVisibility(View.VISIBLE);
            mFeedDetailView.setText(message);
            mFeedDetailView.setEnabled(canPlayPodCast);
        } else if (!isEmptyMessage) {
            mFeedDetailIcon.setVisibility(View.VISIBLE);
            mFeedDetailIcon.setBackgroundResource(R.drawable.arrow_dn_selector);

            mFeedDetailView.setVisibility(View.GONE);
        } else {
            mFeedDetailIcon.setVisibility(View.GONE);
            mFeedDetailView.setVisibility(View.GONE);
        }

        // The download icon exists only in the pro build; newView also hides its container
        // otherwise.
        if (NewsAce.isPro()) {
            mFeedDownloadIcon.setVisibility(View.VISIBLE);
            int downloadStatus = podCastItemInfo.getDownloadState();
            int iconId = R.drawable.podcast_download_notyet;

            // 0: not downloaded, 1: done, 2: cancelled, 3: waiting/ongoing
            switch (downloadStatus) {
            case 0:
                iconId = R.drawable.podcast_download_notyet;
                break;

            case 1:
                iconId = R.drawable.podcast_download_done;
                break;

            case 2:
                iconId = R.drawable.podcast_download_notyet;
                break;

            case 3:
                iconId = R.drawable.podcast_download_ongoing;
                break;
            }

            mFeedDownloadIcon.setImageResource(iconId);

            // Only the ongoing state spins; the animation is cleared otherwise, so a recycled view
            // does not keep spinning.
            if (downloadStatus == 3) {
                Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.downloading);
                mFeedDownloadIcon.setAnimation(ani);
            } else {
                mFeedDownloadIcon.setAnimation(null);
            }

            // Only not-downloaded or cancelled items can be tapped. The tap writes the media
            // record and rebinds all rows. When offline, the record is still written, but a toast
            // is shown instead of resuming MediaMgr.
            if (downloadStatus == 0 || downloadStatus == 2) {
                mFeedDownloadIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DbMgr.getInstance().updateMedia(atomId, 0, alternativeLink, null, 5, 0, 0, 0,
                                3);
                        notifyDataSetChanged();

                        if (mIsNetworkAvailable) {
                            MediaMgr.getInstance().resume();
                        } else {

                            Toast.makeText(mContext, R.string.no_network_download_later,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Clearing the listener also replaces the activity listener attached in newView,
                // so a done or ongoing icon ignores taps.
                mFeedDownloadIcon.setOnClickListener(null);
            }
        } else {
            mFeedDownloadIcon.setVisibility(View.GONE);
        }

        // Selection is matched by exact, case-sensitive atom id. The else branch restores the
        // selector colours and a transparent background, which a recycled highlighted view would
        // otherwise keep.
        if (mSelectedPodCastItemInfo != null && !TextUtils.isEmpty(mSelectedPodCastItemInfo.getAtomId())
                && mSelectedPodCastItemInfo.getAtomId().equals(atomId)) {
            view.setBackgroundResource(R.drawable.black_half_trans);
            int selectedTextColor = mContext.getResources().getColor(R.color.podcast_item_selected);
            mFeedDateView.setTextColor(selectedTextColor);
            mFeedTitleView.setTextColor(selectedTextColor);
        } else {
            final ColorStateList stl = Util.getColorStateListFromDrawable(mContext,
                    R.drawable.podcast_item_text_selector);
            if (stl != null) {
                mFeedDateView.setTextColor(stl);
                mFeedTitleView.setTextColor(stl);
            }
            view.setBackgroundResource(R.drawable.drawable_transparent);
        }

        // This replaces the text set by updateDate with a month/day string. The value is divided
        // by 1000 because the column holds microseconds and DateFormat expects milliseconds; for
        // example, 1,700,000,000,000,000 becomes 1,700,000,000,000 ms.
        final String dateStr = DateFormat.format("MM/dd", cursor.getLong(mDateIndex) / 1000).toString();
        mFeedDateView.setText(dateStr);

        mFeedDetailView.setTextSize(RSSSizeUtil.getInstance().getSubscriptionHeaderTextSize());

        view.setTag(null);
        view.setTag(podCastItemInfo);
    }

    private void updateTitle(TextView view, String title, boolean canPlayPodCast) {
        view.setTextSize(RSSSizeUtil.getInstance().getAtomTitleTextSize());
        view.setText(title);
        view.setEnabled(canPlayPodCast);
    }

    /**
     * Formats the value with the device's date format and treats it as milliseconds; bindView
     * later overwrites this text.
     */
    private void updateDate(TextView view, long millis, boolean canPlayPodCast) {
        view.setTextSize(RSSSizeUtil.getInstance().getAtomTitleTextSize());
        view.setText(DateFormat.getDateFormat(mContext).format(Long.valueOf(millis)).toString());
        view.setEnabled(canPlayPodCast);
    }

    /**
     * Only stores the new selection; the highlight changes when rows are next bound.
     */
    public void setSelectedAtomId(PodCastItemInfo atomInfo) {
        mSelectedPodCastItemInfo = null;
        mSelectedPodCastItemInfo = atomInfo;
    }
    
    public PodCastItemInfo getSelectedAtomInfo() {
        return mSelectedPodCastItemInfo;
    }

    /**
     * The click listener is the context itself, so the adapter must be created with an
     * RssPodCastActivity or this cast throws. Both icons are made non-focusable so that the list
     * row itself can still receive item clicks.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = mFactory.inflate(R.layout.pod_cast_list_item_view, parent, false);
        View childView = v.findViewById(R.id.pod_cast_list_item_detail_icon);
        childView.setFocusable(false);
        childView.setFocusableInTouchMode(false);
        childView.setOnClickListener((RssPodCastActivity) mContext);

        childView = v.findViewById(R.id.pod_cast_list_item_download_icon);
        childView.setFocusable(false);
        childView.setFocusableInTouchMode(false);
        childView.setOnClickListener((RssPodCastActivity) mContext);

        if (!NewsAce.isPro()) {
            childView = v.findViewById(R.id.pod_cast_list_item_download_icon_container);
            childView.setVisibility(View.GONE);
        }

        if (Util.isHoverFunctionSupported()) {
            v.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {

                    // Hover events are forwarded to the activity but never consumed, since the
                    // method always returns false.
                    boolean status = false;
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                        ((RssPodCastActivity) mContext).onHoverEntered(v);
                        status = false;
                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        ((RssPodCastActivity) mContext).onHoverExited(v);
                        status = false;
                    }
                    return status;
                }
            });
        }

        return v;
    }

    /**
     * One database lookup per call, keyed by the alternative link; an item with no media record
     * counts as not yet downloaded.
     */
    private int getDownloadState(String alternativeLink) {
        Media m = DbMgr.getInstance().getMedia(alternativeLink);
        return m == null ? Media.MEDIA_STATE_NOTYET : m.getState();
    }

    /**
     * Row snapshot handed to the activity through view tags. It is an inner, non-static class, so
     * it can only be created through an adapter instance.
     */
    public class PodCastItemInfo {
        private String mAtomId;

        private String mAlternativeLink;

        private String mAtomTitle;

        private long mAtomDate;

        private int mCursorIndex;

        private int mDownloadState;

        private String mAtomContent;

        public PodCastItemInfo(String atomId, String alternativeLink, String atomTitle, long atomDate,
                int cursorIndex, int downloadState,
                String atomContent) {
            mAtomId = atomId;
            mAlternativeLink = alternativeLink;
            mAtomTitle = atomTitle;
            mAtomDate = atomDate;
            mCursorIndex = cursorIndex;
            mDownloadState = downloadState;
            mAtomContent = atomContent;
        }

        public String getAtomId() {
            return mAtomId;
        }

        public String getAlternativeLink() {
            return mAlternativeLink;
        }

        public String getAtomTitle() {
            return mAtomTitle;
        }

        public int getCursorIndex() {
            return mCursorIndex;
        }

        public long getAtomDate() {
            return mAtomDate;
        }

        public int getDownloadState() {
            return mDownloadState;
        }

        public String getAtomContent() {
            return mAtomContent;
        }
    }
}
