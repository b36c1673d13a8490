/*
 * Shows the review screen for one evaluation passed in the launching intent. It loads the patient
 * from the local database and fills protocol, duration and cosmetic spinners from string-array
 * resources chosen by evaluation type and patient gender. It then preselects suggestions computed
 * by the evaluation and lets the user save, build and email a PDF, or email the evaluation photos.
 * onCreate runs a fixed sequence: setupSpinners wires listeners, updatePanel1 and updatePanel2
 * load the shared arrays and adapters, updateProtocols picks suggestions and replays saved
 * answers, and updateCosmetics toggles fixed cosmetic rows. Spinner listeners write positions back
 * into the evaluation's answer map, which restoreSelections reads the next time the screen opens.
 */
package com.renrabex.lpg.act.eval;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.HomeActivity;
import com.renrabex.lpg.act.LpgApp;

import app.util.AppUtils;
import app.util.UiHelper;
import app.model.Doctor;
import app.model.ProtocolRecommendation;
import app.model.AnswerMap;
import app.model.Visit;
import app.backup.LpgWorldSqliteDal;
import app.backup.PdfCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Lint's API-level check is switched off for the whole class, so calls such as setBackground and
 * getActionBar are not flagged against the minimum SDK. canUseExternalStorage holds the only
 * explicit SDK_INT test in this class.
 */
@SuppressLint("NewApi")
public class EvalReviewActivity extends Activity implements View.OnClickListener {

	/**
	 * Log tag shared by every Log call in this class except the one in updatePanel2, which passes
	 * its own literal tag.
	 */
	private final String tag = this.getClass().getSimpleName();

    // TODO remplacer avec un hashmap
	private TextView durationClassic1, durationClassic2, durationExpress1, durationExpress2;
	/**
	 * The two classic and two express spinners hold the four protocol suggestions; their listeners
	 * store positions under adviceKey1 to adviceKey4, in that order.
	 */
	private Spinner spinnerClassic1, spinnerClassic2, spinnerExpress1, spinnerExpress2;
	/**
	 * For body reviews the three cosmetic spinners share one adapter; for face reviews only the
	 * first is bound and the other two are hidden or left without an adapter.
	 */
	private Spinner spinnerCosmetic1, spinnerCosmetic2, spinnerCosmetic3;
	/**
	 * Visit-count spinner; the text of its selection, not its position, is stored under
	 * VISIT_COUNT.
	 */
	private Spinner spinnerVisitCount;
	/**
	 * Wrappers of the three cosmetic spinners. updatePanel2 and updateProtocols toggle their
	 * visibility, and the PDF action reads that visibility to decide which cosmetic choices to
	 * export.
	 */
	private LinearLayout layoutCosmetic1, layoutCosmetic2, layoutCosmetic3;
    /**
     * Help buttons beside the cosmetic spinners; all three show the advice texts last chosen by
     * updateCosmeticSelection and differ only in where the popup appears.
     */
    private Button helpButtonSpinner1, helpButtonSpinner2, helpButtonSpinner3;


	// Cache des protocols du back end
	private String[] expressProtocols = null;
	/**
	 * Copy of expressProtocols with the other-suggestion string appended, built in updatePanel1
	 * and bound to spinnerExpress2, so its last index always holds the other entry.
	 */
	private String[] expressProtocolsFace = null;
	private String[] classicProtocols = null;
	/**
	 * Copy of classicProtocols with the other-suggestion string appended, bound to
	 * spinnerClassic2; updateProtocols selects length - 1 when it wants the other entry.
	 */
	private String[] classicProtocolsWithOther = null;
	/**
	 * Cosmetic option lists, one per spinner. updatePanel1 fills all three, updatePanel2 reassigns
	 * the first, and updateProtocols maps suggested strings to positions in them.
	 */
	private String[] cosmeticOptions1 = null;
	private String[] cosmeticOptions2 = null;
	private String[] cosmeticOptions3 = null;

	// Cache des duree d'application du back end
	// un terrible hack a FIXER! 
	private String[] expressDurations = null;
	/**
	 * Durations for the second express and second classic spinners, loaded in updatePanel1 from
	 * the same resource arrays as expressDurations and classicDurations.
	 */
	private String[] expressDurationsFace = null;
	private String[] classicDurations = null;
	private String[] classicDurationsFace = null;

	// L'evaluation courante
	ProtocolRecommendation evaluation;
	
	// Le patient courant
	private Visit patient;

    /**
     * Answer-map keys for the positions of spinnerClassic1, spinnerClassic2, spinnerExpress1 and
     * spinnerExpress2, in that order; saveSpinnerSelection writes them and restoreSelections reads
     * them back.
     */
    private final static String adviceKey1 = "ENDERMO_ADVICE_1";
    private final static String adviceKey2 = "ENDERMO_ADVICE_2";
    private final static String adviceKey3 = "ENDERMO_ADVICE_3";
    private final static String adviceKey4 = "ENDERMO_ADVICE_4";

	/**
	 * Free-text comment. Its contents reach the evaluation only through saveComment, which the
	 * back-home, save and PDF actions call before doing anything else.
	 */
	private EditText commentField;
	/**
	 * Absolute path of the PDF, built once in onCreate as pdfName plus .pdf inside the directory
	 * LpgApp.getExternalDirectory returns for pdf. sendPdfEmail attaches the file found at this
	 * path.
	 */
	private String pdfPath;
	/**
	 * File name without extension, also handed to PdfCreator under the pdfFilename key.
	 */
	private String pdfName;

    /**
     * Screen positions of the help buttons, indexed as cacheHelpButtonPositions assigns them.
     * Slots 0 to 19 get filled and the remaining slots stay null. onClick reads the slot for the
     * tapped button to place its popup.
     */
    private Point[] helpButtonPoints = new Point[30];
    /**
     * Advice texts shown by the three spinner help buttons, set by updateCosmeticSelection from
     * the current cosmetic choice; they stay null until that method first assigns them.
     */
    private String cosmeticAdvice1, cosmeticAdvice2, cosmeticAdvice3;

    /**
     * Looks up each spinner and attaches its listener. Listeners also run for selections made in
     * code, so the setSelection calls in updateProtocols and restoreSelections flow through them
     * too, updating durations and stored answers. Only the visit-count spinner gets its adapter
     * here; the protocol and cosmetic adapters are set later by updatePanel1 and updatePanel2.
     */
    private void setupSpinners() {

        spinnerClassic1 = (Spinner) findViewById(R.id.spinnerProtocolClassic1);
        spinnerClassic1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Log.i(tag, "classic1 position " + position);
                // The duration is read from classicDurations at the same position, so that array
                // must stay index-aligned with classicProtocols. setSprayVisibility runs for both
                // classic spinners.
                setDurationText(classicDurations, position, durationClassic1);
                setSprayVisibility(position);
                saveSpinnerSelection(adviceKey1, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerClassic2 = (Spinner) findViewById(R.id.spinnerProtocolClassic2);
        spinnerClassic2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // This spinner lists classicProtocolsWithOther. When classicDurationsFace is only
                // as long as classicProtocols, the appended other position is past its end and
                // setDurationText blanks the field.
                setDurationText(classicDurationsFace, position, durationClassic2);
                setSprayVisibility(position);
                saveSpinnerSelection(adviceKey2, position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerExpress1 = (Spinner) findViewById(R.id.spinnerProtocolExpress1);
        spinnerExpress1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                    // The list of this spinner has no appended entry, so every position is a real
                    // express protocol.
                    setDurationText(expressDurations, position, durationExpress1);
                    saveSpinnerSelection(adviceKey3, position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerExpress2 = (Spinner) findViewById(R.id.spinnerProtocolExpress2);
        spinnerExpress2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                    // Picking the appended other entry gives a position equal to
                    // expressProtocols.length, which blanks the duration when expressDurationsFace
                    // has that same length.
                    setDurationText(expressDurationsFace, position, durationExpress2);
                    saveSpinnerSelection(adviceKey4, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerCosmetic1 = (Spinner) findViewById(R.id.spinnerCosmetic1);
        spinnerCosmetic1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // All three cosmetic spinners route their position to updateCosmeticSelection, so
                // the advice texts follow whichever cosmetic spinner changed last.
                updateCosmeticSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerCosmetic2 = (Spinner) findViewById(R.id.spinnerCosmetic2);
        spinnerCosmetic2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                updateCosmeticSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        spinnerCosmetic3 = (Spinner) findViewById(R.id.spinnerCosmetic3);
        spinnerCosmetic3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                updateCosmeticSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerVisitCount = (Spinner) findViewById(R.id.spinnerVisitCount);
        // The same resource array is read again in restoreSelections to map the stored text back
        // to a position, so both reads must use one array.
        String[] visitCounts = getResources().getStringArray(R.array.eval_review_number_visits);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, R.id.spinner_item_tv, visitCounts);
        spinnerVisitCount.setAdapter(spinnerArrayAdapter);

        spinnerVisitCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Stores the selected text rather than its position.
                saveVisitCount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Returns whether WRITE_EXTERNAL_STORAGE is currently granted to this app.
     */
    private boolean hasStoragePermission()
    {
        int result= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
       if (result==PackageManager.PERMISSION_GRANTED) return true;
       else return false;
    }





    /**
     * When Android reports that a rationale should be shown, only a long toast appears and no
     * request is made. Otherwise the system dialog is requested with code 100, which
     * onRequestPermissionsResult matches.
     */
    private void requestStoragePermission()
    {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, getString(R.string.permission_dialog_fallback), Toast.LENGTH_LONG).show();
        } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);

        }
    }



