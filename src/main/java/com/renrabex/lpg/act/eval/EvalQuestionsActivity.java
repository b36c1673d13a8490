/*
 * Runs a questionnaire screen for the evaluation passed in through the intent extra, then hands
 * that evaluation on to the next screen. The screen has radio groups spread over three pages, two
 * free-text fields and two date buttons. onCreate reads the ProtocolRecommendation extra and binds
 * the views, registering this activity as their click and checked-change listener, then restores
 * stored answers. Each checked change shows or hides follow-up layouts and recomputes whether Next
 * is enabled. On Next, getAnswer turns each group's checked button into a 1-based index,
 * saveAnswers writes those into the evaluation's AnswerMap under EQS_ keys, and goToNext picks the
 * next activity from the evaluation type.
 */
package com.renrabex.lpg.act.eval;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.renrabex.lpg.R;

import app.util.UiHelper;
import app.model.ProtocolRecommendation;
import app.model.AnswerMap;
import app.model.Patient;
import app.backup.LpgWorldSqliteDal;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One instance serves as the OnClickListener and OnCheckedChangeListener for all its buttons and
 * groups, dispatching on view id or on group identity.
 */
public class EvalQuestionsActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private final String TAG=this.getClass().getSimpleName();
	
	/**
	 * Each group is read by getAnswer with the page and question numbers its name carries, so
	 * p1q21Group is read as getAnswer(1, 21).
	 */
	RadioGroup p1q1Group;
	RadioGroup p1q12Group;
	RadioGroup p1q2Group;
	RadioGroup p1q21Group;
	RadioGroup p1q3Group;
	RadioGroup p1q32Group;
	
	RadioGroup p2q1Group;
	RadioGroup p2q2Group;
	RadioGroup p2q3Group;
	RadioGroup p2q4Group;
	RadioGroup p2q5Group;
	RadioGroup p2q6Group;
	RadioGroup p2q7Group;
	
	RadioGroup p3q1Group;
	RadioGroup p3q2Group;
	
	/**
	 * The texts of these fields are stored as strings under EQS_P3_Q1 and EQS_P3_Q2 and put back
	 * unchanged by restoreAnswers.
	 */
	EditText whichQ1Text;
	EditText whichQ2Text;
	
	/**
	 * Enabled only while isPage1Complete returns true; the value is recomputed after every checked
	 * change.
	 */
	Button nextButton;
	/**
	 * Visibility comes from updatePage1Visibility; checkQuestion validates page 1 only while this
	 * layout is VISIBLE, so a hidden page 1 counts as complete.
	 */
	LinearLayout page1Layout;
	
	/**
	 * Screen coordinates of the help buttons; captureHelpPositions fills indexes 0 to 9 in the
	 * same order that onClick reads them, and an entry stays null until the first capture.
	 */
	private Point[] helpPoints=new Point[12];

	/**
	 * Used only to log the time part of the two calendars in checkQuestion.
	 */
	final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	/**
	 * These hold the dates chosen in the two pickers. They start at the moment the activity was
	 * created and seed each dialog, so reopening a picker shows the last date chosen.
	 */
	Calendar calendar11=Calendar.getInstance();
	Calendar calendar31=Calendar.getInstance();
	
	/**
	 * Uses the default date style and the default locale.
	 */
	private String formatDate(Calendar calendar)
	{
		return DateFormat.getDateInstance().format(calendar.getTime());
	}
	
	/**
	 * Stays null unless the intent carried the extra; the methods here test for null before use,
	 * except saveAnswers, which relies on its caller.
	 */
	ProtocolRecommendation evaluation=null;
	
	/**
	 * Returns the 1-based position of the checked button in the order of the case labels, 0 when
	 * nothing or an unknown id is checked, and -1 for a page/question pair with no branch. Page 1
	 * uses question numbers 1, 12, 2, 21, 3 and 32. Example: radio_p1q1c checked gives
	 * getAnswer(1, 1) == 3; getAnswer(2, 12) falls through, logs, and returns -1.
	 */
	private int getAnswer(int page, int question)
	{
		if (page==1)
		{
			if (question==1)
			{
				switch (p1q1Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q1a: return 1;
					case R.id.radio_p1q1b: return 2;
					case R.id.radio_p1q1c: return 3;
					case R.id.radio_p1q1d: return 4;
					case R.id.radio_p1q1e: return 5;
					default:
						return 0;
				}
			}
			if (question==12)
			{
				switch (p1q12Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q12a: return 1;
					case R.id.radio_p1q12b: return 2;
					default:
						return 0;
				}
			}
			if (question==2)
			{
				switch (p1q2Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q2a: return 1;
					case R.id.radio_p1q2b: return 2;
					default:
						return 0;
				}
			}
			if (question==21)
			{
				switch (p1q21Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q21a: return 1;
					case R.id.radio_p1q21b: return 2;
					case R.id.radio_p1q21c: return 3;
					case R.id.radio_p1q21d: return 4;
					default:
						return 0;
				}
			}
			if (question==3)
			{
				switch (p1q3Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q3a: return 1;
					case R.id.radio_p1q3b: return 2;
					default:
						return 0;
				}
			}
			if (question==32)
			{
				switch (p1q32Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p1q32a: return 1;
					case R.id.radio_p1q32b: return 2;
					default:
						return 0;
				}
			}
		}
		if (page==2)
		{
			if (question==1)
			{
				switch (p2q1Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q1a: return 1;
					case R.id.radio_p2q1b: return 2;
					default:
						return 0;
				}
			}
			if (question==2)
			{
				switch (p2q2Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q2a: return 1;
					case R.id.radio_p2q2b: return 2;
					default:
						return 0;
				}
			}
			if (question==3)
			{
				switch (p2q3Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q3a: return 1;
					case R.id.radio_p2q3b: return 2;
					default:
						return 0;
				}
			}
			if (question==4)
			{
				switch (p2q4Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q4a: return 1;
					case R.id.radio_p2q4b: return 2;
					default:
						return 0;
				}
			}
			if (question==5)
			{
				switch (p2q5Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q5a: return 1;
					case R.id.radio_p2q5b: return 2;
					default:
						return 0;
				}
			}
			if (question==6)
			{
				switch (p2q6Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q6a: return 1;
					case R.id.radio_p2q6b: return 2;
					default:
						return 0;
				}
			}
			if (question==7)
			{
				switch (p2q7Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p2q7a: return 1;
					case R.id.radio_p2q7b: return 2;
					default:
						return 0;
				}
			}
		}
		if (page==3)
		{
			if (question==1)
			{
				switch (p3q1Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p3_q1a: return 1;
					case R.id.radio_p3_q1b: return 2;
					default:
						return 0;
				}
			}
			if (question==2)
			{
				switch (p3q2Group.getCheckedRadioButtonId())
				{
					case R.id.radio_p3_q2a: return 1;
					case R.id.radio_p3_q2b: return 2;
					default:
						return 0;
				}
			}
		}
		// -1 keeps an invalid pair apart from 0, which means unanswered.
		Log.i(TAG,"Error : Question:"+question+" Page:"+page+ " non valide");
		return -1;
	}

	/**
	 * Records each help button's top-left corner on screen. Each Point copies the two ints, so the
	 * location array can be reused between calls. Runs on window focus changes and on every scroll
	 * touch, so that popups open at the buttons' current positions.
	 */
	private void captureHelpPositions() {
		int[] location=new int[2];
		
		Button buttonHelP1Q1 = (Button)findViewById(R.id.btn_help_p1q1);
		buttonHelP1Q1.getLocationOnScreen(location);
		helpPoints[0]=new Point(location[0], location[1]);
		
		Button buttonHelP1Q2 = (Button)findViewById(R.id.btn_help_p1q2);
		buttonHelP1Q2.getLocationOnScreen(location);
		helpPoints[1]=new Point(location[0], location[1]);
		
		Button buttonHelP1Q3 = (Button)findViewById(R.id.btn_help_p1q3);
		buttonHelP1Q3.getLocationOnScreen(location);
		helpPoints[2]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q1 = (Button)findViewById(R.id.btn_help_p2q1);
		buttonHelP2Q1.getLocationOnScreen(location);
		helpPoints[3]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q2 = (Button)findViewById(R.id.btn_help_p2q2);
		buttonHelP2Q2.getLocationOnScreen(location);
		helpPoints[4]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q3 = (Button)findViewById(R.id.btn_help_p2q3);
		buttonHelP2Q3.getLocationOnScreen(location);
		helpPoints[5]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q4 = (Button)findViewById(R.id.btn_help_p2q4);
		buttonHelP2Q4.getLocationOnScreen(location);
		helpPoints[6]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q5 = (Button)findViewById(R.id.btn_help_p2q5);
		buttonHelP2Q5.getLocationOnScreen(location);
		helpPoints[7]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q6 = (Button)findViewById(R.id.btn_help_p2q6);
		buttonHelP2Q6.getLocationOnScreen(location);
		helpPoints[8]=new Point(location[0], location[1]);
		
		Button buttonHelP2Q7 = (Button)findViewById(R.id.btn_help_p2q7);
		buttonHelP2Q7.getLocationOnScreen(location);
		helpPoints[9]=new Point(location[0], location[1]);
	}

	/**
	 * Opens a dialog preset to calendar11. On confirm, it copies the chosen year, month and day
	 * into calendar11, leaving its time-of-day fields as they were. It then shows the date on
	 * btnDate11, formatted from a fresh GregorianCalendar. Months are zero-based, so monthOfYear 2
	 * is March.
	 */
	private void showDatePicker11() {
        DatePickerDialog.OnDateSetListener pDateSetListener =
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                    	final Button buttonDate11=(Button) findViewById(R.id.btnDate11); 
                    	calendar11.set(Calendar.YEAR, year);
						calendar11.set(Calendar.YEAR, year);
						calendar11.set(Calendar.MONTH, monthOfYear);
						calendar11.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						GregorianCalendar cal=new GregorianCalendar(year, monthOfYear, dayOfMonth);
						buttonDate11.setText(formatDate(cal));
					}
        };
        new DatePickerDialog(this, pDateSetListener, calendar11.get(Calendar.YEAR),
				calendar11.get(Calendar.MONTH),
				calendar11.get(Calendar.DAY_OF_MONTH)).show();
	}
	

	/**
	 * Same flow as showDatePicker11, but uses calendar31 and shows the date on btnDate31.
	 */
	private void showDatePicker31() {
        DatePickerDialog.OnDateSetListener pDateSetListener =
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                    	final Button buttonDate31=(Button) findViewById(R.id.btnDate31); 
                    	calendar31.set(Calendar.YEAR, year);
						calendar31.set(Calendar.YEAR, year);
						calendar31.set(Calendar.MONTH, monthOfYear);
						calendar31.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						GregorianCalendar cal=new GregorianCalendar(year, monthOfYear, dayOfMonth);
						buttonDate31.setText(formatDate(cal));
					}
        };
        new DatePickerDialog(this, pDateSetListener, calendar31.get(Calendar.YEAR),
				calendar31.get(Calendar.MONTH),
				calendar31.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	/**
	 * Writes into the evaluation's AnswerMap in place, so the evaluation put in the intent
	 * afterwards carries the answers. Unanswered groups are stored as 0. The keys must match those
	 * read by restoreAnswers.
	 */
	private void saveAnswers() {
		AnswerMap answers=evaluation.getAnswers();
		answers.putInt("EQS_P1_1",getAnswer(1, 1));
		answers.putInt("EQS_P1_12",getAnswer(1, 12));
		answers.putInt("EQS_P1_2",getAnswer(1, 2));
		answers.putInt("EQS_P1_21",getAnswer(1, 21));
		answers.putInt("EQS_P1_3",getAnswer(1, 3));
		answers.putInt("EQS_P1_32",getAnswer(1, 32));
		
		answers.putInt("EQS_P2_1",getAnswer(2, 1));
		answers.putInt("EQS_P2_2",getAnswer(2, 2));
		answers.putInt("EQS_P2_3",getAnswer(2, 3));
		answers.putInt("EQS_P2_4",getAnswer(2, 4));
		answers.putInt("EQS_P2_5",getAnswer(2, 5));
		answers.putInt("EQS_P2_6",getAnswer(2, 6));
		answers.putInt("EQS_P2_7",getAnswer(2, 7));
		
		answers.putInt("EQS_P3_1",getAnswer(3, 1));
		answers.putInt("EQS_P3_2",getAnswer(3, 2));
		
		answers.putString("EQS_P3_Q1",whichQ1Text.getText().toString());
		answers.putString("EQS_P3_Q2",whichQ2Text.getText().toString());
	}
	
	/**
	 * On page 1, questions 1, 2 and 3 reveal their follow-up layout when any option but the first
	 * is chosen; on page 3 the follow-ups appear only for the first option. Example: checking
	 * radio_p1q1b makes getAnswer(1,1)==2, so subquestions1layout becomes VISIBLE. Because
	 * restoreAnswers runs after the listeners are set, restored answers also restore these layouts
	 * and the Next state.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group==p1q1Group)
		{
			final LinearLayout subq1layout = (LinearLayout) findViewById(R.id.subquestions1layout); 
			if (getAnswer(1,1)>1)
				subq1layout.setVisibility(View.VISIBLE);
			else
				subq1layout.setVisibility(View.GONE);
		}
		if (group==p1q2Group)
		{
			final LinearLayout subq2layout = (LinearLayout) findViewById(R.id.subquestions2layout);
			if (getAnswer(1,2)>1)
				subq2layout.setVisibility(View.VISIBLE);
			else
				subq2layout.setVisibility(View.GONE);
		}
		if (group==p1q3Group)
		{
			final LinearLayout subq3layout = (LinearLayout) findViewById(R.id.subquestions3layout);
			if (getAnswer(1,3)>1)
				subq3layout.setVisibility(View.VISIBLE);
			else
				subq3layout.setVisibility(View.GONE);
		}
		if (group==p3q1Group)
		{
			final LinearLayout subq1layout = (LinearLayout) findViewById(R.id.subquestions1layout_p3); 
			if (getAnswer(3,1)==1)
				subq1layout.setVisibility(View.VISIBLE);
			else
				subq1layout.setVisibility(View.GONE);
		}
		if (group==p3q2Group)
		{
			final LinearLayout subq2layout = (LinearLayout) findViewById(R.id.subquestions2layout_p3);
			if (getAnswer(3,2)==1)
				subq2layout.setVisibility(View.VISIBLE);
			else
				subq2layout.setVisibility(View.GONE);
		}
		nextButton.setEnabled(isPage1Complete());
	}
	
	/**
	 * Completeness depends only on page 1, question 1.
	 */
	private boolean isPage1Complete() {
		return checkQuestion(1,1);
	}
	
	/**
	 * Returns false only when page 1 is visible, the question is 1, and that answer is missing or
	 * needs question 12 without one. Questions 11 and 31 only log the button text and calendar
	 * time, and every other pair returns true.
	 */
	private boolean checkQuestion(int page, int question)
	{
		boolean succes=true;
		if ((page==1) && (page1Layout.getVisibility()==View.VISIBLE))
		{
			if (question==1)
			{
				// Example: q1Answer=1 passes alone; q1Answer=3 passes only once question 12 has an answer;
				// q1Answer=0 always fails.
				int q1Answer=getAnswer(1,1);
				//q1Answer = 0 -> Rien de coché. false
				//q1Answer<>1 -> Question 12 requise. false
				if ((q1Answer==0) || ((q1Answer!=1) && (getAnswer(1, 12)<=0))) succes=false;
			}
			if (question==11)
			{
				Button buttonDate11=(Button) findViewById(R.id.btnDate11);
				String date=buttonDate11.getText().toString();
				Log.i(TAG,"Date11 "+date);
				Log.i(TAG,"date:"+timeFormat.format(calendar11.getTime()));
			}
			if (question==31)
			{
				Button buttonDate31=(Button) findViewById(R.id.btnDate31);
				String date=buttonDate31.getText().toString();
				Log.i(TAG,"Date31 "+date);
				Log.i(TAG,"date:"+timeFormat.format(calendar31.getTime()));
			}
		}
		return succes;
	}
	
	/**
	 * Type 1 goes to EvalBodyIMCActivity and type 2 to EvalType3SelectionActivity; any other type
	 * logs and finishes this screen without saving. A null evaluation makes Next do nothing.
	 */
	private void goToNext()
	{
		if (evaluation!=null)
		{
			final Intent intent;
			int type=evaluation.getType();
		    if(type==1){
		      intent=new Intent(getApplicationContext(), EvalBodyIMCActivity.class);
		    }else if(type==2){
		      intent=new Intent(this, EvalType3SelectionActivity.class);
		    }else{
		      Log.i(TAG, "ERROR : Unknow type, cannot move to next screen");
		      intent=null;
		      finish();
		    }
		    
		    if(intent!=null){
		      if(this.evaluation!=null){
		        saveAnswers();
		      }
		      // The evaluation travels as a Parcelable, so the next screen works on its own
		      // unmarshalled copy rather than on this instance.
		      intent.putExtra(EvalMenuActivity.evalObjectExtra, this.evaluation);
		      startActivity(intent);
		    }
		    	
		}
	}
	
	/**
	 * Looks up the patient through a new DAL instance and uses the patient's toString as the
	 * title; the title is left unchanged if the evaluation or the patient is null.
	 */
	private void showTitle()
	{
		if (evaluation!=null)
		{
			final LpgWorldSqliteDal ldal = new LpgWorldSqliteDal();
			final Patient patient = ldal.getPatient(evaluation.getPatientId());
			if (patient!=null)
			{
				final StringBuilder title= new StringBuilder();
				title.append(patient.toString());

				ActionBar actionBar = getActionBar();
				actionBar.setTitle( title.toString() );
			}
		}
	}

	/**
	 * A missing patient leaves gender at 0, which hides page 1 just as a stored gender of 0 does;
	 * checkQuestion then skips page 1, so Next becomes enabled without answers.
	 */
	private void updatePage1Visibility() {
		if (evaluation!=null)
		{
			int gender=0;
			final LpgWorldSqliteDal ldal = new LpgWorldSqliteDal();
			final Patient patient = ldal.getPatient(evaluation.getPatientId());
			if (patient!=null)
			{
				gender=patient.getGender();
			}
			if (gender==0)
				page1Layout.setVisibility(View.GONE);
			else
				page1Layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Help popups open at the last captured position for their button; date buttons open their
	 * pickers and Next calls goToNext.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_help_p1q1:UiHelper.showPopup(this,helpPoints[0],getString(R.string.page1_q1_popup));break;
			case R.id.btn_help_p1q2:UiHelper.showPopup(this,helpPoints[1],getString(R.string.page1_q2_popup));break;
			case R.id.btn_help_p1q3:UiHelper.showPopup(this,helpPoints[2],getString(R.string.page1_q3_popup));break;
			case R.id.btn_help_p2q1:UiHelper.showPopup(this,helpPoints[3],getString(R.string.page2_q1_popup));break;
			case R.id.btn_help_p2q2:UiHelper.showPopup(this,helpPoints[4],getString(R.string.page2_q2_popup));break;
			case R.id.btn_help_p2q3:UiHelper.showPopup(this,helpPoints[5],getString(R.string.page2_q3_popup));break;
			case R.id.btn_help_p2q4:UiHelper.showPopup(this,helpPoints[6],getString(R.string.page2_q4_popup));break;
			case R.id.btn_help_p2q5:UiHelper.showPopup(this,helpPoints[7],getString(R.string.page2_q5_popup));break;
			case R.id.btn_help_p2q6:UiHelper.showPopup(this,helpPoints[8],getString(R.string.page2_q6_popup));break;
			case R.id.btn_help_p2q7:UiHelper.showPopup(this,helpPoints[9],getString(R.string.page2_q7_popup));break;
			case R.id.btnDate11:showDatePicker11();break;
			case R.id.btnDate31:showDatePicker31();break;
			case R.id.btnNext:goToNext();break;
			default:
				break;
		}
	}
	
	/**
	 * Order matters here: the extra must be read before showTitle and updatePage1Visibility,
	 * page1Layout must be bound before isPage1Complete reads it, and restoreAnswers comes last so
	 * that the checked-change listeners fire for the restored answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eval_questions);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The nested checks leave evaluation null when there is no intent, no extras or no such
		// key.
		if (getIntent()!=null)
			if (getIntent().getExtras()!=null)
				if (getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra))
					this.evaluation=getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);

		// Help button positions are refreshed on each touch of the scroll view
		final ScrollView scroll=(ScrollView) findViewById(R.id.mainscroll);
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				captureHelpPositions();
				// Returning false leaves the touch to the ScrollView, so scrolling still works.
				return false;
			}
		});

		p1q1Group = (RadioGroup) findViewById(R.id.rg_p1q1);
		p1q12Group = (RadioGroup) findViewById(R.id.rg_p1q12);
		p1q2Group = (RadioGroup) findViewById(R.id.rg_p1q2);
		p1q21Group = (RadioGroup) findViewById(R.id.rg_p1q21);
		p1q3Group = (RadioGroup) findViewById(R.id.rg_p1q3);
		p1q32Group = (RadioGroup) findViewById(R.id.rg_p1q32);

		p2q1Group = (RadioGroup) findViewById(R.id.rg_p2q1);
		p2q2Group = (RadioGroup) findViewById(R.id.rg_p2q2);
		p2q3Group = (RadioGroup) findViewById(R.id.rg_p2q3);
		p2q4Group = (RadioGroup) findViewById(R.id.rg_p2q4);
		p2q5Group = (RadioGroup) findViewById(R.id.rg_p2q5);
		p2q6Group = (RadioGroup) findViewById(R.id.rg_p2q6);
		p2q7Group = (RadioGroup) findViewById(R.id.rg_p2q7);

		p1q1Group.setOnCheckedChangeListener(this);
		p1q12Group.setOnCheckedChangeListener(this);
		p1q2Group.setOnCheckedChangeListener(this);
		p1q21Group.setOnCheckedChangeListener(this);
		p1q3Group.setOnCheckedChangeListener(this);
		p1q32Group.setOnCheckedChangeListener(this);

		p2q1Group.setOnCheckedChangeListener(this);
		p2q2Group.setOnCheckedChangeListener(this);
		p2q3Group.setOnCheckedChangeListener(this);
		p2q4Group.setOnCheckedChangeListener(this);
		p2q5Group.setOnCheckedChangeListener(this);
		p2q6Group.setOnCheckedChangeListener(this);
		p2q7Group.setOnCheckedChangeListener(this);

		p3q1Group = (RadioGroup) findViewById(R.id.rg_p3_q1);
		p3q2Group = (RadioGroup) findViewById(R.id.rg_p3_q2);
		p3q1Group.setOnCheckedChangeListener(this);
		p3q2Group.setOnCheckedChangeListener(this);

		whichQ1Text = (EditText) findViewById(R.id.editWhichQ1);
		whichQ2Text = (EditText) findViewById(R.id.editWhichQ2);
		
		findViewById(R.id.btn_help_p1q1).setOnClickListener(this);
		findViewById(R.id.btn_help_p1q2).setOnClickListener(this);
		findViewById(R.id.btn_help_p1q3).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q1).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q2).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q3).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q4).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q5).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q6).setOnClickListener(this);
		findViewById(R.id.btn_help_p2q7).setOnClickListener(this);
		findViewById(R.id.btnDate11).setOnClickListener(this);
		findViewById(R.id.btnDate31).setOnClickListener(this);
		
		nextButton=(Button)findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		page1Layout=(LinearLayout)findViewById(R.id.layoutPage1);
		
		showTitle();
		updatePage1Visibility();
		nextButton.setEnabled(isPage1Complete());
		
		if (evaluation!=null)
			restoreAnswers();
	}
	
	/**
	 * Answers are stored as strings; the parsed value selects child answer-1, so "2" checks the
	 * second child. "0" gives index -1, for which getChildAt returns null, leaving the group
	 * unchecked. A non-numeric string is caught and printed. The children must be RadioButtons in
	 * the same order as getAnswer's cases, since a different child type is caught only by the
	 * generic handler.
	 */
	private void restoreRadio(RadioGroup group, String answer) {
		if (answer==null) return;
		try {
			final RadioButton radio=(RadioButton)group.getChildAt(Integer.parseInt(answer)-1);
			if (radio!=null) radio.setChecked(true);
		} catch (NumberFormatException e){
			e.printStackTrace();
		}catch(Exception e){
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Restores the fifteen radio groups and two text fields using the same keys that saveAnswers
	 * writes.
	 */
	private void restoreAnswers() {
		if (evaluation!=null)
		{
			AnswerMap answers=evaluation.getAnswers();
			restoreRadio(p1q1Group,answers.getAnswer("EQS_P1_1"));
			restoreRadio(p1q12Group,answers.getAnswer("EQS_P1_12"));
			restoreRadio(p1q2Group,answers.getAnswer("EQS_P1_2"));
			restoreRadio(p1q21Group,answers.getAnswer("EQS_P1_21"));
			restoreRadio(p1q3Group,answers.getAnswer("EQS_P1_3"));
			restoreRadio(p1q32Group,answers.getAnswer("EQS_P1_32"));

			restoreRadio(p2q1Group,answers.getAnswer("EQS_P2_1"));
			restoreRadio(p2q2Group,answers.getAnswer("EQS_P2_2"));
			restoreRadio(p2q3Group,answers.getAnswer("EQS_P2_3"));
			restoreRadio(p2q4Group,answers.getAnswer("EQS_P2_4"));
			restoreRadio(p2q5Group,answers.getAnswer("EQS_P2_5"));
			restoreRadio(p2q6Group,answers.getAnswer("EQS_P2_6"));
			restoreRadio(p2q7Group,answers.getAnswer("EQS_P2_7"));

			restoreRadio(p3q1Group,answers.getAnswer("EQS_P3_1"));
			restoreRadio(p3q2Group,answers.getAnswer("EQS_P3_2"));

			whichQ1Text.setText(answers.getAnswer("EQS_P3_Q1"));
			whichQ2Text.setText(answers.getAnswer("EQS_P3_Q2"));
		
		}
	}

	/**
	 * Runs both when focus is gained and when it is lost; the first gain comes after layout, so
	 * the captured positions are real by then.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		captureHelpPositions();
	}
	
	/**
	 * Up closes the screen without calling saveAnswers, so choices made here are not written into
	 * the evaluation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish(); // go back to the previous Activity
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
