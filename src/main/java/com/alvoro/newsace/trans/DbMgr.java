package com.alvoro.newsace.trans;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.data.Atom;
import com.alvoro.newsace.data.Media;
import com.alvoro.newsace.data.ScheduleData;
import com.alvoro.newsace.data.ScheduleFeedInfo;
import com.alvoro.newsace.data.Subscription;
import com.alvoro.newsace.data.Tag;
import com.alvoro.newsace.data.TWUserInfo;
import com.alvoro.newsace.data.UserInfo;
import com.alvoro.newsace.ui.Preferences;
import com.alvoro.newsace.ui.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The app's SQLite store: accounts, subscriptions, atoms with their read/starred/saved tokens,
 * media with their download state, favicons, schedules, locales, the Twitter user cache and the
 * recommend catalogue. One SQLiteDatabase is shared by every thread; methods that run several
 * statements are synchronized.
 *
 * Recommended (type 8) subscriptions are shared by all accounts and stored with an empty
 * AccountId; the atoms fetched for them belong to the account that fetched them.
 */
public class DbMgr extends SQLiteOpenHelper
{
	private static final String TAG = "NewsAce/DbMgr";

	private static final String DB_NAME = "newsace.db";
	private static final int DB_VERSION = 1;

	/** Shared owner of recommended subscriptions. */
	private static final String SHARED_ACCOUNT = "";

	private static final String NOTIFICATION_FILE = "notification.json";

	/**
	 * The locale list shipped with the app: the position + 1 is the locale id, the code is the
	 * lowercase country. Unknown countries map to the first entry.
	 */
	private static final String[] LOCALE_CODES = {
		"us", "gb", "ca", "au", "in", "kr", "jp", "cn", "tw", "hk",
		"de", "fr", "es", "it", "br", "mx", "ru", "nl", "se", "sg"
	};

	private static DbMgr mDbMgr = null;
	private static long mLastLocalFileMsec = 0;

	private Context mContext;
	private volatile SQLiteDatabase mDb = null;

	private DbMgr(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/**
	 * Creates the instance once. Later calls keep it and its database (EnhancedMgr and MediaMgr
	 * hold it) and only take the given context for files and preferences.
	 */
	public static synchronized void init(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mDbMgr == null) {
			mDbMgr = new DbMgr(appContext);
		} else {
			mDbMgr.mContext = appContext;
		}
		mDbMgr.openDB();
	}

