/*
 * Lets the user pick a country and a language, pre-selecting saved values or the device locale,
 * and on OK writes both to PrefsStore and LpgApp. On first launch it then opens HomeActivity. When
 * started with FROM_SETTINGS set to 1 it shows a Cancel button and just returns a result. onCreate
 * must find both spinners before populateSpinners runs.
 */
package com.renrabex.lpg.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renrabex.lpg.R;

import app.util.CountryNames;
import app.backup.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryChooseActivity extends Activity {
	Spinner countrySpinner, languageSpinner;
	/**
	 * Set only in onCreate from the FROM_SETTINGS extra; it decides whether Cancel is visible and
	 * whether OK starts HomeActivity.
	 */
	boolean fromSettings;
	private final String tag = this.getClass().getSimpleName();
	
	@SuppressWarnings("unchecked")
	private void populateSpinners() {
		List spinnerArray = new ArrayList<String>();
		
		for (String name : CountryNames.NAMES) {
			// Skips empty names and drops duplicates, so each country appears once in the list.
			if (name.length() > 0 && spinnerArray.contains(name) == false) 
				spinnerArray.add(name);
		}
		
		// The sort is case-insensitive, and indexOf below works on this sorted order, so selection
		// positions match what the adapter shows.
		Collections.sort(spinnerArray, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        countrySpinner.setAdapter(countryAdapter);
    
        PrefsStore prefsStore = new PrefsStore();
        //COUNTRY
        String selectedCountry = prefsStore.getString("_Gallery_TabIndex"); 
        // With nothing saved, it falls back to the device country's display name, e.g. "France".
        // That name is selected only if it matches a list entry exactly; otherwise the spinner
        // keeps its first item.
        if(selectedCountry==null || selectedCountry.length()==0)
        	selectedCountry = Locale.getDefault().getDisplayCountry();
    	if(spinnerArray.contains(selectedCountry)) {
    		countrySpinner.setSelection(spinnerArray.indexOf(selectedCountry));	
    	}
	    //LANGUAGE
	    String selectedLang = prefsStore.getString("_Gallery_SubCatIndex"); 
	    // The language falls back to the device's ISO language code, e.g. "fr".
	    if(selectedLang==null|| selectedLang.length()==0)
	    	selectedLang = Locale.getDefault().getLanguage();

	    // Positions 0–7 must stay in step with the switch in saveSelection. The comparison ignores
	    // case, so "FR" matches; an unlisted code leaves the spinner's current selection
	    // untouched.
	    if("fr".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(0);	
		if("en".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(1);	
		if("it".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(2);			
		if("nl".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(3);
		if("es".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(4);
        if("de".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(5);
        if("pl".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(6);
        if("ko".compareToIgnoreCase(selectedLang)==0) languageSpinner.setSelection(7);

	}
	
	
    private void saveSelection() {
    	String selectedCountry;
    	selectedCountry = countrySpinner.getSelectedItem().toString();
    	// "fr" is kept for any position outside 0–7.
    	String selectedLang = "fr";
    	switch(languageSpinner.getSelectedItemPosition()) {
    		case 0: selectedLang = "fr"; break;
    		case 1: selectedLang = "en"; break;
    		case 2: selectedLang = "it"; break;
    		case 3: selectedLang = "nl"; break;
    		case 4: selectedLang = "es"; break;
    		case 5: selectedLang = "de"; break;
    		case 6: selectedLang = "pl"; break;
            case 7: selectedLang = "ko"; break;
    	}
        PrefsStore prefsStore = new PrefsStore();
        // These are the same keys populateSpinners reads, so reopening the screen shows this
        // choice.
        prefsStore.putString("_Gallery_TabIndex", selectedCountry);
        prefsStore.putString("_Gallery_SubCatIndex", selectedLang);
        
        LpgApp.setLanguage(selectedLang);
        LpgApp.setCountry(selectedCountry);
        
        
    }
    
    private void openHome() {
    	// When opened from settings, finish() alone takes the user back to the caller.
    	if(fromSettings==false) {
	    	Intent homeIntent = new Intent(this, HomeActivity.class);
	        startActivity(homeIntent);
    	}
    	
    }
    
    public void onClick(View view) {
		switch (view.getId()) {
			// Cancel saves nothing and reports RESULT_CANCELED.
			case R.id.btnCancel:
				setResult(Activity.RESULT_CANCELED);
				finish();	
			break;
			case R.id.btnOK:
	    		// Saving comes first, so the new values are stored before HomeActivity starts and
	    		// the result is set.
	    		saveSelection();
	    		openHome();
	    		setResult(Activity.RESULT_OK);
	    		finish();
			break;
		}
	    
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.country_choose);
        countrySpinner  = (Spinner)findViewById(R.id.spinnerCountry);
        languageSpinner = (Spinner)findViewById(R.id.spinnerLang);
        populateSpinners();

        // The flag is set only when the extra exists and equals the int 1; a missing key or any
        // other value keeps the first-launch behaviour.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
        	if(getIntent().getExtras().containsKey("FROM_SETTINGS") && 
        	   getIntent().getExtras().getInt("FROM_SETTINGS")==1) {
        			fromSettings = true;
        	} 
        }
        
        if(fromSettings==false)
        	findViewById(R.id.btnCancel).setVisibility(View.GONE);
        
        
    }
    
}
