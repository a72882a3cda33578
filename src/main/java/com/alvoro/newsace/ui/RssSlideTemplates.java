/*
 * Holds slide layout tables, one row per slot count in portrait and landscape, and picks layouts
 * from them at random. Callers set the static ad flag with setAd before drawing a template, since
 * the flag lowers the largest slot count selectRandomTemplate may draw by one. Orientation comes
 * from the manager's static portrait flag. getTemplateForNumOfAtoms maps a slot count to a layout,
 * and getMaxNumOfAtoms maps a layout back to its slot count.
 */
package com.alvoro.newsace.ui;

import com.alvoro.newsace.R;

/**
 * This class manages all slide templates.
 */
public class RssSlideTemplates {

	public RssSlideTemplates() {
	}
	/**
	 * Starts true and is shared by all callers, so each setAd call affects every later
	 * getMaxAtomsPerSlide.
	 */
	private static boolean mIsAd = true;
	/**
	 * Minimum slot count for the current screen size class; an unlisted size gives 0.
	 */
	public static int getMinAtomsPerSlide() {
		int rc = 0;

		int screenSize = RSSSizeUtil.getInstance().getScreenSize();
		switch (screenSize) {
		case RSSSizeUtil.SMALL_SCREEN:
			rc = MIN_ATOM_COUNT_SMALL_SCREEN;
			break;
		case RSSSizeUtil.NORMAL_SCREEN:
			rc = MIN_ATOM_COUNT_MEDIUM_SCREEN;
			break;
		case RSSSizeUtil.LARGE_SCREEN:
			rc = MIN_ATOM_COUNT_LARGE_SCREEN;
			break;
		case RSSSizeUtil.EXTRA_LARGE_SCREEN:
			rc = MIN_ATOM_COUNT_EXTRA_LARGE_SCREEN;
			break;
		}

		return rc;
	}

	public static int getMaxAtomsPerSlide() {
		int rc = 0;

		int screenSize = RSSSizeUtil.getInstance().getScreenSize();
		switch (screenSize) {
		case RSSSizeUtil.SMALL_SCREEN:
			rc = MAX_ATOM_COUNT_SMALL_SCREEN;
			break;
		case RSSSizeUtil.NORMAL_SCREEN:
			rc = MAX_ATOM_COUNT_MEDIUM_SCREEN;
			break;
		case RSSSizeUtil.LARGE_SCREEN:
			rc = MAX_ATOM_COUNT_LARGE_SCREEN;
			break;
		case RSSSizeUtil.EXTRA_LARGE_SCREEN:
			rc = MAX_ATOM_COUNT_EXTRA_LARGE_SCREEN;
			break;
		}
		
		// An ad slide reserves one slot, so the normal-screen maximum of 4 becomes 3.
		return rc+(mIsAd?-1:0);
	}

	public static void setAd(boolean isAd){
		mIsAd = isAd;
	}
	
	public static int selectRandomTemplate() {
		
		// Example, normal screen with ad: range = 3 - 2 = 1, and the slot count looked up is the
		// random number plus 3.
		int range = getMaxAtomsPerSlide() - getMinAtomsPerSlide();
		
		int value = 
        	Util.getNextRandomNumber(range, false) + getMinAtomsPerSlide()+1;
		
		return getTemplateForNumOfAtoms(value);
	}

	/**
	 * Rows 0 and 1 are empty, so counts below 2 land on row 2; a count above 8 indexes past the
	 * table and throws ArrayIndexOutOfBoundsException. The variation within the row is chosen at
	 * random.
	 */
	public static int getTemplateForNumOfAtoms(int numOfAtoms) {
        int maxTemplateVariation = 0;
        int index = 0;

        // fall through to the next atom count that has any template
        for(int i = numOfAtoms; ; ++i){
            maxTemplateVariation = (RssSlideTemplateManager.isScreenPortrait())?
            		TEMPLATE_ID_P[i].length : TEMPLATE_ID_L[i].length;
            if(maxTemplateVariation>0){
                index = Util.getNextRandomNumber(maxTemplateVariation, false);
                return (RssSlideTemplateManager.isScreenPortrait()) ?
                        TEMPLATE_ID_P[i][index] : TEMPLATE_ID_L[i][index];
            }
        }
	}

	/**
	 * The row holding the layout is its slot count. Only the current orientation's table is
	 * searched, so a layout absent from it gives MIN_ATOM_COUNT_SMALL_SCREEN, 2, while layouts
	 * listed in both tables resolve in either orientation.
	 */
	public static int getMaxNumOfAtoms(int template) {
		int count = 0;
		
		count = 	(RssSlideTemplateManager.isScreenPortrait())?
    			TEMPLATE_ID_P.length : TEMPLATE_ID_L.length;

		for(int i=0;i<count; i++){
			int varCount = (RssSlideTemplateManager.isScreenPortrait())?
			        	TEMPLATE_ID_P[i].length : TEMPLATE_ID_L[i].length;
			for(int j=0;j<varCount; j++){
				int curTemplate = 	(RssSlideTemplateManager.isScreenPortrait())?
				    	TEMPLATE_ID_P[i][j] : TEMPLATE_ID_L[i][j];
				if(template == curTemplate){
					return i;
				}
			}
		}
		return MIN_ATOM_COUNT_SMALL_SCREEN;
	}
	
