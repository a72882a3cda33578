/*
 * Keeps a sliding window of feed articles around the one being read and builds their page views
 * off the UI thread. The constructor stores the opening article in a five-slot ring and queues it.
 * In parallel, a DB cursor is positioned on that article, and from then on the ring's current slot
 * and the cursor row move together. prepareList reads rows ahead of and behind the cursor, stores
 * them in the ring and queues a QItem for each stored slot. A worker thread builds an RSSAtomView
 * per item and, once the switcher stops scrolling, posts it to the handler for the head or the
 * tail.
 */
package com.alvoro.newsace.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alvoro.newsace.R;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.trans.DbMgr;
import com.alvoro.newsace.trans.RssApi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads atoms around the current one from the DB, queues them and builds
 * their views on a worker thread for the RSSViewSwitcher.
 */
public class RSSAtomWebViewManager {
  public static final int MENU = 100 * 1000;

  /**
   * Work item for the view thread: the ring slot to build, and whether its page goes after the
   * current one (true) or before it (false).
   */
  private class QItem {
    public int mIdx;
    public boolean mIsNext;

    public QItem(int idx, boolean isNext) {
      mIdx = idx;
      mIsNext = isNext;
    }
  }

  /**
   * Ring entry pairing an article with its 1-based page number in the feed; a page below 1 is
   * stored as -1 and filled in later by buildView.
   */
  private class AtomWithIndex {
    private Atom mAtom;
    private int mPosition = -1;   // -1 means not initialized!

    private AtomWithIndex(Atom atom, int position) {
      mAtom = atom;
      mPosition = position;
    }
  }

  /**
   * Fixed ring holding the current article at mIdx, next articles up to mHead inclusive, and
   * previous articles after mTail; the mTail slot itself is kept free for the next previous
   * article. With a ring of 5 after setup, slot 0 is current, slots 1 and 2 are next, slot 4 is
   * previous and mTail is 3. Any entry cleared from a slot is also removed from the view switcher.
   */
  private class CircularArray {
    private final int IDX_HEAD = 0;
    private final int IDX_TAIL = 1;
    private final int IDX_CUR  = 2;

    private int mMax;
    private AtomWithIndex[] mList;
    private int mIdx;
    private int mHead;
    private int mTail;

    public CircularArray(int max) {
      mMax = max;
      mList = new AtomWithIndex[max];
      mIdx = 0;
      mHead = -1;   // none
      mTail = max -1;  // first one works as a head when putting first one!
    }

    public void clear() {
    }

    public Atom get() {
      return mList[mIdx].mAtom;
    }

    public Atom getHead() {
      return mList[mHead].mAtom;
    }

    /**
     * Returns the slot just after the free tail slot, the oldest previous article; right after
     * construction this is slot 0, the current article, which lets prepareList's tail loop start.
     */
    public Atom getTail() {
      return mList[incVal(IDX_TAIL)].mAtom;
    }

    public Atom get(int idx) {
      return mList[idx].mAtom;
    }

    public AtomWithIndex getAtomWithIndex(int idx) {
      return mList[idx];
    }

    /**
     * Advances mHead, stores the article there and returns that slot for the QItem. If the head
     * runs into the tail, the tail is pushed forward and its entry dropped first. The page is one
     * more than the slot behind, e.g. a neighbour on page 7 gives 8; with no known neighbour it
     * stays -1.
     */
    public int putToHead(Atom atom) {
      inc(IDX_HEAD);

      if (mHead == mTail) {
        inc(IDX_TAIL);
        if (mList[mTail] != null) {
          mViewSwitcher.removeAtom(mList[mTail].mAtom.getId());
          mList[mTail] = null;
        }
      }

      if (mList[mHead] != null) {
        mViewSwitcher.removeAtom(mList[mHead].mAtom.getId());
        mList[mHead] = null;
      }

      int pos = -1;
      if (mHead > 0) {
        pos = mList[mHead - 1].mPosition + 1;
      } else {
        if (mList[mMax - 1] != null) {
          pos = mList[mMax - 1].mPosition + 1;
        }
      }

      if (pos <= 0) pos = -1; // unknown

      mList[mHead] = new AtomWithIndex(atom, pos);
      return mHead;   // return the same index as QItem
    }

