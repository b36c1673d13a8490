/*
 * Settings screen whose single onClick dispatches every button: doctor profile, logout, external
 * links, terms, documentation PDFs, the consent form e-mail, backup, restore and language choice.
 * PDFs are copied from the APK assets into the app's external "pdf" folder and handed to other
 * apps through a FileProvider URI with a read grant. Backup and restore need a backup directory
 * and show an alert when none is available. Restore and language choice use startActivityForResult
 * with codes 9977 and 4542, which onActivityResult handles.
 */
package com.renrabex.lpg.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.doctor.DoctorViewActivity;
import com.renrabex.lpg.controls.FileDialog;

import app.util.AppUtils;
import app.backup.BackupTask;
import app.backup.RestoreTask;
import app.model.Doctor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity implements View.OnClickListener {
    private final String logTag = this.getClass().getSimpleName();
 
 	
	/**
	 * Copies in 1024-byte chunks until read returns -1; it leaves both streams open for the caller
	 * to close.
	 */
	private void copyStream(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[1024];
		int bytes;
		while (true) {
			bytes = from.read(buffer);
			if (bytes == -1) {
				return;
			}
			to.write(buffer, 0, bytes);
		}
	}
	
	private void showNoSdCardDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alertTitleCheckSDCard));
		alertDialog.setMessage(getString(R.string.alertMsgCheckSDCard));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}
    
	
	/**
	 * Copies the asset only when no file exists yet, so an existing copy is reused unchanged, then
	 * opens it in a PDF viewer.
	 */
	private void openPdfAsset(String asset) {
        AssetManager assetManager = getAssets();
  		File outFile = new File(LpgApp.getExternalDirectory("pdf"), asset);
  		if (!outFile.exists()) {
			try {
				InputStream in = assetManager.open(asset);
				OutputStream out = new FileOutputStream(outFile);
				try {
					copyStream(in, out);
					out.flush();
				} finally {
					// Both streams are closed in the finally block, whether the copy succeeded or
					// threw.
					in.close();
					out.close();
				}
			} catch (Exception e) {
			    Log.e("tag", e.getMessage());
			    // a partial copy would be kept and never copied again
			    outFile.delete();
			}          			    
  		}
  		
  		// viewer
  		Intent intent = new Intent(Intent.ACTION_VIEW);
  		File file = new File(outFile.getAbsolutePath());  
  	    // The authority must match the provider declared for the app; the read grant lets the
  	    // external viewer open the content URI.
  	    Uri outputFileUri = FileProvider.getUriForFile(this, "com.renrabex.lpg.fileprovider", file);
  		intent.setDataAndType(outputFileUri, "application/pdf");
  		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  		startActivity(intent);		
	}
 
	
	/**
	 * Sends only when a network is available, otherwise shows the network alert. The recipient
	 * array holds one address, which is an empty string when the doctor has no e-mail.
	 */
	private void emailFile(String emailTo, String assetPdf) {
		                
		if (AppUtils.isNetworkConnected(this))
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");	
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.renrabex.lpg.fileprovider", new File(assetPdf)));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[] {emailTo});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.use_of_image));
	 		// Always wrapped in a chooser so the user picks the mail app.
	 		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_with)));
		} 
		else showNetworkError();		
	}	

	
	private void emailConsentForm() {		
		
		String emailTo = "";
		Doctor doctor = LpgApp.getCurrentDoctor();
		if (doctor!=null && doctor.getEmail()!=null)
			emailTo = doctor.getEmail(); 
		
		// Selects the French form only when the language is exactly "fr", otherwise the English
		// one.
		String asset = (LpgApp.isFrench()) ? "droit_a_l_image_lpg.pdf" : "use_of_image.pdf";
		// The attachment path below is built from the same directory and asset name used for this
		// copy.
		AppUtils.copyAssetFile(LpgApp.getAppContext(), asset, LpgApp.getExternalDirectory("pdf"));
		File pdf = new File(LpgApp.getExternalDirectory("pdf"), asset);
		emailFile(emailTo, pdf.getAbsolutePath());
 		
	}	
	
	private void showNetworkError() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alertTitleNetwork));
		alertDialog.setMessage(getString(R.string.alertMsgNetwork));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i(logTag, "OK");
					}
				});
		alertDialog.setIcon(R.drawable.icon_help);
		alertDialog.show();
	}		
	

	private void backupData() {
		String backupDir = LpgApp.backupDirectory();
		// A null or empty path means no external storage is available, so the user gets the
		// storage alert instead of a task.
		if (backupDir == null || backupDir.length() == 0) {
			showNoSdCardDialog();
		} else {		
			new BackupTask(this).execute(backupDir);
		}
	}
	
	
	private void restoreData() {
		String backupDir = LpgApp.backupDirectory();
		if (backupDir == null || backupDir.length() == 0) {
			showNoSdCardDialog();
		} else {			
			// pick the backup file to restore
			Intent openDbFileIntent = new Intent(this, FileDialog.class);        
			// FileDialog starts in the backup folder, lists only files matching the "backup"
			// format filter and does not allow choosing a directory.
			openDbFileIntent.putExtra("START_PATH", backupDir);
			openDbFileIntent.putExtra("SELECTION_MODE", 1); 
			openDbFileIntent.putExtra("CAN_SELECT_DIR", false);
			openDbFileIntent.putExtra("FORMAT_FILTER", new String[] {"backup"});
			// 9977 must match the restore case in onActivityResult.
			startActivityForResult(openDbFileIntent, 9977);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		switch (requestCode) {	
			// Result from the language screen: finishing and relaunching with the same intent
			// rebuilds the screen with the newly applied resources.
			case 4542:
				if (resultCode == Activity.RESULT_OK) {
					// reload the screen so the language change takes effect
					Intent intent= getIntent();
					finish();
					startActivity(intent);
				}
				break;
			case 9977:
				if (resultCode == Activity.RESULT_OK) {
					// RESULT_PATH carries the backup file picked in FileDialog and is passed to
					// RestoreTask.
					String restorePath = data.getExtras().getString("RESULT_PATH");
					new RestoreTask(this).execute(restorePath);
				}
				break;
		}		
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_doctor:
			Intent docIntent = new Intent(getApplicationContext(), DoctorViewActivity.class);
			startActivity(docIntent);
			break;
			
		case R.id.btn_logout:
			// Clears the global doctor, so getCurrentDoctor returns null afterwards, and closes
			// settings.
			LpgApp.setCurrentDoctor(null);
			finish();						
			break;
			
		case R.id.btn_facebook:
			Intent fbIntent = new Intent(Intent.ACTION_VIEW);
			fbIntent.setData(Uri.parse("https://www.facebook.com/examplecompany"));
			startActivity(fbIntent);		
			break;
		case R.id.btn_website:
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse("http://www.product.example"));
			startActivity(webIntent);		
			break;
			
		case R.id.btn_pdf: 
			emailConsentForm();
			break;
		case R.id.btn_cgu: 
			startActivity(new Intent(getApplicationContext(), InfoActivity.class));
			break;			
		case R.id.btn_doc:
			// English is the default and each later check overrides it; since the language is one
			// code, at most one check matches, e.g. "de" selects the German file.
			String asset = "doc_lpg_scan_v1.4_en.pdf";
			if(LpgApp.isFrench()) asset = "doc_lpg_scan_v1.4_fr.pdf";
			if(LpgApp.isLanguage("es")) asset = "doc_lpg_scan_v1.4_es.pdf";
			if(LpgApp.isLanguage("nl")) asset = "doc_lpg_scan_v1.4_nl.pdf";
			if(LpgApp.isLanguage("it")) asset = "doc_lpg_scan_v1.4_it.pdf";
			if(LpgApp.isLanguage("de")) asset = "doc_lpg_scan_v1.4_de.pdf";
			if(LpgApp.isLanguage("pl")) asset = "doc_lpg_scan_v1.4_pl.pdf";		
			openPdfAsset(asset);
			break;		
		case R.id.btn_book_pdf:
			String assetBook = "book.pdf";
			openPdfAsset(assetBook);
			break;					

		case R.id.btn_Backup:
			backupData();
			break;
		case R.id.btn_Restore:
			restoreData();
			break;	
		case R.id.btn_Language:
			Intent languageIntent= new Intent(this, CountryChooseActivity.class);
			languageIntent.putExtra("FROM_SETTINGS", 1);
			// 4542 routes the result to the relaunch case in onActivityResult.
			startActivityForResult(languageIntent, 4542);						
			break;				
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		findViewById(R.id.btn_doctor).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);		
		findViewById(R.id.btn_facebook).setOnClickListener(this);	
		findViewById(R.id.btn_website).setOnClickListener(this);	
		findViewById(R.id.btn_pdf).setOnClickListener(this);
		findViewById(R.id.btn_cgu).setOnClickListener(this);
		findViewById(R.id.btn_doc).setOnClickListener(this);
		findViewById(R.id.btn_Backup).setOnClickListener(this);
		findViewById(R.id.btn_Restore).setOnClickListener(this);
		findViewById(R.id.btn_Language).setOnClickListener(this);
		findViewById(R.id.btn_book_pdf).setOnClickListener(this);
		
		//display back button(home) on actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//display app name
		String appName = AppUtils.getAppName(this);
		TextView appNameView = (TextView) findViewById(R.id.tvApp);
		appNameView.setText(appName);
	}
	
	//display back button(home) on actionbar & handle click on back button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up acts like back here: finishing returns to the previous screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}					
	
	
}