	public static DbMgr getInstance() {
		return mDbMgr;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Account (Email TEXT PRIMARY KEY, Id TEXT, Name TEXT, ProfileId TEXT, Password TEXT,"
				+ " SID TEXT, Auth TEXT, PrivateKey TEXT, IsNewAccount INTEGER DEFAULT 0, AuthType INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE Subscription (AccountId TEXT NOT NULL DEFAULT '', FeedId TEXT NOT NULL,"
				+ " Title TEXT NOT NULL DEFAULT '', Tag TEXT NOT NULL DEFAULT '', FirstTimeMsec INTEGER DEFAULT 0, SortId TEXT,"
				+ " UpdatedTime INTEGER DEFAULT 0, UnreadCount INTEGER DEFAULT 0, Continuation TEXT, Type INTEGER DEFAULT 1,"
				+ " IsNew INTEGER DEFAULT 1, IsAdded INTEGER DEFAULT 0, TableIndex INTEGER DEFAULT -1,"
				+ " RecommendId INTEGER DEFAULT -1, Locale TEXT, IsEnhanced INTEGER DEFAULT 1,"
				+ " CheckLatestTime INTEGER DEFAULT 0, PodcastType INTEGER DEFAULT -1, UNIQUE(AccountId, FeedId, Type))");
		db.execSQL("CREATE TABLE Atom (AccountId TEXT NOT NULL DEFAULT '', FeedId TEXT NOT NULL DEFAULT '', Id TEXT NOT NULL,"
				+ " Title TEXT DEFAULT '', Author TEXT DEFAULT '', PlainContent TEXT DEFAULT '',"
				+ " AltLink TEXT NOT NULL DEFAULT '', AltType TEXT NOT NULL DEFAULT '', OriginStreamId TEXT DEFAULT '',"
				+ " OriginTitle TEXT DEFAULT '', OriginUrl TEXT DEFAULT '', Published INTEGER DEFAULT 0,"
				+ " Updated INTEGER DEFAULT 0, CrawlTimeMsec INTEGER DEFAULT 0, TimeStampUsec INTEGER DEFAULT 0,"
				+ " Tag TEXT NOT NULL DEFAULT '', IsEnhanced INTEGER DEFAULT 0, UNIQUE(AccountId, FeedId, Id))");
		db.execSQL("CREATE INDEX AtomList ON Atom(AccountId, FeedId, TimeStampUsec)");
		db.execSQL("CREATE INDEX AtomId ON Atom(Id)");
		db.execSQL("CREATE TABLE Media (AtomId TEXT NOT NULL, Url TEXT NOT NULL, LocalPath TEXT, ThumbPath TEXT,"
				+ " Idx INTEGER DEFAULT 0, Type INTEGER DEFAULT 0, Width INTEGER DEFAULT 0, Height INTEGER DEFAULT 0,"
				+ " Retry INTEGER DEFAULT 0, State INTEGER DEFAULT 0, UNIQUE(AtomId, Url))");
		db.execSQL("CREATE INDEX MediaUrl ON Media(Url)");
		db.execSQL("CREATE TABLE Favicon (Host TEXT PRIMARY KEY COLLATE NOCASE, LocalPath TEXT, Flag INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE TWUser (ScreenName TEXT PRIMARY KEY COLLATE NOCASE, Id TEXT, Name TEXT, PhotoUrl TEXT,"
				+ " Location TEXT, Description TEXT, Following INTEGER DEFAULT 0, Follower INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE Schedule (Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Email TEXT, Times TEXT,"
				+ " IsSelectAll INTEGER DEFAULT 0, IsOn INTEGER DEFAULT 0, IsWifiOnly INTEGER DEFAULT 0,"
				+ " IsChargingOnly INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE ScheduleFeed (ScheduleId INTEGER NOT NULL, FeedId TEXT NOT NULL,"
				+ " Title TEXT NOT NULL DEFAULT '', FeedType INTEGER DEFAULT 2)");
		db.execSQL("CREATE TABLE Locale (Id INTEGER PRIMARY KEY, Code TEXT UNIQUE, Name TEXT NOT NULL DEFAULT '')");
		db.execSQL("CREATE TABLE Recommend (Id INTEGER, Locale TEXT, FeedId TEXT, Title TEXT, Tag TEXT, Logo TEXT,"
				+ " TableIndex INTEGER, PodcastType INTEGER DEFAULT -1)");
		fillLocales(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isOpened() {
		return mDb != null && mDb.isOpen();
	}

	public synchronized void openDB() {
		if (!isOpened()) {
			mDb = getWritableDatabase();
		}
	}

	public SQLiteDatabase getSQLiteDatabase() {
		if (!isOpened()) {
			openDB();
		}
		return mDb;
	}

	// ---------------------------------------------------------------- helpers

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String acc(UserInfo user) {
		return (user == null || user.getEmail() == null) ? "" : user.getEmail();
	}

	/** The row owner of a subscription: recommended ones are shared. */
	private static String subOwner(String email, int type) {
		return (type & Subscription.TYPE_RECOMMEND) != 0 ? SHARED_ACCOUNT : nz(email);
	}

	private static boolean isPseudoFeed(String feedId) {
		return Subscription.SAVED.equals(feedId) || Subscription.STARRED.equals(feedId)
				|| Subscription.READ.equals(feedId);
	}

	private static boolean isTagId(String feedId) {
		return feedId != null && feedId.startsWith(Tag.TAG_CHAR);
	}

	/** Matches a whole token of a comma-separated column. */
	private static String hasToken(String column) {
		return "instr(','||IFNULL(" + column + ",'')||',', ','||?||',')>0";
	}

	/**
	 * Who holds the subscriptions tagged with a tag id: the account for its own folder, else the
	 * shared recommend catalogue (a category).
	 */
	private String tagOwner(String email, String tagId) {
		return longQuery("SELECT COUNT(*) FROM Subscription WHERE AccountId=? AND FeedId=? AND Type=?", nz(email), tagId,
				String.valueOf(Subscription.TYPE_FOLDER)) > 0 ? nz(email) : SHARED_ACCOUNT;
	}

	/**
	 * WHERE clause (and its arguments) for the atoms listed under a feed id of an account: a real
	 * feed, "saved"/"starred"/"read" (Tag token over the whole account), or a tag id "~name~"
	 * (every subscription of the folder or recommend category).
	 */
	private String atomFilter(String email, String feedId, ArrayList<String> args) {
		args.add(nz(email));
		if (isPseudoFeed(feedId)) {
			args.add(feedId);
			return "AccountId=? AND " + hasToken("Tag");
		} else if (isTagId(feedId)) {
			args.add(feedId);
			args.add(tagOwner(email, feedId));
			args.add(feedId);
			return "AccountId=? AND (FeedId=? OR FeedId IN (SELECT s.FeedId FROM Subscription s"
					+ " WHERE s.AccountId=? AND " + hasToken("s.Tag") + "))";
		}
		args.add(nz(feedId));
		return "AccountId=? AND FeedId=?";
	}

	private static String[] toArray(ArrayList<String> args) {
		return args.toArray(new String[args.size()]);
	}

	private SQLiteDatabase db() {
		return getSQLiteDatabase();
	}

	private long longQuery(String sql, String... args) {
		return DatabaseUtils.longForQuery(db(), sql, args);
	}

	private String stringQuery(String sql, String... args) {
		return readFirst(db().rawQuery(sql, args), DbMgr::readFirstColumn);
	}

	/** Reads one row of a cursor into an object. */
	private interface RowReader<T> {
		T read(Cursor c);
	}

	/** Every row of the cursor read in order, then closes it; never null. */
	private static <T> ArrayList<T> readAll(Cursor c, RowReader<T> reader) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			while (c.moveToNext()) {
				list.add(reader.read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The first row of the cursor read, or null when it has none, then closes it. */
	private static <T> T readFirst(Cursor c, RowReader<T> reader) {
		try {
			return c.moveToFirst() ? reader.read(c) : null;
		} finally {
			c.close();
		}
	}

	private static String readFirstColumn(Cursor c) {
		return c.getString(0);
	}

	/**
	 * The part of a WHERE clause that limits rows to the user's feed (to the user, or to the
	 * feed, when only one is given; nothing when neither is), with its arguments.
	 */
	private String ownerFilter(String userId, String feedId, ArrayList<String> args) {
		if (feedId != null && userId != null) {
			return " AND " + atomFilter(userId, feedId, args);
		} else if (userId != null) {
			args.add(userId);
			return " AND AccountId=?";
		} else if (feedId != null) {
			args.add(feedId);
			return " AND FeedId=?";
		}
		return "";
	}

	/** Removes media rows whose atom is gone. */
	private void deleteOrphanMedia() {
		db().execSQL("DELETE FROM Media WHERE NOT EXISTS (SELECT 1 FROM Atom WHERE Atom.Id=Media.AtomId)");
	}

	/**
	 * A new file name in the files directory, a millisecond timestamp as MediaMgr names files,
	 * followed by ext ("" for none).
	 */
	static synchronized String newLocalPath(Context context, String ext) {
		long now = System.currentTimeMillis();
		mLastLocalFileMsec = (now > mLastLocalFileMsec) ? now : mLastLocalFileMsec + 1;
		return String.format("%s/%d%s", context.getFilesDir(), mLastLocalFileMsec, ext);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	// ---------------------------------------------------------------- atoms

	public Atom getAtom(String atomId) {
		return readFirst(db().rawQuery("SELECT * FROM Atom WHERE Id=? LIMIT 1", new String[] { nz(atomId) }), Atom::new);
	}

	private boolean atomHasToken(String atomId, String token) {
		return longQuery("SELECT COUNT(*) FROM Atom WHERE Id=? AND " + hasToken("Tag"), nz(atomId), token) > 0;
	}

	public boolean isAtomRead(String atomId) {
		return atomHasToken(atomId, Subscription.READ);
	}

	public boolean isAtomStar(String atomId) {
		return atomHasToken(atomId, Subscription.STARRED);
	}

	public boolean isAtomSaved(String atomId) {
		return atomHasToken(atomId, Subscription.SAVED);
	}

	public String getOriginalTitle(String atomId) {
		return stringQuery("SELECT OriginTitle FROM Atom WHERE Id=? LIMIT 1", nz(atomId));
	}

	public int atomGetMediaCount(String atomId) {
		return (int) longQuery("SELECT COUNT(*) FROM Media WHERE AtomId=? AND State=?", nz(atomId),
				String.valueOf(Media.MEDIA_STATE_DOWNLOAD));
	}

	/**
	 * The downloaded media of an atom in index order; never null.
	 */
	public ArrayList<Media> getMediaList(String atomId) {
		return readAll(db().rawQuery("SELECT * FROM Media WHERE AtomId=? AND State=? ORDER BY Idx",
				new String[] { nz(atomId), String.valueOf(Media.MEDIA_STATE_DOWNLOAD) }), DbMgr::readMedia);
	}

	public boolean getAtomSaveStatus(UserInfo user, String feedId, String atomId) {
		return longQuery("SELECT COUNT(*) FROM Atom WHERE AccountId=? AND Id=? AND " + hasToken("Tag"),
				acc(user), nz(atomId), Subscription.SAVED) > 0;
	}

	/**
	 * Sets or clears the "saved" token on this account's copies of the atom. False when the
	 * account holds no copy.
	 */
	public synchronized boolean setAtomSaveStatus(UserInfo user, String feedId, String atomId, boolean saved) {
		return setToken("AccountId=? AND Id=?", new String[] { acc(user), nz(atomId) }, Subscription.SAVED, saved) > 0;
	}

	/** Token read, starred or saved on every copy of the atom. */
	public synchronized void setAtomTagToken(String atomId, String token, boolean on) {
		setToken("Id=?", new String[] { nz(atomId) }, token, on);
	}

	private int setToken(String where, String[] whereArgs, String token, boolean on) {
		ContentValues cv = new ContentValues();
		int count = 0;
		Cursor c = db().query("Atom", new String[] { "rowid", "Tag" }, where, whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				ArrayList<String> tokens = new ArrayList<String>();
				for (String t : nz(c.getString(1)).split(",")) {
					if (t.length() > 0 && !t.equals(token)) {
						tokens.add(t);
					}
				}
				if (on) {
					tokens.add(token);
				}
				cv.put("Tag", TextUtils.join(",", tokens));
				db().update("Atom", cv, "rowid=?", new String[] { String.valueOf(c.getLong(0)) });
				count++;
			}
		} finally {
			c.close();
		}
		return count;
	}

	/**
	 * Deletes this account's atoms of the feed and their media.
	 */
	public synchronized void clearFeed(String email, String feedId) {
		db().delete("Atom", "AccountId=? AND FeedId=?", new String[] { nz(email), nz(feedId) });
		deleteOrphanMedia();
	}

	/**
	 * Deletes atoms older than Preferences.getExpiration() days, except saved and starred ones,
	 * with their media.
	 */
	public synchronized void setDeleteOldPostTime() {
		long cutoffUsec = (System.currentTimeMillis() - Preferences.getExpiration() * 24L * 3600L * 1000L) * 1000L;
		db().delete("Atom", "TimeStampUsec<? AND NOT " + hasToken("Tag") + " AND NOT " + hasToken("Tag"),
				new String[] { String.valueOf(cutoffUsec), Subscription.SAVED, Subscription.STARRED });
		deleteOrphanMedia();
	}

	private Cursor atomList(String email, String feedId, String columns, String limit) {
		ArrayList<String> args = new ArrayList<String>();
		String where = atomFilter(email, feedId, args);
		// A tag id or a pseudo feed may reach one atom through several feeds: list it once.
		if (isPseudoFeed(feedId) || isTagId(feedId)) {
			where = "rowid IN (SELECT MIN(rowid) FROM Atom WHERE " + where + " GROUP BY Id)";
		}
		return db().rawQuery("SELECT " + columns + " FROM Atom WHERE " + where
				+ " ORDER BY TimeStampUsec DESC, rowid DESC" + limit, toArray(args));
	}

	/** Atoms of the feed, newest first; never null. */
	public Cursor getAtomListCursor(String email, String feedId) {
		return atomList(email, feedId, "*", "");
	}

	/** The same rows in the same order, with the _id a CursorAdapter needs. */
	public Cursor getAtomListCursorForList(String email, String feedId) {
		return atomList(email, feedId, "rowid AS _id, *", "");
	}

	/**
	 * Inserts or updates the atom of this account and feed. An atom that arrives without tag
	 * tokens or enhance mode keeps the stored ones.
	 */
	public synchronized void updateAtom(String email, String feedId, Atom atom) {
		ContentValues cv = new ContentValues();
		cv.put("Title", nz(atom.getTitle()));
		cv.put("Author", nz(atom.getAuthor()));
		cv.put("PlainContent", nz(atom.getPlainContent()));
		cv.put("AltLink", nz(atom.getAlternateLink()));
		cv.put("AltType", nz(atom.getAlternateType()));
		cv.put("OriginStreamId", nz(atom.getOriginStreamId()));
		cv.put("OriginTitle", nz(atom.getOriginTitle()));
		cv.put("OriginUrl", nz(atom.getOriginUrl()));
		cv.put("Published", atom.getPublished());
		cv.put("Updated", atom.getUpdated());
		cv.put("CrawlTimeMsec", atom.getCrawlTimeMsec());
		cv.put("TimeStampUsec", atom.getTimeStampUsec());
		if (!TextUtils.isEmpty(atom.getTag())) {
			cv.put("Tag", atom.getTag());
		}
		if (atom.getEnhanceMode() != Atom.ATOM_ENHANCED_NOTYET) {
			cv.put("IsEnhanced", atom.getEnhanceMode());
		}
		String[] key = { nz(email), nz(feedId), nz(atom.getId()) };
		if (db().update("Atom", cv, "AccountId=? AND FeedId=? AND Id=?", key) == 0) {
			cv.put("AccountId", key[0]);
			cv.put("FeedId", key[1]);
			cv.put("Id", key[2]);
			db().insert("Atom", null, cv);
		}
	}

	public int getUnreadCount(String email, String feedId) {
		ArrayList<String> args = new ArrayList<String>();
		String where = atomFilter(email, feedId, args);
		args.add(Subscription.READ);
		return (int) longQuery("SELECT COUNT(DISTINCT Id) FROM Atom WHERE " + where + " AND NOT " + hasToken("Tag"),
				toArray(args));
	}

	/** the column of the newest atom of the feed, or null when it has none */
	String latestAtomColumn(String accountId, String feedId, String column) {
		return readFirst(atomList(accountId, feedId, column, " LIMIT 1"), DbMgr::readFirstColumn);
	}

	public String getLatestSubscriptionAtomId(String accountId, String feedId) {
		return latestAtomColumn(accountId, feedId, "Id");
	}

	public String getLatestSubscriptionTitle(String accountId, String feedId) {
		return latestAtomColumn(accountId, feedId, "Title");
	}

	/**
	 * The local path (for videos the embed URL) of the first downloaded media of this type in the
	 * newest atom that has one.
	 */
	public String getLatestSubscriptionMediaUrl(String accountId, String feedId, int type) {
		ArrayList<String> args = new ArrayList<String>();
		String where = atomFilter(accountId, feedId, args);
		args.add(String.valueOf(type));
		args.add(String.valueOf(Media.MEDIA_STATE_DOWNLOAD));
		return stringQuery("SELECT Media.LocalPath FROM Atom JOIN Media ON Media.AtomId=Atom.Id WHERE " + where
				+ " AND Media.Type=? AND Media.State=? ORDER BY TimeStampUsec DESC, Atom.rowid DESC, Idx LIMIT 1",
				toArray(args));
	}

	// ---------------------------------------------------------------- enhancement

	/**
	 * The next atom not yet enhanced: the given atoms first, then the newest of the user's feed
	 * (a null user or feed matches any). Atoms being processed are skipped.
	 */
	public synchronized Atom getNextAtomForEnhancedUpdate(String userId, String feedId, ArrayList<String> atomIds) {
		if (atomIds != null) {
			for (String id : atomIds) {
				Atom atom = readFirst(db().rawQuery("SELECT * FROM Atom WHERE Id=? AND IsEnhanced=? LIMIT 1",
						new String[] { nz(id), String.valueOf(Atom.ATOM_ENHANCED_NOTYET) }), Atom::new);
				if (atom != null) {
					return atom;
				}
			}
		}
		ArrayList<String> args = new ArrayList<String>();
		String where = "IsEnhanced=?";
		args.add(String.valueOf(Atom.ATOM_ENHANCED_NOTYET));
		where += ownerFilter(userId, feedId, args);
		return readFirst(db().rawQuery("SELECT * FROM Atom WHERE " + where
				+ " ORDER BY TimeStampUsec DESC, rowid DESC LIMIT 1", toArray(args)), Atom::new);
	}

	public void setEnhanceMode(Atom atom, int mode) {
		ContentValues cv = new ContentValues();
		cv.put("IsEnhanced", mode);
		db().update("Atom", cv, "Id=?", new String[] { nz(atom.getId()) });
		atom.setEnhanceMode(mode);
	}

	public boolean isEnhanced(String atomId) {
		return longQuery("SELECT COUNT(*) FROM Atom WHERE Id=? AND IsEnhanced=?", nz(atomId),
				String.valueOf(Atom.ATOM_ENHANCED_DONE)) > 0;
	}

	/** Atoms left "processing" go back to "not yet". */
	public void resetEnhanceMode() {
		ContentValues cv = new ContentValues();
		cv.put("IsEnhanced", Atom.ATOM_ENHANCED_NOTYET);
		db().update("Atom", cv, "IsEnhanced=?", new String[] { String.valueOf(Atom.ATOM_ENHANCED_PROCESSING) });
	}

	// ---------------------------------------------------------------- media

	private static Media readMedia(Cursor c) {
		return new Media(c.getString(c.getColumnIndex("Url")), c.getString(c.getColumnIndex("LocalPath")),
				c.getString(c.getColumnIndex("ThumbPath")), c.getString(c.getColumnIndex("AtomId")),
				c.getInt(c.getColumnIndex("Idx")), c.getInt(c.getColumnIndex("Type")),
				c.getInt(c.getColumnIndex("Width")), c.getInt(c.getColumnIndex("Height")),
				c.getInt(c.getColumnIndex("Retry")), c.getInt(c.getColumnIndex("State")));
	}

	/** Not yet downloaded media (types 1-4), and podcast audio queued for download. */
	private static final String MEDIA_PENDING = "((Media.State=" + Media.MEDIA_STATE_NOTYET + " AND Media.Type<>"
			+ Media.MEDIA_PODCAST_AUDIO + ") OR (Media.State=" + Media.MEDIA_STATE_DOWNLOADING + " AND Media.Type="
			+ Media.MEDIA_PODCAST_AUDIO + "))";

	/**
	 * The next media to download: of the given atoms (in their order) if any, else of the newest
	 * atoms of the user's feed (null matches any). Null when nothing is pending.
	 */
	public synchronized Media getNextMediaToDownload(String userId, String feedId, ArrayList<String> atomIds) {
		if (atomIds != null && atomIds.size() > 0) {
			// MediaMgr changes its list from other threads, locking it as it does: read a copy
			String[] ids;
			synchronized (atomIds) {
				ids = atomIds.toArray(new String[0]);
			}
			for (String id : ids) {
				Media media = readFirst(db().rawQuery("SELECT * FROM Media WHERE AtomId=? AND " + MEDIA_PENDING
						+ " ORDER BY Idx LIMIT 1", new String[] { nz(id) }), DbMgr::readMedia);
				if (media != null) {
					return media;
				}
			}
			return null;
		}
		ArrayList<String> args = new ArrayList<String>();
		String where = MEDIA_PENDING + ownerFilter(userId, feedId, args);
		return readFirst(db().rawQuery("SELECT Media.* FROM Media JOIN Atom ON Atom.Id=Media.AtomId WHERE " + where
				+ " ORDER BY TimeStampUsec DESC, Atom.rowid DESC, Idx LIMIT 1", toArray(args)), DbMgr::readMedia);
	}

	/**
	 * Inserts or updates the media row (atom, url). A null local path keeps the stored one; a new
	 * row without one gets a new file name in the files directory.
	 */
	public synchronized void updateMedia(String atomId, int index, String url, String localPath, int type, int w, int h,
			int retry, int state) {
		String[] key = { nz(atomId), nz(url) };
		ContentValues cv = new ContentValues();
		cv.put("Idx", index);
		cv.put("Type", type);
		cv.put("Width", w);
		cv.put("Height", h);
		cv.put("Retry", retry);
		cv.put("State", state);
		if (localPath != null) {
			cv.put("LocalPath", localPath);
		}
		if (db().update("Media", cv, "AtomId=? AND Url=?", key) == 0) {
			cv.put("AtomId", key[0]);
			cv.put("Url", key[1]);
			cv.put("LocalPath", localPath != null ? localPath : newLocalPath(mContext, ""));
			db().insert("Media", null, cv);
		}
	}

	public boolean isInvalidMedia(String url) {
		return longQuery("SELECT COUNT(*) FROM Media WHERE Url=? AND State=?", nz(url),
				String.valueOf(Media.MEDIA_STATE_INVALID)) > 0;
	}

	/**
	 * Marks every row with this URL invalid, whatever its type, so the downloader does not pick
	 * it up again.
	 */
	public void setMediaAsInvalid(String url, int type) {
		ContentValues cv = new ContentValues();
		cv.put("State", Media.MEDIA_STATE_INVALID);
		db().update("Media", cv, "Url=?", new String[] { nz(url) });
	}

	/** A row with this URL, a downloaded one first; null if none. */
	public Media getMedia(String url) {
		return readFirst(db().rawQuery("SELECT * FROM Media WHERE Url=? ORDER BY State=? DESC LIMIT 1",
				new String[] { nz(url), String.valueOf(Media.MEDIA_STATE_DOWNLOAD) }), DbMgr::readMedia);
	}

	/** Every (AccountId, FeedId) holding the atom (the media's owners; the url adds nothing). */
	public Cursor getMediaOwnerList(String atomId, String url) {
		return db().rawQuery("SELECT DISTINCT AccountId, FeedId FROM Atom WHERE Id=?", new String[] { nz(atomId) });
	}

	// ---------------------------------------------------------------- accounts and subscriptions

	public UserInfo getUserAccount(String accountId) {
		if (accountId == null) {
			return null;
		}
		return readFirst(db().rawQuery("SELECT * FROM Account WHERE Email=?", new String[] { accountId }),
				DbMgr::readUserAccount);
	}

	private static UserInfo readUserAccount(Cursor c) {
		UserInfo user = new UserInfo(c.getString(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("Name")),
				c.getString(c.getColumnIndex("ProfileId")), c.getString(c.getColumnIndex("Email")),
				c.getString(c.getColumnIndex("Password")));
		user.setSID(c.getString(c.getColumnIndex("SID")));
		user.setAuth(c.getString(c.getColumnIndex("Auth")));
		user.setPrivateKey(c.getString(c.getColumnIndex("PrivateKey")));
		user.setIsNewAccount(c.getInt(c.getColumnIndex("IsNewAccount")) != 0);
		user.setAuthType(c.getInt(c.getColumnIndex("AuthType")));
		return user;
	}

	public synchronized void updateUserAccount(UserInfo user) {
		ContentValues cv = new ContentValues();
		cv.put("Email", acc(user));
		cv.put("Id", user.getId());
		cv.put("Name", user.getName());
		cv.put("ProfileId", user.getProfileId());
		cv.put("Password", user.getPassword());
		cv.put("SID", user.getSID());
		cv.put("Auth", user.getAuth());
		cv.put("PrivateKey", user.getPrivateKey());
		cv.put("IsNewAccount", user.isNewAccount() ? 1 : 0);
		cv.put("AuthType", user.getAuthType());
		db().insertWithOnConflict("Account", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Fills a Subscription for the given account from a row. */
	private static Subscription readSubscription(Cursor c, String email) {
		Subscription s = new Subscription(email);
		s.setFeedId(c.getString(c.getColumnIndex("FeedId")));
		s.setTitle(c.getString(c.getColumnIndex("Title")));
		s.setTag(c.getString(c.getColumnIndex("Tag")));
		s.setFirstTimeMsec(c.getLong(c.getColumnIndex("FirstTimeMsec")));
		s.setSortId(c.getString(c.getColumnIndex("SortId")));
		s.setUpdatedTime(c.getLong(c.getColumnIndex("UpdatedTime")));
		s.setUnreadCount(c.getInt(c.getColumnIndex("UnreadCount")));
		s.setContinuation(c.getString(c.getColumnIndex("Continuation")));
		s.setType(c.getInt(c.getColumnIndex("Type")));
		s.setIsNewSubscription(c.getInt(c.getColumnIndex("IsNew")) != 0);
		s.setIsAddedSubscription(c.getInt(c.getColumnIndex("IsAdded")) != 0);
		s.setTableIndex(c.getInt(c.getColumnIndex("TableIndex")));
		s.setRecommendId(c.getInt(c.getColumnIndex("RecommendId")));
		s.setLocale(c.getString(c.getColumnIndex("Locale")));
		s.setIsEnhanced(c.getInt(c.getColumnIndex("IsEnhanced")) != 0);
		s.setCheckLatestTime(c.getLong(c.getColumnIndex("CheckLatestTime")));
		s.setPodcastType(c.getInt(c.getColumnIndex("PodcastType")));
		return s;
	}

	private ArrayList<Subscription> subscriptions(final String email, String where, String... args) {
		return readAll(db().rawQuery("SELECT * FROM Subscription WHERE " + where
				+ " ORDER BY Type=" + Subscription.TYPE_RECOMMEND + ", TableIndex, Title, rowid", args),
				c -> readSubscription(c, email));
	}

	private static final String TYPE_MATCH = "(CAST(? AS INTEGER)=0 OR (Type & ?)<>0)";

	/**
	 * The subscription of this account (or a recommended one) whose type matches (0 = any). The
	 * pseudo feeds "saved"/"starred"/"read" and tag ids "~name~" without a row get one built here.
	 */
	public Subscription getSubscription(String email, String feedId, int type) {
		String t = String.valueOf(type & ~Subscription.TYPE_ALL_USER_FIRST);
		ArrayList<Subscription> list = subscriptions(email, "AccountId IN (?,'') AND FeedId=? AND " + TYPE_MATCH,
				nz(email), nz(feedId), t, t);
		if (list.size() > 0) {
			return list.get(0);
		}
		if (isPseudoFeed(feedId) || isTagId(feedId)) {
			Subscription s = new Subscription(email);
			s.setFeedId(feedId);
			if (isTagId(feedId)) {
				s.setTag(feedId);
				s.setTitle(s.getTag().get(0).getLabel());
				s.setType(Subscription.TYPE_FOLDER);
			} else {
				s.setTitle(Subscription.STARRED.equals(feedId) ? " 0" : Subscription.SAVED.equals(feedId) ? " 1" : " 2");
				s.setType(type != 0 ? type : Subscription.TYPE_TAG);
			}
			return s;
		}
		return null;
	}

	/**
	 * With a null folder: the user's own subscriptions plus the recommended ones of the current
	 * recommend tag. With a tag id: the subscriptions of that folder (or recommend category).
	 */
	public ArrayList<Subscription> getSubscriptionListByTag(UserInfo user, String folderId) {
		String email = acc(user);
		if (folderId != null) {
			return subscriptions(email, "AccountId=? AND " + hasToken("Tag"), tagOwner(email, folderId), folderId);
		}
		int userTypes = Subscription.TYPE_FEED | Subscription.TYPE_TAG | Subscription.TYPE_FOLDER | Subscription.TYPE_PHOTO;
		String tag = Preferences.getCurrentRecommendTag(user);
		if (tag == null) {
			return subscriptions(email, "AccountId=? AND (Type & ?)<>0", email, String.valueOf(userTypes));
		}
		return subscriptions(email, "(AccountId=? AND (Type & ?)<>0) OR (AccountId='' AND Type=? AND "
				+ hasToken("Tag") + ")", email, String.valueOf(userTypes), String.valueOf(Subscription.TYPE_RECOMMEND), tag);
	}

	/** Every subscription of the account; never null. */
	public ArrayList<Subscription> getAllScheduleSubscriptionList(String email) {
		return subscriptions(email, "AccountId=?", nz(email));
	}

	public boolean isSubscriptionExist(UserInfo user, String feedId, int type) {
		return longQuery("SELECT COUNT(*) FROM Subscription WHERE AccountId=? AND FeedId=? AND Type=?",
				subOwner(acc(user), type), nz(feedId), String.valueOf(type)) > 0;
	}

	/** The number of the user's own feeds. */
	public int getUserFeedCount(UserInfo user) {
		return (int) longQuery("SELECT COUNT(*) FROM Subscription WHERE AccountId=? AND Type=?", acc(user),
				String.valueOf(Subscription.TYPE_FEED));
	}

	public synchronized void updateSubscription(UserInfo user, Subscription sub) {
		String[] key = { subOwner(acc(user), sub.getType()), nz(sub.getFeedId()), String.valueOf(sub.getType()) };
		ContentValues cv = new ContentValues();
		cv.put("Title", nz(sub.getTitle()));
		cv.put("Tag", sub.getTagAsString());
		cv.put("FirstTimeMsec", sub.getFirstTimeMsec());
		cv.put("SortId", sub.getSortId());
		cv.put("UpdatedTime", sub.getUpdatedTime());
		cv.put("UnreadCount", sub.getUnreadCount());
		cv.put("Continuation", sub.getContinuation());
		cv.put("IsNew", sub.isNewSubscription() ? 1 : 0);
		cv.put("IsAdded", sub.isAddedSubscription() ? 1 : 0);
		cv.put("TableIndex", sub.getTableIndex());
		cv.put("RecommendId", sub.getRecommendId());
		cv.put("Locale", sub.getLocale());
		cv.put("IsEnhanced", sub.getIsEnhanced() ? 1 : 0);
		cv.put("CheckLatestTime", sub.getCheckLatestTime());
		cv.put("PodcastType", sub.getPodcastType());
		if (db().update("Subscription", cv, "AccountId=? AND FeedId=? AND Type=?", key) == 0) {
			cv.put("AccountId", key[0]);
			cv.put("FeedId", key[1]);
			cv.put("Type", sub.getType());
			db().insert("Subscription", null, cv);
		}
	}

	/**
	 * Deletes the subscription; when no other subscription of the account keeps the feed, its
	 * atoms and media go too.
	 */
	public synchronized void deleteSubscription(UserInfo user, Subscription sub) {
		String email = acc(user);
		String feedId = nz(sub.getFeedId());
		db().delete("Subscription", "AccountId=? AND FeedId=? AND Type=?",
				new String[] { subOwner(email, sub.getType()), feedId, String.valueOf(sub.getType()) });
		if (longQuery("SELECT COUNT(*) FROM Subscription WHERE AccountId IN (?,'') AND FeedId=?", email, feedId) == 0) {
			db().delete("Atom", "AccountId=? AND FeedId=?", new String[] { email, feedId });
			deleteOrphanMedia();
		}
	}

	// ---------------------------------------------------------------- recommend catalogue

	/** Category names without "~", in catalogue order; never null. */
	public ArrayList<String> getRecommendTagNameList() {
		return readAll(db().rawQuery("SELECT Tag FROM Recommend GROUP BY Tag ORDER BY MIN(TableIndex)", null),
				DbMgr::readTagName);
	}

	private static String readTagName(Cursor c) {
		String tag = c.getString(0);
		return tag.substring(1, tag.length() - 1);
	}

	public boolean hasRecommendSubscriptionWithTag(UserInfo user, String tagName) {
		return longQuery("SELECT COUNT(*) FROM Subscription WHERE AccountId='' AND Type=? AND " + hasToken("Tag"),
				String.valueOf(Subscription.TYPE_RECOMMEND), Tag.TAG_CHAR + tagName + Tag.TAG_CHAR) > 0;
	}

	/** The logo URL of a recommended feed, or null. */
	public String getLogoRes(String feedId) {
		return stringQuery("SELECT Logo FROM Recommend WHERE FeedId=? AND Logo<>'' LIMIT 1", nz(feedId));
	}

	private String versionKey(String prefix) {
		return prefix + Preferences.getCurrentAccount();
	}

	/**
	 * Fetches the recommend catalogue of the current locale and stores it when its version is
	 * newer than the stored one. Returns {server answered, catalogue stored}.
	 */
	public boolean[] initRecommendList(Activity activity) {
		boolean[] result = { false, false };
		String code = Preferences.getLocaleCode();
		String json = Util.getFileFromServer(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/recommend_" + code + ".json", "UTF-8");
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		try {
			JSONObject root = new JSONObject(json);
			result[0] = true;
			int version = root.getInt("version");
			String key = versionKey(Preferences.PREF_LAST_RECOMMEND_JSON_VERSION);
			if (version <= prefs().getInt(key, 0)) {
				return result;
			}
			storeRecommendList(code, root.getJSONArray("categories"));
			prefs().edit().putInt(key, version).commit();
			result[1] = true;
		} catch (Exception e) {
			Log.e(TAG, "initRecommendList: " + e);
		}
		return result;
	}

	private synchronized void storeRecommendList(String code, JSONArray categories) throws Exception {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("Recommend", null, null);
			LinkedHashMap<String, Subscription> subs = new LinkedHashMap<String, Subscription>();
			int index = 0;
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.getJSONObject(i);
				String tagId = Tag.TAG_CHAR + category.getString("tag") + Tag.TAG_CHAR;
				JSONArray feeds = category.getJSONArray("feeds");
				for (int j = 0; j < feeds.length(); j++, index++) {
					JSONObject feed = feeds.getJSONObject(j);
					String url = feed.getString("url");
					int podcastType = feed.optInt("podcast") == 1 ? Subscription.PODCAST_TRUE : Subscription.PODCAST_FALSE;
					ContentValues cv = new ContentValues();
					cv.put("Id", feed.optInt("id", -1));
					cv.put("Locale", code);
					cv.put("FeedId", url);
					cv.put("Title", feed.optString("title"));
					cv.put("Tag", tagId);
					cv.put("Logo", feed.optString("logo"));
					cv.put("TableIndex", index);
					cv.put("PodcastType", podcastType);
					db.insert("Recommend", null, cv);

					Subscription s = subs.get(url);
					if (s == null) {
						s = new Subscription(SHARED_ACCOUNT);
						s.setFeedId(url);
						s.setTitle(feed.optString("title"));
						s.setType(Subscription.TYPE_RECOMMEND);
						s.setRecommendId(feed.optInt("id", -1));
						s.setTableIndex(index);
						s.setLocale(code);
						s.setPodcastType(podcastType);
						s.setIsAddedSubscription(true);
						subs.put(url, s);
					}
					Tag tag = new Tag(tagId, category.getString("tag"), "", SHARED_ACCOUNT);
					s.addTag(tag);
				}
			}
			// Rows that stay in the catalogue keep their paging state; the others are dropped.
			db.execSQL("UPDATE Subscription SET TableIndex=-2 WHERE AccountId='' AND Type=?",
					new Object[] { Subscription.TYPE_RECOMMEND });
			for (Subscription s : subs.values()) {
				Subscription old = getSubscription(SHARED_ACCOUNT, s.getFeedId(), Subscription.TYPE_RECOMMEND);
				if (old != null) {
					s.setContinuation(old.getContinuation());
					s.setUnreadCount(old.getUnreadCount());
					s.setUpdatedTime(old.getUpdatedTime());
					s.setCheckLatestTime(old.getCheckLatestTime());
					s.setFirstTimeMsec(old.getFirstTimeMsec());
					s.setIsNewSubscription(old.isNewSubscription());
				}
				updateSubscription(null, s);
			}
			db.delete("Subscription", "AccountId='' AND Type=? AND TableIndex=-2",
					new String[] { String.valueOf(Subscription.TYPE_RECOMMEND) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Fetches the server notice and keeps it for initFlashPlayerUrl. Returns [title, message] the
	 * first time a version is seen, else null. Nothing is fetched when the catalogue request found
	 * no server. The handler is not used (callers pass null).
	 */
	public ArrayList<String> initNotification(Activity activity, Handler handler, boolean[] recommendListInit) {
		if (recommendListInit != null && recommendListInit.length > 0 && !recommendListInit[0]) {
			return null;
		}
		String json = Util.getFileFromServer(NewsAce.PREFIX_RECOMMEND_SERVER_URL + "/notification.json", "UTF-8");
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject notice = new JSONObject(json);
			FileOutputStream os = new FileOutputStream(new File(mContext.getFilesDir(), NOTIFICATION_FILE));
			os.write(json.getBytes("UTF-8"));
			os.close();
			NewsAce.mContactEmail = notice.optString(Preferences.PREF_CONTACT_EMAIL);
			prefs().edit().putString(Preferences.PREF_CONTACT_EMAIL, NewsAce.mContactEmail).commit();

			int version = notice.getInt("version");
			String key = versionKey(Preferences.PREF_LAST_NOTIFICATION_VERSION);
			if (version <= prefs().getInt(key, 0)) {
				return null;
			}
			prefs().edit().putInt(key, version).commit();
			ArrayList<String> result = new ArrayList<String>();
			result.add(notice.optString("title"));
			result.add(notice.optString("message"));
			return result;
		} catch (Exception e) {
			Log.e(TAG, "initNotification: " + e);
			return null;
		}
	}

	/**
	 * Writes the flash player URLs of the last notice initNotification kept; without one the
	 * preferences stay as they are.
	 */
	public void initFlashPlayerUrl() {
		File file = new File(mContext.getFilesDir(), NOTIFICATION_FILE);
		if (!file.exists()) {
			return;
		}
		try {
			JSONObject notice = new JSONObject(new String(Util.readAll(new FileInputStream(file)), "UTF-8"));
			prefs().edit().putString(Preferences.PREF_FLASHPLAYER_IC_URL, notice.optString("flashplayer_ic_url"))
					.putString(Preferences.PREF_FLASHPLAYER_HC_URL, notice.optString("flashplayer_hc_url")).commit();
		} catch (Exception e) {
			Log.e(TAG, "initFlashPlayerUrl: " + e);
		}
	}

	/**
	 * After a locale change: drops the recommended subscriptions, the catalogue, atoms only they
	 * held (saved and starred ones stay) and the stored catalogue versions, so that
	 * initRecommendList loads the new locale.
	 */
	public synchronized void localeChangedProc() {
		SQLiteDatabase db = db();
		String type = String.valueOf(Subscription.TYPE_RECOMMEND);
		db.beginTransaction();
		try {
			db.delete("Atom", "FeedId IN (SELECT FeedId FROM Subscription WHERE AccountId='' AND Type=?)"
					+ " AND FeedId NOT IN (SELECT FeedId FROM Subscription WHERE AccountId<>'')"
					+ " AND NOT " + hasToken("Tag") + " AND NOT " + hasToken("Tag"),
					new String[] { type, Subscription.SAVED, Subscription.STARRED });
			db.delete("Subscription", "AccountId='' AND Type=?", new String[] { type });
			db.delete("Recommend", null, null);
			deleteOrphanMedia();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(Preferences.PREF_LAST_RECOMMEND_JSON_VERSION)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	// ---------------------------------------------------------------- locales

	private static void fillLocales(SQLiteDatabase db) {
		for (int i = 0; i < LOCALE_CODES.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("Id", i + 1);
			cv.put("Code", LOCALE_CODES[i]);
			cv.put("Name", new Locale("", LOCALE_CODES[i].toUpperCase(Locale.US)).getDisplayCountry());
			db.insertWithOnConflict("Locale", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** Refreshes the locale names in the device language. */
	public synchronized void initLocaleHelper() {
		fillLocales(db());
	}

	/** Columns Id and Name, by name. */
	public Cursor getLocaleCursor() {
		return db().rawQuery("SELECT Id, Name FROM Locale ORDER BY Name", null);
	}

	/** The id of a country code; unknown codes get the first locale's id. */
	public int getlocaleIdByCode(String code) {
		String id = stringQuery("SELECT Id FROM Locale WHERE Code=?", nz(code).toLowerCase(Locale.US));
		return id != null ? Integer.parseInt(id) : 1;
	}

	/** The code of a locale id; unknown ids get the first locale's code. */
	public String getlocaleCodeById(int id) {
		String code = stringQuery("SELECT Code FROM Locale WHERE Id=?", String.valueOf(id));
		return code != null ? code : LOCALE_CODES[0];
	}

	/** The display name, or "" when unknown. */
	public String getlocaleNameById(int id) {
		return nz(stringQuery("SELECT Name FROM Locale WHERE Id=?", String.valueOf(id)));
	}

	// ---------------------------------------------------------------- schedules

	private ScheduleData readSchedule(Cursor c) {
		ScheduleData sd = new ScheduleData();
		int id = c.getInt(c.getColumnIndex("Id"));
		sd.setId(id);
		sd.setName(c.getString(c.getColumnIndex("Name")));
		sd.setEmail(c.getString(c.getColumnIndex("Email")));
		for (String t : nz(c.getString(c.getColumnIndex("Times"))).split(",")) {
			if (t.length() > 0) {
				sd.addTime(Integer.parseInt(t));
			}
		}
		sd.setIsSelectAll(c.getInt(c.getColumnIndex("IsSelectAll")) != 0);
		sd.setIsOn(c.getInt(c.getColumnIndex("IsOn")) != 0);
		sd.setIsWifiOnly(c.getInt(c.getColumnIndex("IsWifiOnly")) != 0);
		sd.setIsChargingOnly(c.getInt(c.getColumnIndex("IsChargingOnly")) != 0);
		Cursor f = db().rawQuery("SELECT FeedId, Title, FeedType FROM ScheduleFeed WHERE ScheduleId=? ORDER BY rowid",
				new String[] { String.valueOf(id) });
		try {
			while (f.moveToNext()) {
				sd.addFeed(f.getString(0), f.getString(1), f.getInt(2));
			}
		} finally {
			f.close();
		}
		return sd;
	}

	private synchronized ArrayList<ScheduleData> schedules(String where, String... args) {
		return readAll(db().rawQuery("SELECT * FROM Schedule WHERE " + where + " ORDER BY Id", args), this::readSchedule);
	}

	public ScheduleData getScheduleInfo(int id) {
		ArrayList<ScheduleData> list = schedules("Id=?", String.valueOf(id));
		return list.size() > 0 ? list.get(0) : null;
	}

	public ArrayList<ScheduleData> getScheduleList(String email) {
		return schedules("Email=?", nz(email));
	}

	/** The schedule that is on and fires next; null if none. */
	public ScheduleData getNextScheduleData(String email) {
		ScheduleData next = null;
		for (ScheduleData sd : getScheduleList(email)) {
			if (sd.getIsOn() && sd.getTimeSize() > 0
					&& (next == null || sd.getNextAlarmTime() < next.getNextAlarmTime())) {
				next = sd;
			}
		}
		return next;
	}

	public boolean hasScheduleTitle(String name) {
		return longQuery("SELECT COUNT(*) FROM Schedule WHERE Name=?", nz(name)) > 0;
	}

	/**
	 * Inserts a new schedule (id -1) and gives it its id, or updates it; its feed list is
	 * replaced.
	 */
	public synchronized void saveScheduleInfo(ScheduleData sd) {
		ContentValues cv = new ContentValues();
		cv.put("Name", sd.getName());
		cv.put("Email", sd.getEmail());
		cv.put("Times", sd.getTimes() == null ? "" : TextUtils.join(",", sd.getTimes()));
		cv.put("IsSelectAll", sd.getIsSelectAll() ? 1 : 0);
		cv.put("IsOn", sd.getIsOn() ? 1 : 0);
		cv.put("IsWifiOnly", sd.getIsWifiOnly() ? 1 : 0);
		cv.put("IsChargingOnly", sd.getIsChargingOnly() ? 1 : 0);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			if (sd.getId() <= 0) {
				sd.setId((int) db.insert("Schedule", null, cv));
			} else {
				db.update("Schedule", cv, "Id=?", new String[] { String.valueOf(sd.getId()) });
			}
			String id = String.valueOf(sd.getId());
			db.delete("ScheduleFeed", "ScheduleId=?", new String[] { id });
			for (int i = 0; i < sd.getFeedSize(); i++) {
				ScheduleFeedInfo fi = sd.getFeeds().get(i);
				ContentValues f = new ContentValues();
				f.put("ScheduleId", sd.getId());
				f.put("FeedId", fi.getId());
				f.put("Title", nz(fi.getTitle()));
				f.put("FeedType", fi.getFeedType());
				db.insert("ScheduleFeed", null, f);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void setScheduleOnOff(int id, boolean on) {
		ContentValues cv = new ContentValues();
		cv.put("IsOn", on ? 1 : 0);
		db().update("Schedule", cv, "Id=?", new String[] { String.valueOf(id) });
	}

	/** Deletes the schedule with its feeds and cancels its alarm. */
	public synchronized void deleteSchedule(int id) {
		ScheduleData sd = getScheduleInfo(id);
		if (sd != null) {
			sd.removeAlarm(mContext);
		}
		String[] args = { String.valueOf(id) };
		db().delete("ScheduleFeed", "ScheduleId=?", args);
		db().delete("Schedule", "Id=?", args);
	}

	// ---------------------------------------------------------------- favicons and Twitter users

	public void updateFavicon(String host, String localPath, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("Host", nz(host));
		cv.put("LocalPath", localPath);
		cv.put("Flag", flag);
		db().insertWithOnConflict("Favicon", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public TWUserInfo getTWUserInfoByScreenName(String screenName) {
		return readFirst(db().rawQuery("SELECT * FROM TWUser WHERE ScreenName=?", new String[] { nz(screenName) }),
				DbMgr::readTWUserInfo);
	}

	private static TWUserInfo readTWUserInfo(Cursor c) {
		return new TWUserInfo(c.getString(c.getColumnIndex("Id")), c.getString(c.getColumnIndex("Name")),
				c.getString(c.getColumnIndex("ScreenName")), c.getString(c.getColumnIndex("PhotoUrl")),
				c.getString(c.getColumnIndex("Location")), c.getString(c.getColumnIndex("Description")),
				c.getInt(c.getColumnIndex("Following")), c.getInt(c.getColumnIndex("Follower")));
	}

	public void updateTWUserInfo(TWUserInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("ScreenName", info.getScreenName());
		cv.put("Id", info.getId());
		cv.put("Name", info.getName());
		cv.put("PhotoUrl", info.getPhotoUrl());
		cv.put("Location", info.getLocation());
		cv.put("Description", info.getDescription());
		cv.put("Following", info.getFollowing());
		cv.put("Follower", info.getFollower());
		db().insertWithOnConflict("TWUser", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
