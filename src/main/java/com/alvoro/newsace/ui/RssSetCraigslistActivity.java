/*
 * Lets the user pick a Craigslist city through three chained spinners (continent, then state, then
 * city), each filled from CraigsList lists. An incoming "cityStr" extra of the form
 * continent:state:city preselects the matching entries. Changing the continent reloads the state
 * list, and changing the state reloads the city list, with each level keeping its earlier
 * preselected name when it is present. The pref button returns the chosen "cityStr" and its
 * "cityUrl" with RESULT_OK, while the back key returns RESULT_CANCELED.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.CraigsList;

import java.util.ArrayList;

public class RssSetCraigslistActivity extends Activity {

    private Context mContext;

    private String mContinent;

    private String mState;

    private String mCity;

    private Spinner mContinentList;

    private Spinner mStateList;

    private Spinner mCityList;

    private ArrayList<String> mContinentStrs;

    private ArrayList<String> mStateStrs;

    private ArrayList<String> mCityStrs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.rss_cr_set_activity_layout);

        Button prefBtn = (Button) findViewById(R.id.pref_btn);
        prefBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();

                // Rebuilds the same colon-joined format that loadCLInfo parses, for example
                // "Asia:Japan:Tokyo", from the currently selected position of each spinner.
                String newCities = String.format("%s:%s:%s", mContinentStrs.get(mContinentList
                        .getSelectedItemPosition()), mStateStrs.get(mStateList
                        .getSelectedItemPosition()), mCityStrs.get(mCityList
                        .getSelectedItemPosition()));

                String cityUrl = CraigsList.getInstance().getCityUrl(
                        mContinentStrs.get(mContinentList.getSelectedItemPosition()),
                        mStateStrs.get(mStateList.getSelectedItemPosition()),
                        mCityStrs.get(mCityList.getSelectedItemPosition()));

                i.putExtra("cityStr", newCities);
                i.putExtra("cityUrl", cityUrl);

                setResult(Activity.RESULT_OK, i);

                finish();
            }
        });

        Intent i = getIntent();
        String city = i.getStringExtra("cityStr");

        loadCLInfo(city);

    }

    /**
     * A non-empty city must contain at least two colons, or reading the parts throws
     * ArrayIndexOutOfBoundsException; an empty or null city leaves all three names unset.
     */
    private void loadCLInfo(String city) {
        if (!TextUtils.isEmpty(city)) {
            String[] cities = city.split(":");
            mContinent = cities[0];
            mState = cities[1];
            mCity = cities[2];
        }

        mContinentList = (Spinner) findViewById(R.id.continentList);
        mStateList = (Spinner) findViewById(R.id.stateList);
        mCityList = (Spinner) findViewById(R.id.cityList);

        mContinentStrs = CraigsList.getInstance().getContinentList();
        ArrayAdapter<String> continentArrayAdapter = new ArrayAdapter<String>(mContext,
                R.layout.cr_list_item, mContinentStrs);
        mContinentList.setAdapter(continentArrayAdapter);
        if (!TextUtils.isEmpty(mContinent)) { // has selection
            // The loop does not stop at the first match, so if a name appears twice, the last
            // occurrence is selected.
            for (int i = 0; i < mContinentStrs.size(); i++) {
                if (mContinentStrs.get(i).equals(mContinent)) {
                    mContinentList.setSelection(i);
                }
            }
        }
        // The state listener is attached only inside this callback, so the state and city lists
        // stay unset until the continent spinner reports its first selection.
        mContinentList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The list is read by the spinner's current position rather than by the callback's
                // position argument.
                mStateStrs = CraigsList.getInstance().getStateList(
                        mContinentStrs.get(mContinentList.getSelectedItemPosition()));
                ArrayAdapter<String> stateArrayAdapter = new ArrayAdapter<String>(mContext,
                        R.layout.cr_list_item, mStateStrs);
                mStateList.setAdapter(stateArrayAdapter);
                // mState is never cleared, so after the user changes continent, the original state
                // is reselected whenever the new list contains it; mCity is handled the same way
                // below.
                if (!TextUtils.isEmpty(mState)) { // has selection
                    for (int i = 0; i < mStateStrs.size(); i++) {
                        if (mStateStrs.get(i).equals(mState)) {
                            mStateList.setSelection(i);
                        }
                    }
                }
                mStateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        mCityStrs = CraigsList.getInstance().getCityList(
                                mContinentStrs.get(mContinentList.getSelectedItemPosition()),
                                mStateStrs.get(mStateList.getSelectedItemPosition()));
                        ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<String>(mContext,
                                R.layout.cr_list_item, mCityStrs);
                        mCityList.setAdapter(cityArrayAdapter);
                        if (!TextUtils.isEmpty(mCity)) { // has selection
                            for (int i = 0; i < mCityStrs.size(); i++) {
                                if (mCityStrs.get(i).equals(mCity)) {
                                    mCityList.setSelection(i);
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Back finishes with RESULT_CANCELED and consumes the key; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_CANCELED);
            finish();
            ret = true;
            break;

        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;

    }

}
