/*
 * Home screen shown after setup. onCreate wires the patient and settings buttons, then runs three
 * startup checks in order: a storage-encryption notice, a weekly update check and a 14-day backup
 * reminder; the two timed checks keep their timestamps in PrefsStore. Each onResume requires a
 * logged-in doctor, showing the login dialog and, once, an info screen (request code 9563), then
 * refreshes the title from the current doctor. onActivityResult handles the info screen's return
 * with a Wi-Fi warning and restores a backup for request code 9977. The back key is ignored, so
 * cancelling the login dialog is what closes this screen.
 */
package com.renrabex.lpg.act;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.patient.PatientListActivity;

import app.util.AppUtils;
import app.backup.BackupManager;
import app.backup.BackupTask;
import app.backup.LpgWorldSqliteDal;
import app.backup.PrefsStore;
import app.model.Doctor;
import app.update.version.check.VersionChecker;

import java.util.Date;
import java.util.List;

public class HomeActivity extends Activity implements View.OnClickListener {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Holds the dialog while it is showing. It is reset to null after a successful login, so the
	 * next showLoginDialog can create a new one, while repeated onResume calls do not stack
	 * dialogs.
	 */
	LoginDialog loginDialog=null;
	@Override
	public void onBackPressed() {
		//nop
	}
	
	private void checkAuthorization() {
		// Runs on every resume; with no current doctor it shows login, and if "_ShowCGU" reads 0
		// it also starts InfoActivity.
		if(LpgApp.getCurrentDoctor()==null) {
			showLoginDialog();
			Log.i(tag, "**** SHOW LOGIN DIALOG since LpgApp.getCurrentDoctor() == null");
			
			PrefsStore prefsStore = new PrefsStore();
			int cgu = prefsStore.getInt("_ShowCGU");
			if(cgu==0) { 
				Intent infoIntent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivityForResult(infoIntent, 9563);
				// The flag is written right after InfoActivity starts, not when it returns, so the
				// screen is shown only once even if the user leaves it early.
				prefsStore.putInt("_ShowCGU", 1);
				
			}
			
		}
	}
	