    /**
     * Stores the article in the free tail slot, then steps mTail back and clears that slot so it
     * stays free; returns the slot it filled. The page is one less than the slot in front, e.g. 7
     * gives 6, while a neighbour on page 1 gives 0, which becomes -1.
     */
    public int putToTail(Atom atom) {
      int ret = mTail;
      if (mList[mTail] != null) {
        mViewSwitcher.removeAtom(mList[mTail].mAtom.getId());
        mList[mTail] = null;
      }
      int pos = -1;
      AtomWithIndex atomWithIndex = null;
      if (mTail < (mMax - 1)) {
        atomWithIndex = mList[mTail + 1];
      } else {
        atomWithIndex = mList[0];
      }

      if (atomWithIndex != null) {
        pos = atomWithIndex.mPosition - 1;
      }

      if (pos <= 0) pos = -1;

      mList[mTail] = new AtomWithIndex(atom, pos);

      dec(IDX_TAIL);

      if (mList[mTail] != null) {
        mViewSwitcher.removeAtom(mList[mTail].mAtom.getId());
        mList[mTail] = null;
      }

      Log.d("=====================> putToTail : "
          , String.format("mTail(%d), mIdx(%d), mHead(%d)", mTail, mIdx, mHead));

      return ret;
    }

    /**
     * A next article is loaded whenever the current slot is not the head.
     */
    private boolean hasNext() {
      return mIdx != mHead;
    }

    /**
     * A previous article is loaded when the slot behind the current one is not the free tail slot.
     */
    private boolean hasPrev() {
      return decVal(IDX_CUR) != mTail;
    }

    /**
     * Counts forward steps from the current slot to the head, e.g. mIdx 4 and mHead 1 in a ring of
     * 5 give 2; getNextAtom moves the cursor one row past this.
     */
    public int getHeadOffset() {
      int offset = 0;
      while ((mIdx + offset) % mMax != mHead) offset ++;
      return offset;
    }

    /**
     * Counts backward steps to the free tail slot and returns them negated, e.g. mIdx 0 and mTail
     * 4 give -1; the row at that offset is what getPrevAtom fetches into the tail slot.
     */
    public int getTailOffset() {
      int offset = 0;
      while ((mIdx + mMax - offset) % mMax != mTail) offset ++;
      return -offset;
    }

    /**
     * Moving the current slot also moves mCursor one row, keeping the cursor on the current
     * article; moving the tail forward drops the entry in the slot it leaves.
     */
    private void inc(int type) {
      switch (type) {
        case IDX_HEAD:
          mHead = (mHead + 1) % mMax;
          break;
        case IDX_TAIL:
          if (mList[mTail] != null) {
            mViewSwitcher.removeAtom(mList[mTail].mAtom.getId());
            mList[mTail] = null;
          }
          mTail = (mTail + 1) % mMax;
          break;
        case IDX_CUR:
          mIdx = (mIdx + 1) % mMax;
          mCursor.moveToNext();
          break;
      }
    }
    /**
     * Same arithmetic as inc, but only returns the index and changes no state.
     */
    private int incVal(int type) {
      int ret = 0;
      switch (type) {
        case IDX_HEAD:
          ret = (mHead + 1) % mMax;
          break;
        case IDX_TAIL:
          ret = (mTail + 1) % mMax;
          break;
        case IDX_CUR:
          ret = (mIdx + 1) % mMax;
          break;
      }
      return ret;
    }

    private void dec(int type) {
      switch (type) {
        case IDX_HEAD:
          // Adding mMax - 1 instead of subtracting 1 keeps the modulo non-negative, e.g. slot 0 in
          // a ring of 5 goes to 4.
          mHead = (mHead + mMax - 1) % mMax;
          break;
        case IDX_TAIL:
          mTail = (mTail + mMax - 1) % mMax;
          break;
        case IDX_CUR:
          mIdx = (mIdx + mMax - 1) % mMax;
          mCursor.moveToPrevious();
          break;
      }
    }

    private int decVal(int type) {
      int ret = 0;
      switch (type) {
        case IDX_HEAD:
          ret = (mHead + mMax - 1) % mMax;
          break;
        case IDX_TAIL:
          ret = (mTail + mMax - 1) % mMax;
          break;
        case IDX_CUR:
          ret = (mIdx + mMax - 1) % mMax;
          break;
      }
      return ret;
    }

    /**
     * True until the head sits MAX_HEAD slots past the current one; mHead is -1 only before the
     * first putToHead.
     */
    public boolean needMoreHead() {
      boolean ret = false;
      if (mHead == -1) {
        ret = true;
      } else if ((mIdx + MAX_HEAD) % mMax != mHead) {
        ret = true;
      }
      return ret;
    }

