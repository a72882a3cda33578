/*
 * Builds and caches Craigslist region and category listings by running regular expressions over a
 * bundled sites file and over a city page downloaded on demand. The expressions come from a JSON
 * file on the recommend server. Regions are stored as "continent&state&city&url" strings and
 * categories as "category&subcategory&url" strings. The public getters split these on '&' and
 * filter or collapse them. init must run before getInstance returns non-null. Category data is
 * downloaded again only when the city URL changes, and getCategoryUrl reads whatever list the last
 * category query built.
 */
package com.alvoro.newsace.trans;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.ui.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CraigsList 
{
	/**
	 * Set by init and returned by getInstance, which gives null until init has run.
	 */
	private static CraigsList mCraigsList = null;
	private static Context mContext = null;
	/**
	 * These patterns are shared across calls, and each stays null until updatePattern compiles it.
	 */
	static Pattern mPatternContinent = null; 
	static Pattern mPatternState = null;
	static Pattern mPatternCity = null;
	static Pattern mPatternCategory = null;
	static Pattern mPatternSubCategory = null;

	private ArrayList<String> mRegionList = null;
	/**
	 * Last city URL given to a category query; it is compared on each query to decide whether to
	 * download again.
	 */
	private String mCityUrl = "";
	private ArrayList<String> mCategoryList = null;
	
	private CraigsList(Context context)
	{
		// The application context is stored, so the static field does not hold a shorter-lived
		// context passed by the caller.
		mContext = context.getApplicationContext();
	}	
	
	private void updatePattern()
	{
		// The download is tried whenever any of the five patterns is still null, so a failed fetch
		// is retried on the next call.
		if (mPatternContinent == null || mPatternState == null || mPatternCity == null || mPatternCategory == null || mPatternSubCategory == null)
		{
			String cl_pattern = String.format("%s/cl_pattern.json", NewsAce.PREFIX_RECOMMEND_SERVER_URL);
			String strPattern = Util.getFileFromServer(cl_pattern, "UTF-8");
			if (strPattern == null)
				return;
			
			try 
			{
				JSONObject jObj = new JSONObject(strPattern);
				mPatternContinent = Pattern.compile(jObj.getString("Continent"));
				mPatternState = Pattern.compile(jObj.getString("State"));
				mPatternCity = Pattern.compile(jObj.getString("City"));
				mPatternCategory = Pattern.compile(jObj.getString("Category"));
				mPatternSubCategory = Pattern.compile(jObj.getString("SubCategory"));
			} 
			catch (JSONException e)
			{
				// On malformed JSON or a missing key, patterns compiled before the failing key
				// keep their values and the later ones stay null.
				e.printStackTrace();
			}
		}
	}
	
	private void refreshCraigsListRegion()
	{
		// The list is built only once. If the asset or the patterns are missing, the list is left
		// empty, so the next call tries again.
		if (mRegionList == null || mRegionList.size() == 0)
		{
			mRegionList = new ArrayList<String>();
			
			boolean isContinentFound = false; 
			String continentStr = null;
			String stateStr = null;
			String cityStr = null;
			String cityUrl = null;
			int continentStartPos = 0;
			int continentEndPos = 0;
			int stateStartPos = 0;
			int stateEndPos = 0;
			
			updatePattern();
			
			String strRegion = Util.readFileFromAsset("craigslist_sites.txt");

			if (TextUtils.isEmpty(strRegion) || mPatternContinent == null || mPatternState == null || mPatternCity == null)
				return;
			
			// Each continent spans from its match start to one character before the next continent
			// match, or to the end of the text. For example, continents starting at 0 and 500 give
			// the first the span 0..499.
			Matcher m = mPatternContinent.matcher(strRegion);
			isContinentFound = m.find();
			while (isContinentFound) 
			{
			    continentStr = m.group(1);
			    continentStartPos = m.start();
			    
			    isContinentFound = m.find();

			    if (isContinentFound)
			    	continentEndPos = m.start()-1;
			    else
			    	continentEndPos = strRegion.length()-1;
			    
			    // States are rescanned from the start of the text for each continent. States
			    // before the continent's span are skipped, and the scan stops at the first state
			    // that starts past the span.
			    Matcher m2 = mPatternState.matcher(strRegion);
			    boolean isStateFound = m2.find();
			    while (isStateFound)
			    {
			    	stateStr = m2.group(1);
			    	stateStartPos = m2.start();
			    	
			    	
			    	// The next state is found before the bounds test, so its start fixes
			    	// stateEndPos, and the continue at the skip test still advances the matcher.
			    	isStateFound = m2.find();
			    	
			    	if (isStateFound)
			    		stateEndPos = m2.start()-1;
			    	else
			    		stateEndPos = strRegion.length()-1;
			    					    	
			    	if (stateStartPos < continentStartPos)
			    		continue;
			    	else if (stateStartPos > continentEndPos)
			    		break;
			    	
			    	// Cities are rescanned the same way within the state's span; group 1 is the
			    	// URL and group 2 the display name.
			    	Matcher m3 = mPatternCity.matcher(strRegion);
			    	while (m3.find())
			    	{
			    		cityUrl = m3.group(1);
			    		cityStr = m3.group(2);
			    		 
			    		if (m3.start() < stateStartPos)
			    			continue;
			    		else if (m3.start() > stateEndPos)
			    			break;
			    		
			    		// For example, "US", "Texas", "austin" and a URL give
			    		// "US&Texas&austin&<url>". A field holding '&' would shift the indexes the
			    		// getters use.
			    		String strTmp = String.format("%s&%s&%s&%s", continentStr, stateStr, cityStr, cityUrl);
			    		
		    			mRegionList.add(strTmp);
			    	}
			    }
			}	
		}
	}
	
	private void refreshCategoryList()
	{
		updatePattern();
		
		// The list is replaced before the fetch, so a failed download leaves it empty rather than
		// holding the previous city's categories.
		mCategoryList = new ArrayList<String>();
		String craigslist_category = Util.getFileFromServer(mCityUrl, "UTF-8");
		
		if (TextUtils.isEmpty(craigslist_category) || mPatternCategory == null || mPatternSubCategory == null)
			return;
		
		Matcher m = mPatternCategory.matcher(craigslist_category);
		
		String categoryUrl = null;
		String categoryStr = null;
		
		int categoryStartPos = 0;
		int categoryEndPos = 0;
		
		String subCategoryUrl = null;
		String subCategoryStr = null;
		
		String strTmp = null;
		
		boolean isCategoryFound = m.find();
		while (isCategoryFound)
		{
			categoryUrl = m.group(1);
			categoryStr = m.group(2);
			
			categoryStartPos = m.start();
		
		    isCategoryFound = m.find();
		    if (isCategoryFound)
		    	categoryEndPos = m.start() - 1;
		    else
		    	categoryEndPos = craigslist_category.indexOf("<td id=\"rightbar\">");
		    
		    // FORUM 류는 빼버리자
		    if (categoryUrl != null && categoryUrl.contains("forums"))
		    	continue;
		    // Both the URL and the label are checked for "forums".
		    if (categoryStr.contains("forums"))
		    	continue;
		    
	    	if (categoryUrl != null)
	    	{
	    		// An "All" entry with the category's own URL goes in before its subcategories, so
	    		// it is listed first for that category.
	    		strTmp = String.format("%s&%s&%s", categoryStr, "All", categoryUrl);
	    		mCategoryList.add(strTmp);
	    		Log.e("CL", String.format("%s", strTmp));
	    	}

		    Matcher m2 = mPatternSubCategory.matcher(craigslist_category);
		    
		    while (m2.find())
		    {
		    	if (m2.start() < categoryStartPos)
		    		continue;
		    	else if (m2.start() > categoryEndPos)
		    		break;
		    	
		    	subCategoryUrl = m2.group(1);
		    	subCategoryStr = m2.group(2);
		    	
		    	// For personals links, the text after "personals?category=" (case-insensitive,
		    	// across newlines) replaces the URL and gets a trailing '/'. For example,
		    	// "...personals?category=stp" becomes "stp/".
		    	Matcher m3 = Pattern.compile("(?s)(?i:personals\\?category)=(.*)").matcher(subCategoryUrl);
		    	if (m3.find())
		    		subCategoryUrl = m3.group(1)+"/"; 
		    	
	    		strTmp = String.format("%s&%s&%s", categoryStr, subCategoryStr, subCategoryUrl);
	    		mCategoryList.add(strTmp);
	    		Log.e("CL", String.format("%s", strTmp));
		    }
		}
	}
	
	/**
	 * Repeated calls keep the first instance and its context.
	 */
	public static void init(Context context)
	{
		if (mCraigsList == null)
			mCraigsList = new CraigsList(context);
	}
	
	public static CraigsList getInstance()
	{
		return mCraigsList;
	}
	
	public ArrayList<String> getContinentList()
	{
		refreshCraigsListRegion();
		
		ArrayList<String> continentList = new ArrayList<String>();
		String strTmp = "";
		// Only consecutive repeats are skipped, which is enough because entries are appended
		// grouped by continent.
		for (int i=0; i<mRegionList.size(); i++)
		{
			String[] strs = mRegionList.get(i).split("&"); 
			if (!strTmp.equals(strs[0]))
			{
				continentList.add(strs[0]);
				strTmp = strs[0]; 
			}
		}	
		
		return continentList;
	}
	
	public ArrayList<String> getStateList(String continent)
	{
		refreshCraigsListRegion();
		
		ArrayList<String> stateList = new ArrayList<String>();
		
		String strTmp = ""; 
		for (int i=0; i<mRegionList.size(); i++)
		{
			String[] strs = mRegionList.get(i).split("&"); 
			if (continent.equals(strs[0]))
			{
				if (!strTmp.equals(strs[1]))
				{
					stateList.add(strs[1]);
					strTmp = strs[1];
				}
			}
		}	
		
		return stateList;
	}
	
	public ArrayList<String> getCityList(String continent, String state)
	{		
		refreshCraigsListRegion();
		
		ArrayList<String> cityList = new ArrayList<String>();
		
		for (int i=0; i<mRegionList.size(); i++)
		{
			String[] strs = mRegionList.get(i).split("&"); 
			if (continent.equals(strs[0]) && state.equals(strs[1]))
			{
				cityList.add(strs[2]);
			}
		}	
		
		return cityList;
	}
	
	/**
	 * Returns the URL of the first exact continent, state and city match, or null if there is
	 * none.
	 */
	public String getCityUrl(String continent, String state, String city)
	{
		refreshCraigsListRegion();
		
		for (int i=0; i<mRegionList.size(); i++)
		{
			String[] strs = mRegionList.get(i).split("&"); 
			if (continent.equals(strs[0]) && state.equals(strs[1]) && city.equals(strs[2]))
			{
				return strs[3];
			}
		}	
			
		return null;
	}
	
	public ArrayList<String> getCategoryList(String cityUrl)
	{
		// The same URL reuses the cached list even if the earlier fetch produced nothing.
		if (!mCityUrl.equals(cityUrl))
		{
			mCityUrl = cityUrl;

			refreshCategoryList();
		}
			
		ArrayList<String> categoryList = new ArrayList<String>();
		String strTmp = ""; 
		for (int i=0; i<mCategoryList.size(); i++)
		{
			String[] strs = mCategoryList.get(i).split("&"); 
			if (!strTmp.equals(strs[0]))
			{
				categoryList.add(strs[0]);
				strTmp = strs[0]; 
			}
		}	
		
		return categoryList;
	}
	
	public ArrayList<String> getSubCateroryList(String cityUrl, String category)
	{
		if (!mCityUrl.equals(cityUrl))
		{
			mCityUrl = cityUrl;
			refreshCategoryList();
		}
		
		ArrayList<String> subCategoryList = new ArrayList<String>();
		String strTmp = ""; 
		for (int i=0; i<mCategoryList.size(); i++)
		{
			String[] strs = mCategoryList.get(i).split("&"); 
			if (category.equals(strs[0]))
			{
				if (!strTmp.equals(strs[1]))
				{
					subCategoryList.add(strs[1]);
					strTmp = strs[1];
				}
			}
		}	
		
		return subCategoryList;
	}
	
	/**
	 * Reads the list from the last category query without refreshing it; mCategoryList is null
	 * until a category query has run.
	 */
	public String getCategoryUrl(String category, String subCategory)
	{
		for (int i=0; i<mCategoryList.size(); i++)
		{
			String[] strs = mCategoryList.get(i).split("&"); 
			if (category.equals(strs[0]) && subCategory.equals(strs[1]))
			{
				return strs[2];
			}
		}	
			
		return null;
	}
}