	private void checkEncryption(){
		Context context = getApplicationContext();
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		int status = 0;
		// getStorageEncryptionStatus exists from API 11; on older devices status stays 0 and no
		// dialog appears.
		if (Build.VERSION.SDK_INT >= 11) {
		status = dpm.getStorageEncryptionStatus();
		}
		       
			Log.i(tag, "Encrypted status:"+status);
		       
		// Any status above unsupported (0), that is inactive, activating or active, shows the
		// notice.
		if (status > 0) {
		AlertDialog wdialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		wdialog = builder.create();
		wdialog.setTitle(getString(R.string.dialog_encrypt_title));
		wdialog.setMessage(getString(R.string.dialog_encrypt_message));
		wdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.i(tag,"OK");
		}
		});
		wdialog.setIcon(R.drawable.icon_help);
		wdialog.show();
		}
	}
	
	private void checkVersion() {
		PrefsStore prefsStore = new PrefsStore();
		long lastCheckVersion = prefsStore.getLong("_LastVersionCheck");
		
		String realdate = DateFormat.format("dd/MM/yyyy hh:mm", new Date(lastCheckVersion)).toString();
		Log.i(tag, "lastCheckVersion : "+realdate);
		
		boolean isInit=false;
		// On the first run, now is stored and isInit forces an immediate check.
		if(lastCheckVersion==0) {
			lastCheckVersion = System.currentTimeMillis();
			prefsStore.putLong("_LastVersionCheck", lastCheckVersion );
			Log.i(tag, "lastCheckVersion = 0 : enregistrement dans le storage de la date actuelle");
			isInit=true;
		}
		
		if( isInit ||  
			System.currentTimeMillis() > lastCheckVersion + (1000*60*60*24*7) // > une semaine
		  ) {	
			Toast.makeText(this, "VERIFY_REVISION", Toast.LENGTH_SHORT).show();
			VersionChecker versionChecker = new VersionChecker(this, new Handler());
			versionChecker.setAutoCheck(true);
			versionChecker.startCheck();
			// The stored time is when the check was started, so the next check waits a week from
			// here.
			saveVersionCheckTime();
		} else {
			Log.i(tag, "lastCheckVersion : pas de VERIFICATION DE LA VERSION car on a verifie recemment");
		}
	}
	
	private void showSdCardWarning() {
		AlertDialog wdialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		wdialog = builder.create();
		wdialog.setTitle(getString(R.string.alertTitleCheckSDCard));
		wdialog.setMessage(getString(R.string.alertMsgCheckSDCard));
		wdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
		}
		});
		wdialog.show();
	}
	
	private void updateTitle() {
		String title = getString(R.string.title_activity_home);
		Doctor doctor = LpgApp.getCurrentDoctor();
		// With a doctor logged in, the title reads "company name / city"; otherwise the resource
		// title stays.
		if(doctor!=null) 
			title = String.format("%s %s / %s",doctor.getCompany(),doctor.getName(),doctor.getCity());
		
           
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(title);
	}
	
	
	private void askBackup() {
		AlertDialog wdialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		wdialog = builder.create();
		wdialog.setTitle(getString(R.string.alertTitleBackup));
		wdialog.setMessage(getString(R.string.alertMsgBackup));
		wdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Yes starts the backup; No only closes the dialog.
			runBackup();
		}
		});
		wdialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
		}
		});
		wdialog.setIcon(R.drawable.icon_help);
		wdialog.show();
	}
	
	private void runBackup() {
		String backupFullPath = LpgApp.backupDirectory();
		// A null or empty backup directory is treated as no storage available and shows the SD
		// card warning instead.
		if (backupFullPath == null || backupFullPath.length() == 0) {
			showSdCardWarning();
		} else {
			// Mise en place de la tache
			BackupTask backupTask = new BackupTask(this);
			// run
			backupTask.execute(backupFullPath);
		}
	}
	
	public void checkDataBackup() {
		PrefsStore prefsStore = new PrefsStore();
		long lastDateBackup = prefsStore.getLong("_LastDataBackup");
		
		String realdate = DateFormat.format("dd/MM/yyyy hh:mm", new Date(lastDateBackup)).toString();
		Log.i(tag, "lastDataBackup : "+realdate);
		
		boolean isInit=false;
		// On the first run, now is stored and isInit makes the reminder due at once.
		if(lastDateBackup==0) {
			lastDateBackup = System.currentTimeMillis();
			prefsStore.putLong("_LastDataBackup", lastDateBackup );
			Log.i(tag, "lastDataBackup = 0 : enregistrement dans le storage de la date actuelle");
			isInit=true;
		}
		
		if( isInit ||  
			System.currentTimeMillis() > lastDateBackup + (1000*60*60*24*14) // > 14 jours
		  ) {	
			Log.i(tag, "checkDataBackup : VERIFICATION DU BACKUP depasse l'intervalle defini");
			LpgWorldSqliteDal lpgWorldSqliteDal = new LpgWorldSqliteDal();
			List<?> patients = lpgWorldSqliteDal.searchPatients("");
			// The reminder is offered only when a search with an empty string returns at least one
			// patient.
			if(patients.size()>0) 
				askBackup();
			
		} else {
			Log.i(tag, "lastDataBackup : pas de SAUVEGARDE car on l'a faite recemment");
		}
	}
	
	public void saveVersionCheckTime() {
		PrefsStore prefsStore = new PrefsStore();
		prefsStore.putLong("_LastVersionCheck", System.currentTimeMillis() );
		Log.i(tag, "lastCheckVersion NOW : enregistrement dans le storage");
		
	}
	
	public void showLoginDialog() {
		if(this.loginDialog == null) {
			loginDialog = new LoginDialog(this, R.style.AppThemeLoginDialog);
			// The dialog is sized to 700 × 440 dp, converted to pixels for this device.
			loginDialog.getWindow().setLayout((int)AppUtils.dpToPx(getApplicationContext(), 700),
											  (int)AppUtils.dpToPx(getApplicationContext(), 440));
			loginDialog.setListener(new LoginDialog.ResultListener() {
				
				@Override
				public void onResult(int result) {
					// Cancelling login closes the home screen; results other than OK or CANCELED
					// leave loginDialog set.
					if(result==Activity.RESULT_CANCELED)
						finish();
					if(result==Activity.RESULT_OK) {
						updateTitle();
						loginDialog=null;
					}
				}
			});
			loginDialog.show();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		
		
		// 9563 is the code used for InfoActivity in checkAuthorization; the Wi-Fi warning appears
		// whatever resultCode is.
		if(requestCode==9563){ //returned from CGU DISPLAY
		    if(!AppUtils.isWifiConnected(this)){
				AlertDialog wdialog = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				wdialog = builder.create();
				wdialog.setTitle(getString(R.string.warning_title));
				wdialog.setMessage(getString(R.string.wifi_warn));
				wdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.i(tag,"OK");
					}
				});
				wdialog.setIcon(R.drawable.icon_help);
					wdialog.show();
			}
		}
		
		
		
		
		
		// Only RESULT_OK is handled: the RESULT_PATH extra goes to BackupManager.restoreBackup,
		// and a toast reports success or "Error".
		if(requestCode==9977){
			if (resultCode == RESULT_OK) {
				
			    Bundle results = data.getExtras();
			    String path = results.getString("RESULT_PATH");
			   
			    
			    BackupManager backupManager = new BackupManager();
			    boolean isBackupOk = backupManager.restoreBackup(path);
			    
			    if(isBackupOk==true) {
			    	Toast.makeText(this, getString(R.string.backup_restored), Toast.LENGTH_LONG).show();
			    } else {
			    	Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			    }
			} 
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.home);
            Button buttonPatient = (Button)findViewById(R.id.btn_patient);
            Button buttonSettings = (Button)findViewById(R.id.btn_settings);
            buttonPatient.setOnClickListener(this);
            buttonSettings.setOnClickListener(this);
            
	        // Startup dialogs come from onCreate, while the login check runs later in onResume.
	        checkEncryption();
            
            checkVersion();
            checkDataBackup();
            
           
            Log.i(tag, "onCreate - check backup");
  }
	  
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	super.onCreateOptionsMenu(menu);
	        // Returning false keeps the options menu from being shown.
	        return false;
	    }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_patient: 
								Intent patientIntent = new Intent(getApplicationContext(),PatientListActivity.class);
					            startActivity(patientIntent);
								break;
				case R.id.btn_settings: 
				                Intent settingsIntent = new Intent(getApplicationContext(),SettingsActivity.class);
					            startActivity(settingsIntent);
								break;
			}
			
		}
		
		@Override
		protected void onStart() {
			super.onStart();
		}
		
		@Override
	    protected void onResume() {
			super.onResume();
			Log.i(tag, "OnResume - check authorization");
			// Authorization is checked before the title refresh, so the title reflects whichever
			// doctor, if any, is current.
			checkAuthorization();
			updateTitle();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
		}
		
		
}