    /**
     * True until the free tail slot sits MAX_TAIL slots behind the current one, which leaves
     * MAX_TAIL - 1 previous articles loaded.
     */
    public boolean needMoreTail() {
      boolean ret = false;
      if (mTail == -1) {
        ret = true;
      } else if ((mIdx + mMax - MAX_TAIL) % mMax != mTail) {
        ret = true;
      }
      return ret;
    }

    /**
     * Steps forward only if a next article is loaded. When the tail is at its full distance, it is
     * advanced first so it keeps that distance from the moving current slot, and the entry in the
     * slot it leaves is dropped.
     */
    public boolean moveToNext() {
      boolean ret = false;

      if (hasNext()) {
        if ((mIdx + mMax - MAX_TAIL) % mMax == mTail) {
          inc(IDX_TAIL);
        }
        inc(IDX_CUR);
        ret = true;
      }

      return ret;
    }

    /**
     * Steps back only if a previous article is loaded. When the head is at its full distance it is
     * pulled back one slot; that slot's entry stays until a later putToHead clears and reuses it.
     */
    public boolean moveToPrev() {
      boolean ret = false;

      if (hasPrev()) {
        if ((mIdx + MAX_HEAD) % mMax == mHead) {
          dec(IDX_HEAD);
        }
        dec(IDX_CUR);
        ret = true;
      }
      return ret;
    }

  }

  /**
   * Window of two slots ahead, two behind counting the free tail slot, and the current one: a ring
   * of five.
   */
  private int MAX_HEAD = 2;
  private int MAX_TAIL = 2;
  private int MAX_QUEUE = MAX_HEAD + MAX_TAIL + 1;

  public static final int TAG_KEY_FOR_WEB = 0;

  /**
   * Message codes posted to mHandler: page ready for head or tail, end of list reached, and cursor
   * positioned.
   */
  public static final int MSG_ADDVIEW_TO_HEAD   = 50000;
  public static final int MSG_ADDVIEW_TO_TAIL   = 50001;
  public static final int MSG_NEXT_ATOM_REQUIRED = 50002;
  public static final int MSG_CURSOR_INITIALIZED = 50004;
  public static final int MSG_ADDVIEW_FINISHED  = 50005;

  private Context mContext = null;
  private UserInfo mUserInfo = null;
  private RSSViewSwitcher mViewSwitcher = null;
  private Handler mHandler = null;

  private Subscription mSubscription = null;

  // local variables
  private CircularArray mAtomList;
  /**
   * Ring slots waiting for the view thread, added by the constructor and prepareList.
   */
  private BlockingQueue<QItem> mQueue;

  // thread related things
  private Thread mThread = null;
  /**
   * Checked by the view thread, the cursor retry thread and buildView's wait loop so each can end
   * early.
   */
  private boolean mShouldStop = false;

  // Cursor for base Atom data
  private DbMgr mDbMgr = DbMgr.getInstance();
  /**
   * Feed article list positioned on the current article; null until setBaseAtom succeeds, and
   * again after stop.
   */
  private Cursor mCursor = null;

  private RSSSizeUtil mSizeUtil = RSSSizeUtil.getInstance();

  private String mFeedId = null;

  /**
   * Closes the list cursor under its own lock, the same lock stop takes.
   */
  private void closeCursor() {
    if (mCursor != null) {
      synchronized (mCursor) {
        mCursor.close();
        mCursor = null;
      }
    }
  }

  private boolean useSaved = false;