	/**
	 * Slot-count limits per screen size class, between which selectRandomTemplate draws.
	 */
	public static final int MIN_ATOM_COUNT_SMALL_SCREEN = 2;
	public static final int MAX_ATOM_COUNT_SMALL_SCREEN = 3;
	public static final int MIN_ATOM_COUNT_MEDIUM_SCREEN = 2;
	public static final int MAX_ATOM_COUNT_MEDIUM_SCREEN = 4;
	public static final int MIN_ATOM_COUNT_LARGE_SCREEN = 4;
	public static final int MAX_ATOM_COUNT_LARGE_SCREEN = 7;
	public static final int MIN_ATOM_COUNT_EXTRA_LARGE_SCREEN = 5;
	public static final int MAX_ATOM_COUNT_EXTRA_LARGE_SCREEN = 8;

	
	/**
	 * Row i holds landscape layouts with i slots; rows 0 and 1 are empty and row 8 is the last.
	 */
	public static final int[][] TEMPLATE_ID_L = {{}, {},
		{
			R.layout.slide_template_l_2_01,
			R.layout.slide_template_l_2_02,
			R.layout.slide_template_l_2_03
		},
		{
			R.layout.slide_template_l_3_01,
			R.layout.slide_template_l_3_02,
			R.layout.slide_template_l_3_03
		},
		{
			R.layout.slide_template_l_4_01,
			R.layout.slide_template_l_4_02,
			R.layout.slide_template_l_4_03,
			R.layout.slide_template_l_4_04,
			R.layout.slide_template_l_4_05,
			R.layout.slide_template_l_4_06,
			R.layout.slide_template_l_4_07,
			R.layout.slide_template_l_4_08,
			R.layout.slide_template_l_4_09,
			R.layout.slide_template_l_4_10
		},
		{
			R.layout.slide_template_l_5_01,
			R.layout.slide_template_l_5_02,
			R.layout.slide_template_l_5_03,
			R.layout.slide_template_l_5_04,
			R.layout.slide_template_l_5_05,
			R.layout.slide_template_l_5_06,
			R.layout.slide_template_l_5_07,
			R.layout.slide_template_l_5_08,
			R.layout.slide_template_l_5_09,
			R.layout.slide_template_l_5_10
		},
		{
			R.layout.slide_template_l_6_01,
			R.layout.slide_template_l_6_02,
			R.layout.slide_template_l_6_03
		},
		{
			R.layout.slide_template_l_7_01, R.layout.slide_template_l_7_02
		},
		{
			R.layout.slide_template_l_8_01, R.layout.slide_template_l_8_02
		}
	};
	
	/**
	 * Portrait table with the same row meaning; row 2 and part of row 4 reuse landscape layouts.
	 */
	public static final int[][] TEMPLATE_ID_P = {{}, {},
		{
			R.layout.slide_template_l_2_01,
			R.layout.slide_template_l_2_02,
			R.layout.slide_template_l_2_03
		},
		{
			R.layout.slide_template_p_3_01,
			R.layout.slide_template_p_3_02,
			R.layout.slide_template_p_3_03
		},
		{
			R.layout.slide_template_l_4_01,
			R.layout.slide_template_l_4_02,
			R.layout.slide_template_l_4_03,
			R.layout.slide_template_l_4_04,
			R.layout.slide_template_p_4_01,
			R.layout.slide_template_p_4_02,
			R.layout.slide_template_p_4_03,
			R.layout.slide_template_p_4_04,
			R.layout.slide_template_p_4_05,
			R.layout.slide_template_p_4_06,
			R.layout.slide_template_p_4_07,
			R.layout.slide_template_p_4_08,
			R.layout.slide_template_p_4_09,
			R.layout.slide_template_p_4_10
		},
		{
			R.layout.slide_template_p_5_01,
			R.layout.slide_template_p_5_02,
			R.layout.slide_template_p_5_03,
			R.layout.slide_template_p_5_04,
			R.layout.slide_template_p_5_05,
			R.layout.slide_template_p_5_06,
			R.layout.slide_template_p_5_07,
			R.layout.slide_template_p_5_08
		},
		{
			R.layout.slide_template_p_6_01,
			R.layout.slide_template_p_6_02,
			R.layout.slide_template_p_6_03,
			R.layout.slide_template_p_6_04
		},
		{
			R.layout.slide_template_p_7_01, 
			R.layout.slide_template_p_7_02
		},
		{
			R.layout.slide_template_p_8_01, 
			R.layout.slide_template_p_8_02,
			R.layout.slide_template_p_8_03
		}
	};
}