    /**
     * Returns true only when external storage is mounted and, on API 23 and later, the write
     * permission is already granted. A missing permission triggers a request and returns false at
     * once, so the email action that called it does nothing this time and has to be started again
     * after the user answers.
     */
    public boolean canUseExternalStorage() {

        boolean externalStorageAvailable = false;


//		first Test="mounted" do not change
        String state = Environment.getExternalStorageState();
        Log.i(tag, "2019 checkFilePermission");

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            Log.i(tag, "2019 checkFilePermission-if media");
            // Before API 23 permissions are granted at install time, so a mounted volume is
            // enough.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                externalStorageAvailable = true;
            } else {
                Log.i(tag, "2019 checkFilePermission-if sdk 23");
                if (hasStoragePermission()) {
                    Log.i(tag, "2019 checkFilePermission-if check permission OK");
                    externalStorageAvailable = true;
                } else {
                    Log.i(tag, "2019 checkFilePermission-if check permission NOT OK");
                    requestStoragePermission();

                }
            }
        }

        return externalStorageAvailable;


    }

    /**
     * Handles the answer to the request coded 100. Both outcomes are only logged and nothing is
     * retried, and any other request code falls through the switch untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
        case 100 :
            // An empty result array, which Android returns when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // can use local drive
                Log.i(tag, "2019 Permission Granted, Now you can use local drive .");

            }else {


                // Cannot access local drive
                Log.i(tag, "2019 Permission Denied, You cannot use local drive .");
            }
            break;

        }

        }

    /**
     * Stamps the evaluation with the current time, writes it through LpgWorldSqliteDal and shows a
     * toast. Returns false and does nothing when no evaluation arrived with the intent; the save
     * button is disabled only on true.
     */
    private boolean saveEvaluation() {
		if (evaluation != null) {
			evaluation.setDate(new Date());
			new LpgWorldSqliteDal().saveEvaluation(evaluation);
            Toast.makeText(this, getString(R.string.eval_saved), Toast.LENGTH_SHORT).show();
            return true;
		}
        return false;
	}

	/**
	 * Sends one attachment through any app that handles ACTION_SEND, behind two gates. Without a
	 * network connection it shows the alert from showNetworkDialog. Without storage access from
	 * canUseExternalStorage nothing is sent, beyond a possible permission prompt.
	 */
	private void sendEmail(String recipient, String attachmentPath) {

		//if network, call method to send mail
		//if no network, display alert box of no network connection
		if(AppUtils.isNetworkConnected(this))
		{


            if (canUseExternalStorage()) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");

                File attachmentFile = new File(attachmentPath);
                Log.i(tag, "Email attachment File :" + attachmentPath + " / file exists ?" + attachmentFile.exists());

                // The file is shared as a content URI from the FileProvider with this authority,
                // which must match the provider declared for the app. A path outside that
                // provider's configured roots makes getUriForFile throw IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, "com.renrabex.lpg.fileprovider", attachmentFile);

                //we added the 2 flags

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // These grants let the chosen mail app open the content URI, which it could not
                // read through the file path alone.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //finished adding the flags to the intent

                intent.putExtra(Intent.EXTRA_STREAM, uri);

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.your_evaluation));
                // Wraps the intent in a chooser titled by send_email_with, so the user picks the
                // mail app each time.
                startActivity(Intent.createChooser(intent, getString(R.string.send_email_with)));

            }

		}
		else
		{
			showNetworkDialog();
		}


	}

	/**
	 * Works like sendEmail but sends every path through ACTION_SEND_MULTIPLE with a list of
	 * content URIs, and uses message as the subject. An empty path list still opens the chooser,
	 * only with no attachments.
	 */
	private void sendEmailWithAttachments(String recipient, String message, List<String> attachmentPaths) {

		//if network, call method to send mail
		//if no network, display alert box of no network connection
		if(AppUtils.isNetworkConnected(this))
		{
            if (canUseExternalStorage()) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");

                ArrayList<Uri> files = new ArrayList<Uri>();

                for (String attachmentPath : attachmentPaths) {
                    File attachmentFile = new File(attachmentPath);
                    Uri uri = FileProvider.getUriForFile(this, "com.renrabex.lpg.fileprovider", attachmentFile);
                    files.add(uri);
                }

                //we added the 2 flags

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //finished adding the flags to the intent

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                intent.putExtra(Intent.EXTRA_SUBJECT, message);
                startActivity(Intent.createChooser(intent, getString(R.string.send_email_with)));

            }

		}
		else
		{
			showNetworkDialog();
		}


	}

	/**
	 * Emails the PDF at pdfPath to the patient's own address and does nothing unless both
	 * evaluation and patient exist. In this class it runs only after PdfCreator.createPdf returns
	 * true.
	 */
	private void sendPdfEmail() {
		if (evaluation != null && patient != null) {
			String email = patient.getEmail();
			sendEmail(email, pdfPath);
		}
	}

	/**
	 * Unlike the PDF, the photos go to the current doctor's address; with no current doctor
	 * nothing is sent.
	 */
	private void sendPicturesEmail() {
		if (evaluation != null && patient != null) {
			Doctor doctor = LpgApp.getCurrentDoctor();
			if (doctor != null) {
				String email = doctor.getEmail();
				// Evaluation type 1 picks the body label and every other value picks the face
				// label.
				String type = getString((evaluation.getType() == 1) ? R.string.eval_body : R.string.eval_face);
				// The subject reads "<pictures text> / <last name> <first name> / <body or face>", and
				// the attachments are the paths returned by getPhotos.
				sendEmailWithAttachments(email, getString(R.string.eval_review_pictures) + " / " + patient.getLastName() + " " + patient.getFirstName() + " / " + type, evaluation.getPhotos());
			}
		}
	}

	/**
	 * Shows durations[index] followed by a double-quote mark, or blanks the field when the array
	 * is null or the index lies outside 0 to length - 1. For example durations {"20","35"} with
	 * index 1 gives 35", while index 2 or -1 gives an empty field, which is how negative not-found
	 * positions end up blank.
	 */
	private void setDurationText(String[] durations, int index, TextView textView) {
		if (index >= 0 && durations != null && index < durations.length) {
			textView.setText(durations[index] + "\"");
		} else {
            textView.setText("");
        }
	}

	/**
	 * Puts the patient's toString text in the action bar, and does nothing unless both evaluation
	 * and patient exist.
	 */
	private void updateTitle() {

		if (evaluation != null && patient != null) {
			String title = patient.toString();
			getActionBar().setTitle(title);
		}


	}

	/**
	 * Shows a one-button alert about the missing connection; its OK button only logs and the
	 * dialog then closes.
	 */
	private void showNetworkDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alertTitleNetwork));
		alertDialog.setMessage(getString(R.string.alertMsgNetwork));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(tag, "OK");

			}
		});
		alertDialog.setIcon(R.drawable.icon_help);
		alertDialog.show();
	}

	// ! WARNING GENDER AND PART CAN BE CONFUSED HERE
	private void setBodyBackground(int part, int gender) {
		// Picks one of four backgrounds from part and gender: gender 0 uses the man images and any
		// other gender the woman images, part 1 the body image and part 2 the face image. onCreate
		// passes the evaluation type as part.
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// -1 marks no match, for example a part of 3, and the drawableId > 0 test below then
		// leaves the current background in place.
		int drawableId = -1;
		if (gender == 0) {
			if (part == 1) {
				drawableId = R.drawable.background_review_body_man_1280x670;
			}
			if (part == 2) {
				drawableId = R.drawable.background_review_face_man_1280x670;
			}

		} else {
			if (part == 1) {
				drawableId = R.drawable.background_review_body_woman_1280x670;
			}
			if (part == 2) {
				drawableId = R.drawable.background_review_face_woman_1280x670;
			}

		}


		if (drawableId > 0) {
			// The bitmap is loaded through the session manager's loadDrawable and then wrapped in
			// a BitmapDrawable for the layout.
			Bitmap bitmap = LpgApp.getSessionManager().loadDrawable(drawableId);

			layout.setBackground(new BitmapDrawable(getResources(), bitmap));

		}

	}

	/**
	 * Records a spinner position under key in the evaluation's answer map; with no evaluation the
	 * choice is not kept anywhere.
	 */
	private void saveSpinnerSelection(String key, int selection) {

		if (evaluation != null) {
			evaluation.getAnswers().putInt(key, selection);
		}
	}

	/**
	 * Copies the comment field into the evaluation object in memory. Within this class only
	 * saveEvaluation writes the evaluation through the DAL.
	 */
	private void saveComment() {
		String comment = this.commentField.getText().toString();
		if (evaluation != null) {
			evaluation.setComment(comment);
		}
	}

	/**
	 * Chooses the three advice strings for the spinner help buttons from the cosmetic index, by
	 * evaluation type and patient gender. Face reviews map indexes 0, 1 and 2 to the 4, 6 and 5
	 * advice sets. Gender 1 body reviews map indexes 0 to 5 onto six body sets. Gender 0 body
	 * reviews clear the texts and hide the first help button for index 0. An index with no
	 * matching case keeps the previous texts.
	 */
	private void updateCosmeticSelection(int cosmeticSelectionIndex) {
        int gender, type;
		if (evaluation == null) {
			return;
		}

		type = evaluation.getType();
		gender = patient.getGender();
        if (type == 2) {
            switch (cosmeticSelectionIndex) {
                case 0:
                    cosmeticAdvice1 = getString(R.string.cosmetic_face_4a);
                    cosmeticAdvice2 = getString(R.string.cosmetic_face_4b);
                    cosmeticAdvice3 = getString(R.string.cosmetic_face_4c);
                    break;
                case 1:
                    cosmeticAdvice1 = getString(R.string.cosmetic_face_6a);
                    cosmeticAdvice2 = getString(R.string.cosmetic_face_6b);
                    cosmeticAdvice3 = getString(R.string.cosmetic_face_6c);
                    break;
                case 2:
                    cosmeticAdvice1 = getString(R.string.cosmetic_face_5a);
                    cosmeticAdvice2 = getString(R.string.cosmetic_face_5b);
                    cosmeticAdvice3 = getString(R.string.cosmetic_face_5c);
                    break;
            }
        }
		if (type == 1) {
			if (gender == 1) {
                switch (cosmeticSelectionIndex) {
                    case 0:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_1a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_1b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_1c);
                        break;
                    case 1:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_2a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_2b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_2c);
                        break;
                    case 2:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_4a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_4b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_4c);
                        break;
                    case 3:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_5a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_5b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_5c);
                        break;
                    case 4:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_6a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_6b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_6c);
                        break;
                    case 5:
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_7a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_7b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_7c);
                        break;
                }
            }
			// Only for gender 0 does the first help button's visibility follow the choice: hidden
			// for index 0, shown for indexes 1 and 2.
			if (gender == 0) {
                Button helpButton = (Button) findViewById(R.id.btn_help_cosmetic_spinner1);
                switch (cosmeticSelectionIndex) {
                    case 0:
                        helpButton.setVisibility(View.GONE);
                        cosmeticAdvice1 = cosmeticAdvice2 = cosmeticAdvice3 = "";
                        break;
                    case 1:
                        helpButton.setVisibility(View.VISIBLE);
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_3a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_3b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_3c);
                        break;
                    case 2:
                        helpButton.setVisibility(View.VISIBLE);
                        cosmeticAdvice1 = getString(R.string.cosmetic_body_4a);
                        cosmeticAdvice2 = getString(R.string.cosmetic_body_4b);
                        cosmeticAdvice3 = getString(R.string.cosmetic_body_4c);
                        break;
                }
            }
		}

	}

	/**
	 * Stores the displayed text of the visit spinner under VISIT_COUNT; restoreSelections later
	 * finds the position by matching that text in the same resource array.
	 */
	private void saveVisitCount() {

		String visitCount = spinnerVisitCount.getSelectedItem().toString();
		if (evaluation != null) {
			evaluation.getAnswers().putString("VISIT_COUNT", visitCount);
		}
	}

	/**
	 * Loads the protocol, duration and cosmetic arrays for the evaluation type and patient gender
	 * into the shared fields. It then binds the four protocol spinners, appending an other entry
	 * for the second classic and second express lists. It also fills the exception row with
	 * classic protocol 8 and its duration. When evaluation or patient is missing it only logs and
	 * returns, leaving the spinners without adapters.
	 */
	private void updatePanel1() {

		int gender;
		int type;

		if (evaluation == null) {
			Log.i(tag, "Error updatePanel1 : no eval");
			return;
		}

		if (patient == null) {
			Log.i(tag, "Error updatePanel1 : no patient");
			return;
		}

		/*
		 * Enabled or disable the cosmetics
		 */
		LinearLayout layoutPanel1 = (LinearLayout) findViewById(R.id.panel1);
		// Panel inputs stay editable only while isIdUnset() is true. Otherwise the spinners and
		// text fields inside panel1 are locked.
		setGroupEnabled(evaluation.isIdUnset(), layoutPanel1);

		/*
		 * Update les textes
		 */
		TextView tvTitle = (TextView) findViewById(R.id.tvProtocolClassic);

		/*
		 * Set type
		 */

		gender = patient.getGender();
		type = evaluation.getType();

		/*
		 * Gestion de l'exception : cas de la femme avec le visage
		 */
		LinearLayout layoutException = (LinearLayout) findViewById(R.id.layoutException);
		// The exception row is hidden, while still taking up its space, only for a type 1 review
		// of a gender 0 patient; the face branch below sets it visible again.
		boolean isException = false;
		if (type == 1 && gender == 0) {
			isException = true;
		}
		layoutException.setVisibility((isException) ? View.INVISIBLE : View.VISIBLE);

		if (type == 1) {
			tvTitle.setText(getString(R.string.eval_review_protocol_body));

			if (gender == 0) {
                /*
                 * Update the spinners content
				 */

				/*
				 * Les protocoles pour les hommes
				 */
				expressProtocols = getResources().getStringArray(
						R.array.protocol_express_body_man_all);
				classicProtocols = getResources().getStringArray(
						R.array.protocol_classic_body_man_all);

				expressDurations = getResources().getStringArray(
						R.array.protocol_express_body_man_all_duration);
				classicDurations = getResources().getStringArray(
						R.array.protocol_classic_body_man_all_duration);
				expressDurationsFace = getResources().getStringArray(
						R.array.protocol_express_body_man_all_duration);
				// même function pour visage et corps
				classicDurationsFace = getResources().getStringArray(
						R.array.protocol_classic_body_man_all_duration);

				// Codes
				cosmeticOptions1 = getResources().getStringArray(
						R.array.cosmetic_body_man_all);
				cosmeticOptions2 = getResources().getStringArray(
						R.array.cosmetic_body_man_all);
				cosmeticOptions3 = getResources().getStringArray(
						R.array.cosmetic_body_man_all);

			} else {
		        
		        /*
				 * Les protocoles pour les femmes corps
				 */
				expressProtocols = getResources().getStringArray(
						R.array.protocol_express_body_woman_all);
				classicProtocols = getResources().getStringArray(
						R.array.protocol_classic_body_woman_all);

				expressDurations = getResources().getStringArray(
						R.array.protocol_express_body_woman_all_duration);
				classicDurations = getResources().getStringArray(
						R.array.protocol_classic_body_woman_all_duration);
				expressDurationsFace = getResources().getStringArray(
						R.array.protocol_express_body_woman_all_duration);
				// même function pour visage et corps
				classicDurationsFace = getResources().getStringArray(
						R.array.protocol_classic_body_woman_all_duration);


				// Codes
				cosmeticOptions1 = getResources().getStringArray(
						R.array.cosmetic_body_woman_all);
				cosmeticOptions2 = getResources().getStringArray(
						R.array.cosmetic_body_woman_all);
				cosmeticOptions3 = getResources().getStringArray(
						R.array.cosmetic_body_woman_all);


				/*
				 * Cas particulier de la femme
				 * La traction du visage comme exception
				 */

				// Le protocol #5 affiches, Traction visage
				TextView tvExceptionProtocol = (TextView) findViewById(R.id.tvExceptionProtocol);
				// Index 8 is read from the unmodified woman body list, the same position the face
				// branch reads before it removes an entry.
				tvExceptionProtocol.setText(classicProtocols[8]);
				TextView tvExceptionDuration = (TextView) findViewById(R.id.tvExceptionDuration);
				setDurationText(classicDurations, 8, tvExceptionDuration);

			}

		} else if (type == 2) {

			tvTitle.setText(getString(R.string.eval_review_protocol_face));

			if (gender == 0) {
				expressProtocols = getResources().getStringArray(R.array.protocol_express_face_man_all);
				classicProtocols = getResources().getStringArray(R.array.protocol_classic_face_man_all);

				expressDurations = getResources().getStringArray(R.array.protocol_express_face_man_all_duration);
				classicDurations = getResources().getStringArray(R.array.protocol_classic_face_man_all_duration);
				expressDurationsFace = getResources().getStringArray(R.array.protocol_express_face_man_all_duration);
				// même function pour visage et corps
				classicDurationsFace = getResources().getStringArray(
						R.array.protocol_classic_face_man_all_duration);

			} else {
				expressProtocols = getResources().getStringArray(
						R.array.protocol_express_face_woman_all);
				classicProtocols = getResources().getStringArray(
						R.array.protocol_classic_face_woman_all);
				expressDurations = getResources().getStringArray(
						R.array.protocol_express_face_woman_all_duration);
				classicDurations = getResources().getStringArray(
						R.array.protocol_classic_face_woman_all_duration);
				expressDurationsFace = getResources().getStringArray(
						R.array.protocol_express_face_woman_all_duration);
				// même function pour visage et corps
				classicDurationsFace = getResources().getStringArray(
						R.array.protocol_classic_face_woman_all_duration);

			}

			// Codes
			cosmeticOptions1 = getResources().getStringArray(R.array.review_face_cosmetic);
			cosmeticOptions2 = getResources().getStringArray(R.array.review_face_cosmetic);
			cosmeticOptions3 = getResources().getStringArray(R.array.review_face_cosmetic);

			layoutException.setVisibility(View.VISIBLE);

			// Le protocol #5 affiches, TYPE_BODY-Protocol-8
			TextView tvExceptionProtocol = (TextView) findViewById(R.id.tvExceptionProtocol);
			// Read before the removal below, so index 8 refers to the list as loaded from
			// resources.
			tvExceptionProtocol.setText(classicProtocols[8]);
			TextView tvExceptionDuration = (TextView) findViewById(R.id.tvExceptionDuration);
			setDurationText(classicDurations, 8, tvExceptionDuration);

			// remove classic protocol #5 for the face
			Log.i(tag, "REMOVING FACE CLASSIC PROTOCOL total regard: " + classicProtocols[5]);
			// The three classic arrays go through AppUtils.removeElement with index 5 together, so
			// they stay index-aligned; classicProtocolsWithOther is built after this step from the
			// result.
			classicProtocols = AppUtils.removeElement(classicProtocols, 5);
			classicDurations = AppUtils.removeElement(classicDurations, 5);
			classicDurationsFace = AppUtils.removeElement(classicDurationsFace, 5);

		} else {
			// An unknown type only logs; the arrays keep their earlier values, which are null on
			// the first call, and the null checks below then skip the adapters.
			Log.i(tag, "Error type unkwown");
		}

		/*
		 * Update les spinners
		 */
		if (classicProtocols != null) {

			ArrayAdapter<String> spinnerArrayAdapterClassic = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, classicProtocols);

			spinnerClassic1.setAdapter(spinnerArrayAdapterClassic);

			//Cas special, ajout de "Autre" a la fin

			int count = classicProtocols.length;
			// Worked example: 9 classic protocols give a 10-slot array with the other string at
			// index 9, the position updateProtocols selects as length - 1.
			classicProtocolsWithOther = new String[count + 1];

			for (int i = 0; i < count; i++) {
				classicProtocolsWithOther[i] = classicProtocols[i];
			}

			classicProtocolsWithOther[count] = getString(R.string.other_suggestion);
		}
		if (classicProtocolsWithOther != null) {

			ArrayAdapter<String> spinnerArrayAdapterClassic = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, classicProtocolsWithOther);

			spinnerClassic2.setAdapter(spinnerArrayAdapterClassic);
		}
		if (expressProtocols != null) {

			ArrayAdapter<String> spinnerArrayAdapterExpress = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, expressProtocols);

			spinnerExpress1.setAdapter(spinnerArrayAdapterExpress);

			//Cas special, ajout de "Autre" a la fin

			int count = expressProtocols.length;
			// Same pattern for the express list: the other entry sits at index
			// expressProtocols.length.
			expressProtocolsFace = new String[count + 1];

			for (int i = 0; i < count; i++) {
				expressProtocolsFace[i] = expressProtocols[i];
			}

			expressProtocolsFace[count] = getString(R.string.other_suggestion);
		}
		if (expressProtocolsFace != null) {

			ArrayAdapter<String> spinnerArrayAdapterExpress = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, expressProtocolsFace);

			spinnerExpress2.setAdapter(spinnerArrayAdapterExpress);
		}

	}

	/**
	 * Configures the cosmetic panel. It locks the panel like panel1, shows the save button only
	 * while isIdUnset() is true, and switches between the face and body cosmetic layouts. It binds
	 * the cosmetic adapters and, for body reviews, shows the stored zoning capture as a thumbnail.
	 * Face reviews also get the stored face response preselected. Last, it hides the whole
	 * cosmetic layout for the United States.
	 */
	private void updatePanel2() {

		int gender, type;
		if (evaluation == null) {
			return;
		}

		ImageView captureImage = (ImageView) findViewById(R.id.imgCaptureZoning);
		// Hidden first, so it is shown only when a capture path is found further down.
		captureImage.setVisibility(View.GONE);

		/*
		 * Enabled or disable the cosmetics
		 */
		LinearLayout layoutPanel2 = (LinearLayout) findViewById(R.id.panel2);
		setGroupEnabled(evaluation.isIdUnset(),layoutPanel2);

		LinearLayout layoutFaceCosmetics = (LinearLayout) findViewById(R.id.layoutFaceCosmetics);
		LinearLayout layoutBodyCosmetics = (LinearLayout) findViewById(R.id.layoutBodyCosmetics);
		gender = patient.getGender();
		type = evaluation.getType();

		/* set save button visibility */
		Button saveButton = (Button) findViewById(R.id.btnSave);
		// The save button follows the same flag as the panel locks: it is shown and enabled only
		// while isIdUnset() is true.
		saveButton.setEnabled(evaluation.isIdUnset());
		saveButton.setVisibility(evaluation.isIdUnset() ? View.VISIBLE : View.GONE);

		if (type == 2) {
			layoutFaceCosmetics.setVisibility(View.VISIBLE);
			layoutBodyCosmetics.setVisibility(View.GONE);

			// Pour les visages c'est un seul spinner
			cosmeticOptions1 = getResources().getStringArray(R.array.review_face_cosmetic);

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, cosmeticOptions1);

			spinnerCosmetic1.setAdapter(spinnerArrayAdapter);

			// NOTE FIX ME
			// un seul spinner, pour le visage
			layoutCosmetic2.setVisibility(View.GONE);
			layoutCosmetic3.setVisibility(View.GONE);

			// Mettre la valeur par defaut
			int faceIndex = evaluation.getFaceResponse();
			// The stored face response counts from 1. A value of 3 selects position 2 and loads
			// the advice for that position; 0 or less only logs.
			if (faceIndex > 0) {
				spinnerCosmetic1.setSelection(faceIndex - 1);
				updateCosmeticSelection(faceIndex - 1);
			} else {
				Log.i(tag, "Erreur get CosmeticFace Index <1");
			}

			if (evaluation.hasAnswers()) {
				Log.i(tag, "updatePanel2:  ");

				// Stored answers bring the second cosmetic layout back after the line above hid
				// it.
				layoutCosmetic2.setVisibility(View.VISIBLE);

			}


		} else if (type == 1) {
			layoutFaceCosmetics.setVisibility(View.GONE);
			layoutBodyCosmetics.setVisibility(View.VISIBLE);

			LinearLayout linearLayoutWoman = (LinearLayout) findViewById(R.id.layoutBodyWoman);
			LinearLayout linearLayoutMan = (LinearLayout) findViewById(R.id.layoutBodyMan);

			// Gender 0 keeps a single cosmetic spinner and hides its help button;
			// updateCosmeticSelection shows that button again for indexes 1 and 2.
			if (gender == 0) {
				// Les Codes
				cosmeticOptions1 = getResources().getStringArray(R.array.cosmetic_body_man_all);

				// Show on the man layout
				linearLayoutMan.setVisibility(View.VISIBLE);
				linearLayoutWoman.setVisibility(View.GONE);

				layoutCosmetic2.setVisibility(View.GONE);
				layoutCosmetic3.setVisibility(View.GONE);
				Button helpButton = (Button) findViewById(R.id.btn_help_cosmetic_spinner1);
				helpButton.setVisibility(View.GONE);

			} else {
				// Les Codes
				cosmeticOptions1 = getResources().getStringArray(R.array.cosmetic_body_woman_all);

				// Show on the woman layout
				linearLayoutMan.setVisibility(View.GONE);
				linearLayoutWoman.setVisibility(View.VISIBLE);

				layoutCosmetic2.setVisibility(View.VISIBLE);
				layoutCosmetic3.setVisibility(View.VISIBLE);
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, R.id.spinner_item_tv, cosmeticOptions1);

			// One adapter is shared by all three body cosmetic spinners. updateProtocols looks
			// positions up in cosmeticOptions2 and cosmeticOptions3 but selects them in this
			// adapter, which lines up because updatePanel1 loads the same resource array into all
			// three.
			spinnerCosmetic1.setAdapter(spinnerArrayAdapter);
			spinnerCosmetic2.setAdapter(spinnerArrayAdapter);
			spinnerCosmetic3.setAdapter(spinnerArrayAdapter);

			/*
			 * Update capture panel
			 */
			if (type == 1) {

				// The capture path is read from the ZONING_SCREEN_CAPTURE answer and passed to
				// UiHelper.decodeSampledBitmapFile with 200 and 200 as the target size.
				String filePath = evaluation.getAnswers().getAnswer("ZONING_SCREEN_CAPTURE");

				if (filePath != null) {

					captureImage.setVisibility(View.VISIBLE);

					Bitmap bitmap = UiHelper.decodeSampledBitmapFile(filePath, 200, 200);

					captureImage.setImageBitmap(bitmap);

				}
			}

		}

        // The country check is wrapped so any exception from it only logs and leaves the cosmetic
        // layout visible.
        try {
            if (LpgApp.isUnitedStates()) {
                findViewById(R.id.cosmeticLayout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("eval review", "could not compare current country! "+e.getMessage());
        }
	}

	/**
	 * Reapplies choices saved in the evaluation's answer map over the suggestions updateProtocols
	 * has just made; each branch of updateProtocols calls it after making its suggestions. The
	 * visit count is matched by text in the same resource array setupSpinners uses, so a missing
	 * or unknown stored value gives -1 from indexOf. Stored protocol positions were written as
	 * ints, come back as strings and are parsed before being set on the four protocol spinners.
	 */
	private void restoreSelections() {
        // Initialize number of visits spinner
        CharSequence[] visitStrings = getResources().getStringArray(R.array.eval_review_number_visits);
        String visitCount = getVisitCount();
        int index = Arrays.asList(visitStrings).indexOf(visitCount);
        spinnerVisitCount.setSelection(index);
		commentField.setText(evaluation.getComment());

        if (evaluation != null) {
            AnswerMap answers = evaluation.getAnswers();
            String value1 = answers.getAnswer(adviceKey1);
            if (value1 != null) {
                spinnerClassic1.setSelection(Integer.valueOf(value1));
            }
            String value2 = answers.getAnswer(adviceKey2);
            if (value2 != null) {
                spinnerClassic2.setSelection(Integer.valueOf(value2));
            }
            String value3 = answers.getAnswer(adviceKey3);
            if (value3 != null) {
                spinnerExpress1.setSelection(Integer.valueOf(value3));
            }
            String value4 = answers.getAnswer(adviceKey4);
            if (value4 != null) {
                spinnerExpress2.setSelection(Integer.valueOf(value4));
            }
        }

	}

	/**
	 * Shows or hides fixed cosmetic rows, each tied to one advice string. For face reviews a row
	 * is shown when getFaceProtocols returns its string, after which two rows are forced off for
	 * Canada. The body row line_body_cosmetic15_1 is shown only for a type 1 review of a gender 1
	 * patient.
	 */
	private void updateCosmetics() {
		if (evaluation == null) {
			Log.i(tag, "Impossible de determiner les cosmetiques car aucune évaluation existe");
			return;
		}

		if (patient == null) {
			Log.i(tag, "Impossible de determiner les cosmetiques car aucun patient n'est défini");
			return;
		}

		int gender = patient.getGender();

		Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ COSMETIC");

		int type = evaluation.getType();
		if (type == 2) {

			// TODO Implementer la prioritisation

			List<String> cosmeticProtocols = evaluation.getFaceProtocols(cosmeticOptions1);

			LinearLayout lineFaceCosmetic1 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_4);
			LinearLayout lineFaceCosmetic2 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_6);
			LinearLayout lineFaceCosmetic3 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_5);
			LinearLayout lineFaceCosmetic4 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_2);
			LinearLayout lineFaceCosmetic5 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_8);
			LinearLayout lineFaceCosmetic6 = (LinearLayout) findViewById(R.id.line_face_cosmetic13_9);
			LinearLayout lineFaceCosmetic15 = (LinearLayout) findViewById(R.id.line_face_cosmetic15_1);
			LinearLayout lineFaceCosmetic7 = (LinearLayout) findViewById(R.id.line_face_cosmetic153_1);


			lineFaceCosmetic1.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_4a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic2.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_6a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic3.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_5a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic4.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_2a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic5.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_8a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic6.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_9a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic15.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_10a)) ?
                    View.VISIBLE : View.GONE);

			lineFaceCosmetic7.setVisibility(cosmeticProtocols.contains(getString(R.string.cosmetic_face_15a)) ?
                    View.VISIBLE : View.GONE);

			// Applied after the visibility checks, so these two rows stay hidden in Canada
			// whatever the face protocols return.
			if (LpgApp.isCanada()) {
				lineFaceCosmetic5.setVisibility(View.GONE);
				lineFaceCosmetic15.setVisibility(View.GONE);
			}
		}

		// Logique simplement pour l'affichage Homme / Femme, il n'y aura pas de spinner
		LinearLayout lineBodyCosmetic1 = (LinearLayout) findViewById(R.id.line_body_cosmetic15_1);
		// Hidden first, so every case other than type 1 with gender 1 leaves it hidden.
		lineBodyCosmetic1.setVisibility(View.GONE);

		if (type == 1 && gender == 1) {
			lineBodyCosmetic1.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Note: this funcion relies on the fact that the buttons are visible and laid out, ie they must be called from
	 * onResume or similar callback one view layout is complete
	 */
	private void cacheHelpButtonPositions() {
		Button helpButton;
		Point buttonPosition;
		// One array is reused for every read; each Point copies its two values before the next
		// read overwrites them.
		int[] buttonPos = new int[2];

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		// Slot numbers here must match the indexes onClick reads for the same buttons; for example
		// btn_help_face_cosmetic13_4 is stored at 10 and read back from 10.
		helpButtonPoints[0] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic2);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[1] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic3);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[2] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic4);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[3] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic5);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[4] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_cosmetic_spinner1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		// Slots 5 to 7 belong to the three cosmetic spinner help buttons, whose popups show the
		// shared advice texts.
		helpButtonPoints[5] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_cosmetic_spinner2);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[6] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_cosmetic_spinner3);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[7] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_body_cosmetic1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[8] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_body_cosmetic2);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[9] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_4);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[10] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_6);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[11] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_5);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[12] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_2);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[13] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_8);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[14] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic13_9);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[15] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_body_cosmetic3);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[16] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic15_1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[17] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_body_cosmetic15_1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[18] = buttonPosition;

		helpButton = (Button) findViewById(R.id.btn_help_face_cosmetic153_1);
		helpButton.getLocationOnScreen(buttonPos);
		buttonPosition = new Point(buttonPos[0], buttonPos[1]);
		helpButtonPoints[19] = buttonPosition;
	}

	/*
	 * Genere les suggestions des protocols
	 */
	private void updateProtocols() {
		// Chooses a suggestion for each of the four protocol spinners and, for body reviews, for
		// the cosmetic spinners too. Each suggestion comes from the evaluation and is turned into
		// a list position with AppUtils.indexOfPrefix. A position of 0 or more selects it and
		// shows its duration; otherwise a fallback position is used. The man and woman branches
		// differ in which evaluation method feeds each spinner. Genders other than 0 and 1 and
		// types other than 1 and 2 leave the spinners as bound.
		int gender, type, index;

		Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ PROTOCOLS");

		if (evaluation == null) {
			Log.i(tag, "Impossible de determiner les protocoles car aucune évaluation existe");
			return;
		}

		if (patient == null) {
			Log.i(tag, "Impossible de determiner les protocoles car aucun patient n'est défini");
			return;
		}

		// Set gender
		gender = patient.getGender();

		// Set type
		type = evaluation.getType();

		/*
		 * Cas Homme
		 */
		if (gender == 0) {

			if (type == 1) {

				Log.i(tag, "Homme CORPS");

				// Initialement :
				// #1 Corps classic
				spinnerClassic1.setSelection(0);
				// For gender 0 the body classic choice is fixed at the first protocol, and its
				// duration is written straight from entry 0, without the trailing quote mark
				// setDurationText adds.
				durationClassic1.setText(classicDurations[0]);

				// #2 Visage classic
				spinnerClassic2.setSelection(classicProtocolsWithOther.length - 1); // "Other"
				spinnerClassic2.setVisibility(View.INVISIBLE);

				durationClassic2.setText("");

				// #3 Corps express
				String suggestion = evaluation.getPriorityProtocol(
						expressProtocols, gender, type, 1);
				// Prefix matching turns the suggested text into a position in the express list.
				index = AppUtils.indexOfPrefix(suggestion, expressProtocols);
				durationExpress1.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress1.setSelection(index);
					setDurationText(expressDurations, index, durationExpress1);
				} else {
					// No match falls back to the last express protocol, a real protocol here,
					// since only the second express list has the other entry appended.
					spinnerExpress1.setSelection(expressProtocols.length - 1);
				}

				// #4 Visage express
				String suggestionFace = evaluation.getPriorityProtocol(
						expressProtocolsFace, gender, type, 2);
				index = AppUtils.indexOfPrefix(suggestionFace, expressProtocolsFace);
				durationExpress2.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress2.setSelection(index);
					setDurationText(expressDurationsFace, index, durationExpress2);
				} else {
					// For the second express spinner the last position is the appended other
					// entry.
					spinnerExpress2.setSelection(expressProtocolsFace.length - 1);
				}

				// restore saved selections
				restoreSelections();

				/*
				 * Puis afficher les produits
				 */
				List<String> cosmetics = evaluation.getExtraProtocols(cosmeticOptions1, expressProtocols,
																	  suggestion, suggestionFace);

				layoutCosmetic1.setVisibility(View.GONE);

				if (cosmetics.size() > 0) {
					index = AppUtils.indexOfPrefix(cosmetics.get(0), cosmeticOptions1);
					if (index >= 0) {
						spinnerCosmetic1.setSelection(index);
						layoutCosmetic1.setVisibility(View.VISIBLE);
						Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ layoutCosmetic1 VISIBLE");
					}
				}

			} else if (type == 2) {

				Log.i(tag, "Homme VISAGE");

				// #1 Corps classic
				String suggestion = evaluation.getClassicFace1Protocol(classicProtocols, gender,
					this.patient.getAnswers());

				index = AppUtils.indexOfPrefix(suggestion, classicProtocols);

				durationClassic1.setText("");

				// With no match the first classic spinner keeps its current position, since this
				// branch has no fallback.
				if (index >= 0) {
					spinnerClassic1.setSelection(index);
					setDurationText(classicDurations, index, durationClassic1);
				}

				// #2 Visage classic
				suggestion = evaluation.getClassicFace2Protocol(classicProtocols, gender, this.patient.getAnswers());
				index = AppUtils.indexOfPrefix(suggestion, classicProtocols);
				durationClassic2.setText("");

				if (index >= 0) {
					spinnerClassic2.setSelection(index);
				} else {
					// On no match the other entry is chosen, and the negative index makes
					// setDurationText blank the duration.
					spinnerClassic2.setSelection(classicProtocolsWithOther.length - 1); // "Other"
					setDurationText(classicDurationsFace, index, durationClassic2);
				}

				// #3 Corps express
				suggestion = evaluation.getPriorityProtocol(expressProtocols, gender, type,
															1);

				index = AppUtils.indexOfPrefix(suggestion, expressProtocols);
				durationExpress1.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress1.setSelection(index);
					setDurationText(expressDurations, index, durationExpress1);
				} else {
					spinnerExpress1.setSelection(expressProtocols.length - 1);
				}

				// #4 Visage express
				suggestion = evaluation.getPriorityProtocol(expressProtocolsFace, gender, type,
															2);
				index = AppUtils.indexOfPrefix(suggestion, expressProtocolsFace);
				durationExpress2.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress2.setSelection(index);
					setDurationText(expressDurationsFace, index, durationExpress2);
				} else {
					spinnerExpress2.setSelection(expressProtocolsFace.length - 1);
				}

				// restore saved selections
				restoreSelections();
			}
		}

		/*
		 * Cas Femme
		 */
		if (gender == 1) {

			if (type == 1) {

				Log.i(tag, "Femme CORPS");

				// #1 Corps classic
				String suggestionClassicA = evaluation.getBodyClassicProtocol(classicProtocols);
				index = AppUtils.indexOfPrefix(suggestionClassicA, classicProtocols);
				durationClassic1.setText("");
				if (index >= 0) {
					spinnerClassic1.setSelection(index);
					setDurationText(classicDurations, index, durationClassic1);
				} else {
					// Spinner 1 has no "other" entry, so this fallback selects its last real protocol.
					spinnerClassic1.setSelection(classicProtocols.length - 1);
				}

				// #2 Visage classic
				String suggestionClassicB = evaluation.getBestScoredProtocol(classicProtocols);
				index = AppUtils.indexOfPrefix(suggestionClassicB, classicProtocols);
				durationClassic2.setText("");
				if (index >= 0) {
					spinnerClassic2.setSelection(index);
					setDurationText(classicDurationsFace, index, durationClassic2);
				} else {
					spinnerClassic2.setSelection(classicProtocolsWithOther.length - 1);
				}

				// #3 Corps express
				String suggestion = evaluation.getPriorityProtocol(expressProtocols, gender, type,
																   1);
				index = AppUtils.indexOfPrefix(suggestion, expressProtocols);
				durationExpress1.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress1.setSelection(index);
					setDurationText(expressDurations, index, durationExpress1);
				} else {
					spinnerExpress1.setSelection(expressProtocols.length - 1);
				}

				// #4 Visage express
				suggestion = evaluation.getPriorityProtocol(expressProtocolsFace, gender, type,
															2);
				index = AppUtils.indexOfPrefix(suggestion, expressProtocolsFace);
				durationExpress2.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress2.setSelection(index);
					setDurationText(expressDurationsFace, index, durationExpress2);
				} else {
					spinnerExpress2.setSelection(expressProtocolsFace.length - 1);
				}

				// restore saved selections
				restoreSelections();

				/*
				 * Puis afficher les produits
				 */
				List<String> cosmetics = evaluation.getBodyCosmeticProtocols(cosmeticOptions1,
					classicProtocols,suggestionClassicA, suggestionClassicB);
				if (cosmetics.size() > 0) {
					index = AppUtils.indexOfPrefix(cosmetics.get(0), cosmeticOptions1);
					if (index >= 0) {
						spinnerCosmetic1.setSelection(index);
						layoutCosmetic1.setVisibility(View.VISIBLE);
						Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ layoutCosmetic1 VISIBLE");
					}
				}

				// Hidden before the check, so a list with a single entry leaves layouts 2 and 3
				// hidden.
				layoutCosmetic2.setVisibility(View.GONE);
				Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ layoutCosmetic2 GONE");

				if (cosmetics.size() > 1) {
					index = AppUtils.indexOfPrefix(cosmetics.get(1), cosmeticOptions2);
					if (index >= 0) {
						spinnerCosmetic2.setSelection(index);
						layoutCosmetic2.setVisibility(View.VISIBLE);
						Log.i(tag, "$$$$$$$$$$$$$$$$$$$$$$ layoutCosmetic2 VISIBLE");
					}
				}

				layoutCosmetic3.setVisibility(View.GONE);

				if (cosmetics.size() > 2) {
					index = AppUtils.indexOfPrefix(cosmetics.get(2), cosmeticOptions3);
					if (index >= 0) {
						spinnerCosmetic3.setSelection(index);
						layoutCosmetic3.setVisibility(View.VISIBLE);
					}
				}

			} else if (type == 2) {

				Log.i(tag, "Femme VISAGE");

				String suggestion;

				// #1 Corps classic
				suggestion = evaluation.getClassicFace1Protocol(classicProtocols, gender, this.patient.getAnswers());
				index = AppUtils.indexOfPrefix(suggestion, classicProtocols);			
				durationClassic1.setText("");
				if (index >= 0) {
					spinnerClassic1.setSelection(index);
					setDurationText(classicDurations, index, durationClassic1);
				}

				// #2 Visage classic
				suggestion = evaluation.getClassicFace2Protocol(classicProtocols, gender, this.patient.getAnswers());
				index = AppUtils.indexOfPrefix(suggestion, classicProtocols);	
				durationClassic2.setText("");
				if (index >= 0) {
					spinnerClassic2.setSelection(index);
					setDurationText(classicDurationsFace, index, durationClassic2);
				} else {
					spinnerClassic2.setSelection(classicProtocolsWithOther.length - 1);
				}

				// #3 Corps express
				suggestion = evaluation.getPriorityProtocol(expressProtocols, gender, type,
															1);
				index = AppUtils.indexOfPrefix(suggestion, expressProtocols);
				durationExpress1.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress1.setSelection(index);
					setDurationText(expressDurations, index, durationExpress1);
				} else {
					spinnerExpress1.setSelection(expressProtocols.length - 1);
				}

				// #4 Visage express
				suggestion = evaluation.getPriorityProtocol(expressProtocolsFace, gender, type,
															2);
				index = AppUtils.indexOfPrefix(suggestion, expressProtocolsFace);
				durationExpress2.setText("");

				// On a une bonne suggestion
				if (index >= 0) {
					spinnerExpress2.setSelection(index);
					setDurationText(expressDurationsFace, index, durationExpress2);
				} else {
					spinnerExpress2.setSelection(expressProtocolsFace.length - 1);
				}

				// restore saved selections
				restoreSelections();
			}
		}
	}

	/**
	 * Builds the screen in a fixed order: read the evaluation from the intent, wire buttons, load
	 * the patient and derive the PDF name and path, then run the spinner and panel setup methods.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_review);

		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra)) {
			// The evaluation arrives as a Parcelable under EvalMenuActivity.evalObjectExtra.
			// Without it patient is null and the update methods return early.
			evaluation = getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);


		}

		// Navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Buttons
		Button generateAndSendPDF = (Button) findViewById(R.id.btnGenerateAndSendPDF);
		generateAndSendPDF.setOnClickListener(this);

		Button backHome = (Button) findViewById(R.id.btnBackhome);
		backHome.setOnClickListener(this);
		
		Button sendPictures = (Button) findViewById(R.id.btnPrint);
		sendPictures.setOnClickListener(this);

		// Layouts
		layoutCosmetic1 = (LinearLayout) findViewById(R.id.layoutCosmetic1);
		layoutCosmetic2 = (LinearLayout) findViewById(R.id.layoutCosmetic2);
		layoutCosmetic3 = (LinearLayout) findViewById(R.id.layoutCosmetic3);

		// Var
		commentField = (EditText) findViewById(R.id.etComment);

        // Every help button routes to onClick, which tells them apart by id.
        findViewById(R.id.btn_help_face_cosmetic1).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic2).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic3).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic4).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic5).setOnClickListener(this);
        findViewById(R.id.btn_help_body_cosmetic1).setOnClickListener(this);
        findViewById(R.id.btn_help_body_cosmetic2).setOnClickListener(this);
        findViewById(R.id.btn_help_body_cosmetic3).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_4).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_6).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_5).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_2).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_8).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic13_9).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic15_1).setOnClickListener(this);
        findViewById(R.id.btn_help_body_cosmetic15_1).setOnClickListener(this);
        findViewById(R.id.btn_help_face_cosmetic153_1).setOnClickListener(this);

		// Duration tvs
        durationExpress1 = (TextView) findViewById(R.id.tvExpress1duration);
        durationExpress2 = (TextView) findViewById(R.id.tvExpress2duration);
        durationClassic1 = (TextView) findViewById(R.id.tvClassic1duration);
        durationClassic2 = (TextView) findViewById(R.id.tvClassic2duration);

        // Help buttons
        helpButtonSpinner1 = (Button) findViewById(R.id.btn_help_cosmetic_spinner1);
        helpButtonSpinner1.setOnClickListener(this);
        helpButtonSpinner2 = (Button) findViewById(R.id.btn_help_cosmetic_spinner2);
        helpButtonSpinner2.setOnClickListener(this);
        helpButtonSpinner3 = (Button) findViewById(R.id.btn_help_cosmetic_spinner3);
        helpButtonSpinner3.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);

        // The date is formatted day-month-year with the French locale, for use in the PDF name.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.FRENCH).format(new Date());

		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		if (evaluation != null) {
			// The patient is loaded by id from the local database.
			patient = dal.getPatient(evaluation.getPatientId());
			int type = evaluation.getType();
			// The evaluation type is passed as the part argument.
			setBodyBackground(type, patient.getGender());

            String typeString = "";
            if (evaluation != null) {
                typeString = " - " + getString((type == 1) ? R.string.eval_body :
                        R.string.eval_face);
            }

			// The name reads "<date> <last name> <first name> - <body or face text>", with the date as
			// day-month-year. Without an evaluation it is "Patient <date>". The ".pdf" suffix is
			// added only for pdfPath.
			pdfName = date + " " + patient.getLastName() + " " + patient.getFirstName() + typeString;
		} else {
            patient = null;
            pdfName = "Patient " + date;
        }

        // pdfPath is computed once here; sendPdfEmail later attaches whatever file is at this
        // path.
        pdfPath = new File(LpgApp.getExternalDirectory("pdf"), pdfName + ".pdf").getAbsolutePath();

        // setupSpinners runs first because the update methods call setAdapter and setSelection on
        // the spinner fields it assigns; updatePanel1 then fills the arrays that updateProtocols
        // indexes.
        setupSpinners();
        updatePanel1();
		updatePanel2();
        // panels show/hide stuff needs to be before help button positions are calculated, which
        // is done once the layout is complete
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered, so positions are recomputed on every layout pass
                // and follow buttons moved by later visibility changes.
                cacheHelpButtonPositions();
            }
        });
		// Runs after both panels so that the adapters and arrays it indexes exist.
		updateProtocols();
		updateCosmetics();

		// Met a jour le titre
		updateTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so no menu entries come from this class.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
            // The comment is copied into the evaluation object before going home, without a call
            // to saveEvaluation.
            case R.id.menu_eval_back_home:
                saveComment();
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                return true;
			case android.R.id.home:
				// Up navigation closes this screen and returns to the previous one on the back
				// stack.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
        Point helpPoint;

		// One handler serves every button registered in onCreate, dispatched by view id.
		switch (v.getId()) {
            case R.id.btnBackhome:
                saveComment();
				intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                break;

            case R.id.btnSave:
                saveComment();
                if (saveEvaluation()) {
                    // Disabling the button after a successful save stops a second tap from saving
                    // again.
                    v.setEnabled(false);
                }
                break;

            case R.id.btnGenerateAndSendPDF:
                saveComment();
				// Collects the visible choices as strings for PdfCreator: the selected texts, the
				// cosmetic positions, and empty text with -1 for cosmetic spinners that are not
				// shown.
				Hashtable<String, String> dataMap = new Hashtable<String, String>();
				dataMap.put("pdfFilename", pdfName);
                dataMap.put("spinnerClassic1", spinnerClassic1.getSelectedItem().toString());
                dataMap.put("spinnerClassic2", spinnerClassic2.getSelectedItem().toString());
                dataMap.put("spinnerExpress1", spinnerExpress1.getSelectedItem().toString());
                dataMap.put("spinnerExpress2", spinnerExpress2.getSelectedItem().toString());
				dataMap.put("spinnerCosmetic1", spinnerCosmetic1.getSelectedItem().toString());
                dataMap.put("spinnerCosmetic1selection", Integer.toString(spinnerCosmetic1.getSelectedItemPosition()));

				// Ne pas conserver en PDF #2 s'il n'a pas ete affiche. A face review shows #2 with no
				// adapter, so it has no selected item and counts as not shown.
                if (spinnerCosmetic2.getSelectedItem() != null && spinnerCosmetic2.getVisibility() == View.VISIBLE && layoutCosmetic2.getVisibility() == View.VISIBLE) {
					dataMap.put("spinnerCosmetic2", spinnerCosmetic2.getSelectedItem().toString());
                    dataMap.put("spinnerCosmetic2selection", Integer.toString(spinnerCosmetic2.getSelectedItemPosition()));
                } else {
					dataMap.put("spinnerCosmetic2", "");
                    dataMap.put("spinnerCosmetic2selection", "-1");
                }

				// Ne pas conserver en PDF #3 s'il n'a pas ete affiche
                if (spinnerCosmetic3.getVisibility() == View.VISIBLE && layoutCosmetic3.getVisibility() == View.VISIBLE) {
                    dataMap.put("spinnerCosmetic3selection", Integer.toString(spinnerCosmetic3.getSelectedItemPosition()));
					dataMap.put("spinnerCosmetic3", spinnerCosmetic3.getSelectedItem().toString());
                } else {
					dataMap.put("spinnerCosmetic3", "");
                    dataMap.put("spinnerCosmetic3selection", "-1");
                }

				dataMap.put("spinnerVisitCount", spinnerVisitCount.getSelectedItem().toString());

                PdfCreator pdfCreator = new PdfCreator(this, evaluation, patient, dataMap);
                // The email is sent only when createPdf returns true.
                if (pdfCreator.createPdf())
					this.sendPdfEmail();
				break;
			case R.id.btnPrint:
				this.sendPicturesEmail();
				break;

            case R.id.btn_help_face_cosmetic1:
                // Each fixed help button shows a popup at its cached screen point with three fixed
                // advice strings; the slot read here is the one cacheHelpButtonPositions filled
                // for the same button.
                helpPoint = helpButtonPoints[0];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_1a),
                    getString(R.string.cosmetic_face_1b),
                    getString(R.string.cosmetic_face_1c));
                break;
            case R.id.btn_help_face_cosmetic2:
                helpPoint = helpButtonPoints[1];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_3a),
                    getString(R.string.cosmetic_face_3b),
                    getString(R.string.cosmetic_face_3c));
                break;
            case R.id.btn_help_face_cosmetic3:
                helpPoint = helpButtonPoints[2];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_7a),
                    getString(R.string.cosmetic_face_7b),
                    getString(R.string.cosmetic_face_7c));
                break;
            case R.id.btn_help_body_cosmetic1:
                helpPoint = helpButtonPoints[8];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_body_3a),
                    getString(R.string.cosmetic_body_3b),
                    getString(R.string.cosmetic_body_3c));
                break;
            case R.id.btn_help_body_cosmetic2:
                helpPoint = helpButtonPoints[9];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_body_1a),
                    getString(R.string.cosmetic_body_1b),
                    getString(R.string.cosmetic_body_1c));
                break;
            case R.id.btn_help_body_cosmetic3:
                helpPoint = helpButtonPoints[16];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_body_6a),
                    getString(R.string.cosmetic_body_6b),
                    getString(R.string.cosmetic_body_6c));
                break;
            case R.id.btn_help_face_cosmetic13_4:
                helpPoint = helpButtonPoints[10];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_4a),
                    getString(R.string.cosmetic_face_4b),
                    getString(R.string.cosmetic_face_4c));
                break;
            case R.id.btn_help_face_cosmetic13_6:
                helpPoint = helpButtonPoints[11];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_6a),
                    getString(R.string.cosmetic_face_6b),
                    getString(R.string.cosmetic_face_6c));
                break;
            case R.id.btn_help_face_cosmetic13_5:
                helpPoint = helpButtonPoints[12];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_5a),
                    getString(R.string.cosmetic_face_5b),
                    getString(R.string.cosmetic_face_5c));
                break;
            case R.id.btn_help_face_cosmetic13_2:
                helpPoint = helpButtonPoints[13];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_2a),
                    getString(R.string.cosmetic_face_2b),
                    getString(R.string.cosmetic_face_2c));
                break;
            case R.id.btn_help_face_cosmetic13_8:
                helpPoint = helpButtonPoints[14];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_8a),
                    getString(R.string.cosmetic_face_8b),
                    getString(R.string.cosmetic_face_8c));
                break;
            case R.id.btn_help_face_cosmetic13_9:
                helpPoint = helpButtonPoints[15];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_9a),
                    getString(R.string.cosmetic_face_9b),
                    getString(R.string.cosmetic_face_9c));
                break;
            case R.id.btn_help_face_cosmetic15_1:
                helpPoint = helpButtonPoints[17];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_10a),
                    getString(R.string.cosmetic_face_10b),
                    getString(R.string.cosmetic_face_10c));
                break;
            case R.id.btn_help_face_cosmetic153_1:
                helpPoint = helpButtonPoints[19];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_face_15a),
                    getString(R.string.cosmetic_face_15b),
                    getString(R.string.cosmetic_face_15c));
                break;
            case R.id.btn_help_body_cosmetic15_1:
                helpPoint = helpButtonPoints[18];
                UiHelper.showBlueRectangle(this, helpPoint,
                    getString(R.string.cosmetic_body_7a),
                    getString(R.string.cosmetic_body_7b),
                    getString(R.string.cosmetic_body_7c));
                break;
            case R.id.btn_help_cosmetic_spinner1:
                // The three spinner help buttons share the advice texts last set by
                // updateCosmeticSelection and differ only in the slot that gives the popup
                // position.
                helpPoint = helpButtonPoints[5];
                UiHelper.showBlueRectangle(this, helpPoint,
                    cosmeticAdvice1, cosmeticAdvice2, cosmeticAdvice3);
                break;
            case R.id.btn_help_cosmetic_spinner2:
                helpPoint = helpButtonPoints[6];
                UiHelper.showBlueRectangle(this, helpPoint,
                    cosmeticAdvice1, cosmeticAdvice2, cosmeticAdvice3);
                break;
            case R.id.btn_help_cosmetic_spinner3:
                helpPoint = helpButtonPoints[7];
                UiHelper.showBlueRectangle(this, helpPoint,
                    cosmeticAdvice1, cosmeticAdvice2, cosmeticAdvice3);
                break;
		}
	}


	// Disables clicks on spinners and text fields of a view group, recursively
	private void setGroupEnabled(boolean enabled, ViewGroup group)
	{   
		// Walks the whole tree. Spinners lose clickability and, when disabling, get a touch
		// listener that consumes every touch; edit texts are disabled; and any ViewGroup child,
		// spinners included, is walked in turn.
		for ( int i = 0; i < group.getChildCount(); i++ )
		{
			View child = group.getChildAt( i );
			//Disable clicks for spinners
			if (child instanceof Spinner) {
				child.setClickable(enabled);
				
				// On each spinner, swallow the touch events
				if (!enabled) {
					// Returning true from this listener keeps the spinner's own touch handling
					// from running, so its dropdown cannot open.
					child.setOnTouchListener(new SpinnerInteractionListener());
				}			
			}
			
			if (child instanceof EditText)
			{
				child.setEnabled(enabled);
			}
			
			if (child instanceof ViewGroup)
			{
				setGroupEnabled( enabled, (ViewGroup) child );
			}
		}
	}
	
	// Help function to disable spinners
	class SpinnerInteractionListener implements View.OnTouchListener {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is consumed, and only the lifting of the finger is logged.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.i(tag,"NO CLICK");
            }
            return true;
        }
    }

	/**
	 * Shows the spray row only when the chosen classic position is 7, counting from 0. Both
	 * classic spinners call it, so whichever changed last decides.
	 */
	private void setSprayVisibility(int spinnerPosition) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutBodyWomanSprayFraicheur);
		layout.setVisibility(spinnerPosition == 7 ? View.VISIBLE : View.GONE);
	}

    /**
     * Returns the text stored under VISIT_COUNT, or an empty string when there is no evaluation.
     */
    private String getVisitCount() {
        if (evaluation != null) {
            return evaluation.getAnswers().getAnswer("VISIT_COUNT");
        }
        return "";
    }

}
