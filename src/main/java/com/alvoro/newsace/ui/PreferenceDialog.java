/*
 * Shows the about screen without a title bar: the version string, a logo chosen by whether the app
 * is Pro, and a contact button. The button opens a plain-text send intent addressed to the contact
 * email, and shows a toast when no app can handle it.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoro.newsace.NewsAce;
import com.alvoro.newsace.R;

public class PreferenceDialog extends Activity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(Util.getVersionString());
        
        View contact = findViewById(R.id.contact_button);
        contact.setOnClickListener(this);
    
        ImageView img = (ImageView)findViewById(R.id.newsace_logo);
        img.setImageResource(NewsAce.isPro() ? R.drawable.newsace_logo_pro : R.drawable.newsace_logo);
    }

	@Override
    public void onClick(View v)
    {
	    int id = v.getId();
	    // A click does nothing when the contact email is null or empty.
	    if (id == R.id.contact_button && !TextUtils.isEmpty(NewsAce.mContactEmail)) {
	        Intent i = new Intent(Intent.ACTION_SEND);
	        i.setType("text/plain");
	        i.putExtra(Intent.EXTRA_EMAIL, new String[] { NewsAce.mContactEmail });
	        try {
	            startActivity(i);
	        } catch (ActivityNotFoundException e) {
	            Toast.makeText(this, R.string.no_mail_client, Toast.LENGTH_LONG).show();
	        }
	    }
	}
}