  /**
   * The opening article is loaded by id and takes slot 0 as both current and head, and is queued
   * before the cursor exists; buildView later waits for the cursor before filling in page numbers.
   */
  public RSSAtomWebViewManager(Context context, UserInfo userInfo, Subscription subscription, final String atomId,
                               Handler handler, RSSViewSwitcher viewSwitcher,
                               boolean bSavedItem) {
    mContext = context;
    mUserInfo = userInfo;
    mHandler = handler;
    mViewSwitcher = viewSwitcher;

    if (subscription != null) {
      mFeedId = subscription.getFeedId();
    }
    mSubscription = subscription;
    useSaved = false;

    mAtomList = new CircularArray(MAX_QUEUE);
    Atom atom = mDbMgr.getAtom(atomId);
    int idx = mAtomList.putToHead(atom);

    mQueue = new LinkedBlockingQueue<QItem>();
    mQueue.add(new QItem(idx, true));

    // Set read
    setCurrentAtomAsRead();

    start();

    // The cursor query runs off the calling thread and repeats until it returns true or the
    // manager stops. prepareList does nothing until mCursor is set.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (false == setBaseAtom(atomId) && !mShouldStop)
          {}
      }
    }).start();

  }

  public boolean isThreadAlive() {
    return mThread.isAlive();
  }

  /**
   * Reruns the feed query and walks it to the row with atomId, leaving the cursor there, or after
   * the last row if the id is absent. Returns false when the query yields no rows, which makes the
   * constructor's thread try again; an exception restarts the whole call recursively. On success
   * the handler receives MSG_CURSOR_INITIALIZED.
   */
  private boolean setBaseAtom(String atomId) {
    boolean ret = false;
    try {
      closeCursor();
      mCursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(), mFeedId);
      if (mCursor == null || mCursor.getCount() <= 0) {
        Log.w("RSSAtomWebViewManager", "(mCursor == null) || (mCursor.getCount() <= 0) !!!");
      } else {
        mCursor.moveToFirst();
        while(true) {
          if (mCursor.getString(mCursor.getColumnIndex("Id")).equals(atomId)) {
            break;
          }
          mCursor.moveToNext();
          if(mCursor.isAfterLast()) {
            break;
          }
        }
        if (mCursor != null) {
          mHandler.obtainMessage(MSG_CURSOR_INITIALIZED, null).sendToTarget();
          ret = true;
        }
      }
    } catch (Exception e) {
      ret = setBaseAtom(atomId);
    }

    return ret;
  }

  private Atom getNextAtom() {
    Atom ret = null;

    // Head offset plus one is the first row not yet in the ring, e.g. current row 10 with the head
    // 2 ahead reads row 13; the cursor is then put back so inc and dec keep it in step.
    int offset = mAtomList.getHeadOffset() + 1;
    int curIndex = mCursor.getPosition();
    try {
      if (mCursor.move(offset)) {
        String id = mCursor.getString(mCursor.getColumnIndex("Id"));
        ret = mDbMgr.getAtom(id);
      }
      mCursor.moveToPosition(curIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }

  private Atom getPrevAtom() {
    Atom ret = null;

    // Zero means the tail slot is the current one, so there is nothing to fetch.
    int offset = mAtomList.getTailOffset();
    if (offset == 0) {
      return ret;
    }
    int curIndex = mCursor.getPosition();

    // A move before the first row returns false and leaves ret null, which ends prepareList's tail
    // loop.
    if (mCursor.move(offset)) {
      String id = mCursor.getString(mCursor.getColumnIndex("Id"));
      ret = mDbMgr.getAtom(id);
    }
    mCursor.moveToPosition(curIndex);

    return ret;
  }

  /**
   * Moves the window back one article, marks it read and tops up both sides; nothing happens at
   * the first loaded article.
   */
  public void moveToPrevAtom() {
    if (mAtomList.moveToPrev()) {
      setCurrentAtomAsRead();
      prepareList(true);
    }
  }

  public void moveToNextAtom() {
    if (mAtomList.moveToNext()) {
      setCurrentAtomAsRead();
      prepareList(true);
    }
  }

  //══════════════════════════════════════════════════════════════
  // Initialize for AtomList
  //══════════════════════════════════════════════════════════════
  public void prepareList(boolean bPrepareTwo) {
    // Fills the ring ahead of the current article, then behind it, queueing a QItem for each
    // stored slot. With bPrepareTwo false, each side stops after two additions; with true, it
    // stops only when the window is full or no row remains. Returns at once while setBaseAtom has
    // not yet set the cursor.
    if (mCursor == null)
      return;

    int added = 0;

    while (mAtomList.needMoreHead() && (mAtomList.getHead() != null)) {
      Atom atom = getNextAtom();
      if (atom == null) {
        if (useSaved == false) {
          // Running out of rows ahead asks the handler for more articles unless useSaved is set.
          mHandler.obtainMessage(MSG_NEXT_ATOM_REQUIRED, null).sendToTarget();
        }
        break;
      }

      int idx = mAtomList.putToHead(atom);
      if (idx != -1) {
          mQueue.add(new QItem(idx, true));
      }
      added++;
      if (bPrepareTwo == false && added > 1) break;
    }

    added = 0;
    while (mAtomList.needMoreTail() && (mAtomList.getTail() != null)) {
      Atom atom = getPrevAtom();
      if (atom == null) break;

      int idx = mAtomList.putToTail(atom);
      if (idx != -1) {
        mQueue.add(new QItem(idx, false));
      }
      added++;
      if (bPrepareTwo == false && added > 1) break;
    }

  }

  /**
   * Marks the current article read on a new thread for each call. The atom and the activity are
   * updated only when setAtomReadStatus returns true.
   */
  private void setCurrentAtomAsRead() {
    new Thread (new Runnable() {
      @Override
      public void run() {
        Atom atom = getCurAtom();
        if (atom != null && !atom.isRead()) {
          boolean ret = RssApi.getInstance().setAtomReadStatus(mUserInfo, atom, true);
          if (ret) {
            atom.setRead(true);
            // Notify the activity
            if(mContext instanceof RSSAtomWebActivity) {
              ((RSSAtomWebActivity) mContext).atomReadStatusChangeProc(atom.getId(), atom.getFeedId(), mUserInfo.getEmail(), true);
            }
          }
        }
      }
    }).start();
  }

  public Atom getCurAtom() {
    return mAtomList.get();
  }

  //══════════════════════════════════════════════════════════════
  private void start() {
    mShouldStop = false;
    // Builds each queued page on this thread; the 200 ms poll timeout lets it see mShouldStop even
    // when the queue stays empty.
    mThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Gives this thread a Looper so code creating a Handler here finds one; Looper.loop is
        // never called.
        Looper.prepare();

        while (false == mShouldStop) {
          try {
            QItem item = mQueue.poll(200, TimeUnit.MILLISECONDS);
            if (item != null) {
              populateView (item);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        System.gc();
      }
    });

    mThread.start();
  }

  //══════════════════════════════════════════════════════════════
  public void stop() {
    // The view and cursor threads see this flag and end their loops; the cursor is then closed and
    // pending items dropped.
    mShouldStop = true;
    if (mCursor != null) {
      synchronized (mCursor) {
        mCursor.close();
        mCursor = null;
      }
    }
    mQueue.clear();
    mAtomList.clear();
  }

  private void populateView (QItem item) {
    // A slot cleared since the item was queued yields null, and then no page is built.
    AtomWithIndex atomWithIndex = mAtomList.getAtomWithIndex(item.mIdx);
    if (atomWithIndex != null) {
      RSSAtomView atomView = buildView (atomWithIndex);
      if (item.mIsNext) {  // is next
        // Pages are posted only after the switcher stops scrolling, checked every 50 ms.
        while (!mViewSwitcher.isScrollFinished()) {
          SystemClock.sleep(50);
        }
        if (mShouldStop) return;  // stopped meanwhile: the page is not added
        mHandler.obtainMessage(MSG_ADDVIEW_TO_HEAD, atomView).sendToTarget();

      } else {
        while (!mViewSwitcher.isScrollFinished()) {
          SystemClock.sleep(50);
        }
        if (mShouldStop) return;
        mHandler.obtainMessage(MSG_ADDVIEW_TO_TAIL, atomView).sendToTarget();

      }
    }
  }

  private RSSAtomView buildView(AtomWithIndex atomWithIndex) {
    Atom atom = atomWithIndex.mAtom;
    // Built on the view thread; mContext must be an RSSAtomWebActivity, since it is cast further
    // down.
    RSSAtomView atomView = (RSSAtomView) RSSAtomView.inflate(mContext, R.layout.atom_web_base_layout, null);
    atomView.setAtom(atom);

    atomView.initHeader();

    TextView authorView = (TextView)atomView.getHeaderView().findViewById(R.id.author);
    TextView titleView  = (TextView)atomView.getHeaderView().findViewById(R.id.title);
    TextView dateView   = (TextView)atomView.getHeaderView().findViewById(R.id.date);

    // Set the properties of TextViews into RSSAtomView
    // Author
    if (!TextUtils.isEmpty(atom.getAuthor())) {
      authorView.setTextSize(mSizeUtil.getAtomAuthorTextSize());
      authorView.setText(String.format("(%s)", atom.getAuthor()));
    }
    // Title
    titleView.setTextSize(mSizeUtil.getAtomTitleTextSize());
    titleView.setText(atom.getTitle());
    // Date
    dateView.setTextSize(mSizeUtil.getAtomDateTextSize());
    // The stamp is divided by 1000, turning the microseconds its getter names into milliseconds
    // before formatting.
    dateView.setText(Util.getDateTimeString(atom.getTimeStampUsec() / 1000));

    // Set subscription page for star and unread icon
    atomView.setFeedId(atom.getFeedId());
    // Set the star status
    atomView.setStar(atom.isStar());
    // Set the saved status
    atomView.setSaved(atom.isSaved());
    // Set unread icon
    if(((RSSAtomWebActivity)mContext).isRecom()) {
        atomView.setRecommColor();
    } else {
        atomView.updateTitleTextColor(atom.isRead());
    }
    // Set current and total page numbers
    if (mCursor == null) {
      // the first view can be built before the constructor's query thread has set the cursor
      while (mCursor == null && !mShouldStop) {
        SystemClock.sleep(10);
      }
    }
    if (mShouldStop) return null;  // stopped while waiting: mCursor may be null

    // Position not known yet: look it up in the cursor
    if (atomWithIndex.mPosition < 0) {
      // Position of the current article in subscription
      int currentPage = getCursorPos(atom.getId()) + 1;
      // getCursorPos is 0-based, so row 4 becomes page 5; storing it gives neighbours added by
      // putToHead and putToTail a page to count from.
      atomView.setCurrentPage(currentPage);
      atomWithIndex.mPosition = currentPage;
    } else {
      atomView.setCurrentPage(atomWithIndex.mPosition);
    }
    // The total page count is the number of rows in the feed cursor.
    atomView.setTotalPage(mCursor.getCount());

    if (TextUtils.isEmpty(atom.getHost()) && TextUtils.isEmpty(atom.getAuthor())) {
      atomView.getHeaderView().findViewById(R.id.author_date_layout).setVisibility(View.GONE);
    } else {
      atomView.getHeaderView().findViewById(R.id.author_date_layout).setVisibility(View.VISIBLE);
      if (!TextUtils.isEmpty(atom.getHost())) {
        setHost(atomView, atom);
      }

      if (!TextUtils.isEmpty(atom.getAuthor())) {
        authorView.setTextSize(mSizeUtil.getAtomAuthorTextSize());
        authorView.setText(String.format("(%s)", atom.getAuthor()));
      }
    }

    // Runs for every page, whether or not the article has a host.
    setHost(atomView, atom);

    return atomView;
  }

  /**
   * Getting the current position's index of Cursor.
   * If there is the same article before, just get the index of the first one.
   *
   * @param id the identification of an article
   * @return index of current article in Cursor
   */
  private int getCursorPos(String id) {
    // Runs its own query so mCursor's row is left untouched, then scans for the id ignoring case
    // and returns the row reached, 0 for the first. The cursor is closed in finally even if the
    // scan throws.
    int position = 0;
    Cursor cursor = mDbMgr.getAtomListCursor(mUserInfo.getEmail(), mFeedId);
    try {
      if(cursor.moveToFirst()) {
        while (true) {
          if(cursor.getString(cursor.getColumnIndex("Id")).equalsIgnoreCase(id)) {
            break;
          } else {
            if(!cursor.isAfterLast()) {
              cursor.moveToNext();
            } else {
              break;
            }
          }
        }
      }
    } finally {
      position = cursor.getPosition();
      cursor.close();
      cursor = null;
    }
    return position;
  }

  public void refresh() {
    if (mAtomList != null) {
      // Requeries the list on the calling thread and puts the cursor back on the current article.
      String id = mAtomList.get().getId();
      setBaseAtom(id);
    }
  }

  private void setHost(RSSAtomView view, Atom atom) {
    TextView hostView = (TextView) view.getHeaderView().findViewById(R.id.host);
    // The favicon goes to the left of the host text, loaded through FavIconLoader with mHandler.
    hostView.setCompoundDrawablePadding(8);
    hostView.setTextSize(RSSSizeUtil.getInstance().getAtomAuthorTextSize());
    hostView.setText(Util.getHostFromUrl(atom.getOriginUrl(), false));
    hostView.setMaxLines(1);
    String url = atom.getOriginUrl();
    FavIconLoader.getInstance().displayImage(mHandler, url, hostView, FavIconLoader.FAVICON_POSITION_LEFT);
  }

  /**
   * Builds a single page outside the ring with its position unknown, so buildView looks it up with
   * a fresh query.
   */
  public RSSAtomView getRssAtomView(Atom atom) {
    AtomWithIndex atomIndex = new AtomWithIndex(atom, -1);
    return buildView(atomIndex);
  }
}
