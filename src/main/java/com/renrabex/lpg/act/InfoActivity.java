/*
 * Shows the terms of use in a WebView and closes only when the user taps the acceptance checkbox;
 * the back key stays on the page and raises an alert asking the user to read the terms. The page
 * language comes from the stored language preference, falling back to the device locale, and only
 * "fr" selects the French asset.
 */
package com.renrabex.lpg.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.renrabex.lpg.R;

import app.backup.PrefsStore;

import java.util.Locale;

public class InfoActivity extends Activity {
	
	private final String logTag = this.getClass().getSimpleName();
	 
	
	
	/**
	 * onBackPressed: tell user to read and accept CGU 
	 */
	@Override
	public void onBackPressed() {
		// Back never finishes this activity; the only way out is the checkbox listener set up in
		// onCreate.
		Log.d(logTag, "onBackPressed");
		
		// tell users to check CGU
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.alertTitleCheckCGU));
		alertDialog.setMessage(getString(R.string.alertMsgCheckCGU));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				});

		alertDialog.show();
	} 
	 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		 
	    // get language to display correct CGU
		final PrefsStore prefsStore = new PrefsStore();
	    // This key holds the language code that LoginDialog saves after a successful login.
	    String languageCode = prefsStore.getString("_Gallery_SubCatIndex");
		if (languageCode == null || languageCode.length() == 0)
			languageCode = Locale.getDefault().getLanguage();
	    // The comparison ignores case, so "FR" also matches; any other code, e.g. "de", gets the
	    // English page.
	    boolean frenchCgu = ("fr".compareToIgnoreCase(languageCode)==0);
	    String url = (frenchCgu) ? "file:///android_asset/cgu_2017_fr.html" : "file:///android_asset/cgu_20141023_en.html";   
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(url);
		
		CheckBox chkValidate = (CheckBox) findViewById(R.id.checkBoxValidate);
		chkValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click closes the screen, whether the box ends up checked or unchecked.
				finish();
			}
		});		
		
	}





 
}
