/*
 * Stores and loads doctors, patients, visits and evaluations in one SQLite file, mapping each row
 * to a model object and back. The model names are crossed: Visit objects carry patient rows,
 * Evaluation objects carry visit rows, and ProtocolRecommendation objects carry evaluation rows.
 * Each public instance method opens the database through a new DatabaseHelper, either directly or
 * through another method, runs its statements, and closes the database before returning, so no
 * connection is held between calls. Patients and evaluations each have a side table of
 * question/answer pairs: saving rewrites those pairs in the same transaction as the main row, and
 * the single-record getters load them back into an AnswerMap. Dates are stored as text in one
 * fixed pattern, so ordering that column as text orders rows by time.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import app.model.AnswerMap;
import app.model.Doctor;
import app.model.DoctorRecord;
import app.model.Evaluation;
import app.model.Patient;
import app.model.ProtocolRecommendation;
import app.model.Visit;

import com.renrabex.lpg.act.LpgApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from the date formatter, so the static methods can safely create a throwaway
 * instance just to reach the inner helper class.
 */
public class LpgWorldSqliteDal {
	
	/**
	 * Inner rather than static, so every helper needs an enclosing LpgWorldSqliteDal instance.
	 * Schema version 1 is fixed in the constructor, and onCreate builds every table the first time
	 * the file is opened.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Kept from construction but not read by any method shown here.
		 */
		private final Context context;
		
		/**
		 * Only read by close(); no method shown assigns it, so close() falls straight through to
		 * the superclass.
		 */
		private SQLiteDatabase database;
		
		/**
		 * Directory of the database file with a trailing slash. File names are appended to it
		 * directly, for example databasePath + DATABASE_NAME.
		 */
		String databasePath;
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
			this.context = context;
			
			// getParent() drops the file name, leaving the platform's databases directory for this
			// app. The "/" is added here so callers can concatenate a file name without a
			// separator.
			databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		}
		
		@Override
		public synchronized void close() {
			if (database != null) {
				database.close();
			}
			
			super.close();
		}
		
		/**
		 * Probes for the file by opening it read-only at the full path. Any SQLiteException,
		 * whether the file is missing or cannot be opened as a database, counts as "does not
		 * exist".
		 */
		private boolean databaseExists() {
			SQLiteDatabase checkDb = null;

			try {
				String databasePath = this.databasePath + DATABASE_NAME;
				checkDb = SQLiteDatabase.openDatabase(databasePath, null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				// database doesn't exist yet.
			}

			// The probe handle is closed at once; only whether the open succeeded matters.
			if (checkDb != null) {
				checkDb.close();
			}

			return checkDb != null ? true : false;
		}
		
		/**
		 * Overwrites the app's database file byte for byte with the file at the given path. The
		 * caller must make sure no open handle is using the old file, because the content is
		 * replaced underneath it.
		 */
		private void copyDatabase(String file) throws IOException {
			// Open your local db as the input stream
			InputStream myInput = new FileInputStream(file);

			String outFileName = this.databasePath + DATABASE_NAME;
			File f = new File(outFileName);
			
			// mkdir creates only the last missing directory, so the copy succeeds only when the
			// directory above the databases folder already exists.
			if (!f.exists()) {
				f.getParentFile().mkdir();
			}

			// Open the empty db as the output stream
			OutputStream myOutput = null;

			try {
				myOutput = new FileOutputStream(outFileName);

				// transfer bytes from the input file to the output file
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream. A 1024-byte buffer never yields a 0-length
				// read, so the loop ends only at end of file.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
			} finally {
				// Close the streams
				if (myOutput != null) myOutput.close();
				myInput.close();
			}
		}

		/**
		 * Makes sure a usable file exists without touching one that is already there. The
		 * IOException in the signature comes from the shared helper API; nothing in this body
		 * throws it.
		 */
		public void ensureDatabase() throws IOException {
			// When the probe fails, opening through the helper makes SQLiteOpenHelper create the
			// file and run onCreate. It is closed again immediately because only the side effect
			// is wanted.
			if (!databaseExists()) {
				// Opening a readable database creates an empty one in the default location.
				this.getReadableDatabase().close();
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls this only when the file has no schema version yet. A database
			// copied in by importDatabase skips it and must already contain these tables.
			Log.i(TAG, "DatabaseHelper onCreate");

			// Alle Tabellen werden einmalig bei der Installation angelegt.
			db.execSQL("CREATE TABLE doctor (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,company TEXT,name TEXT DEFAULT (null) ,address TEXT,zip TEXT,city TEXT,country TEXT,password TEXT,email TEXT,phone TEXT,logo TEXT, access TEXT)");
			// Answer rows point at their owner through eval_id or patient_id, with no declared
			// foreign key. Related rows are therefore removed only where a delete method does so
			// explicitly, as deleteEvaluation does.
			db.execSQL("CREATE TABLE eval_answers (_id INTEGER PRIMARY KEY AUTOINCREMENT ,eval_id INTEGER NOT NULL ,question_id TEXT NOT NULL  DEFAULT (null) ,answer TEXT)");
			db.execSQL("CREATE TABLE evaluation (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INT,date DATETIME,photo1 TEXT,photo2 TEXT,photo3 TEXT,photo4 TEXT,photoExtra1 TEXT,photoExtra2 TEXT,photoExtra3 TEXT,photoExtra4 TEXT,photoExtra5 TEXT,score INT,comment TEXT,patient_id INT NOT NULL )");
			db.execSQL("CREATE TABLE patient (_id INTEGER PRIMARY KEY AUTOINCREMENT ,lastname TEXT,firstname TEXT,birthdate DATETIME DEFAULT (null) ,gender INT,address TEXT,city TEXT,zip TEXT,country TEXT,phone TEXT,email TEXT,comment TEXT,doctor_id INT NOT NULL , motivation TEXT, health1 TEXT, health2 TEXT)");
			db.execSQL("CREATE TABLE patient_answers (_id INTEGER PRIMARY KEY AUTOINCREMENT,patient_id INTEGER NOT NULL ,question_id TEXT NOT NULL  DEFAULT (null) ,answer TEXT)");
			db.execSQL("CREATE TABLE visit (_id INTEGER PRIMARY KEY AUTOINCREMENT,date DATETIME DEFAULT (null) ,comment TEXT,patient_id INT NOT NULL ,type INTEGER NOT NULL  DEFAULT (0) ,protocol TEXT NOT NULL  DEFAULT (0) )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "DatabaseHelper onUpgrade");
		}

	}
	
	/**
	 * Table names shared by every query below; they must match the CREATE TABLE statements in
	 * onCreate.
	 */
	private static String doctorTable = "doctor";
	private static String evaluationTable = "evaluation";
	private static String patientTable = "patient";
	private static String evalAnswersTable = "eval_answers";
	private static String patientAnswersTable = "patient_answers";
	private static String visitTable = "visit";
	
	/**
	 * Every table uses "_id" as its key. Queries that join evaluation with patient therefore
	 * prefix the table name so the column is not ambiguous.
	 */
	private static String doctorIdColumn = "_id";
	private static String evaluationIdColumn = "_id";
	private static String patientIdColumn = "_id";
	private static String visitIdColumn = "_id";
	
	private static String doctorCompanyColumn = "company";
	private static String doctorNameColumn = "name";
	private static String doctorAddressColumn = "address";
	private static String doctorZipColumn = "zip";
	private static String doctorCityColumn = "city";
	private static String doctorCountryColumn = "country";
	private static String doctorPasswordColumn = "password";
	private static String doctorEmailColumn = "email";
	private static String doctorPhoneColumn = "phone";
	private static String doctorLogoColumn = "logo";
	private static String doctorAccessColumn= "access";
	
	private static String evaluationTypeColumn = "type";
	private static String evaluationDateColumn = "date";
	private static String evaluationPhoto1Column = "photo1";
	private static String evaluationPhoto2Column = "photo2";
	private static String evaluationPhoto3Column = "photo3";
	private static String evaluationPhoto4Column = "photo4";
	private static String evaluationPhotoExtra1Column = "photoExtra1";
	private static String evaluationPhotoExtra2Column = "photoExtra2";
	private static String evaluationPhotoExtra3Column = "photoExtra3";
	private static String evaluationPhotoExtra4Column = "photoExtra4";
	private static String evaluationPhotoExtra5Column = "photoExtra5";
	private static String evaluationScoreColumn = "score";
	private static String evaluationCommentColumn = "comment";
	private static String evaluationPatientIdColumn = "patient_id";
	
	private static String patientLastnameColumn = "lastname";
	private static String patientFirstnameColumn = "firstname";
	private static String patientBirthdateColumn = "birthdate";
	private static String patientGenderColumn = "gender";
	private static String patientAddressColumn = "address";
	private static String patientCityColumn = "city";
	private static String patientZipColumn = "zip";
	private static String patientCountryColumn = "country";
	private static String patientPhoneColumn = "phone";
	private static String patientEmailColumn = "email";
	private static String patientCommentColumn = "comment";
	private static String patientMotivationColumn = "motivation";
	private static String patientDoctorIdColumn = "doctor_id";
	
	private static String evalAnswerEvalIdColumn = "eval_id";
	private static String evalAnswerQuestionIdColumn = "question_id";
	private static String evalAnswerAnswerColumn = "answer";
	
	private static String patientAnswerPatientIdColumn = "patient_id";
	private static String patientAnswerQuestionIdColumn = "question_id";
	private static String patientAnswerAnswerColumn = "answer";
	
	private static String visitDateColumn = "date";
	private static String visitCommentColumn = "comment";
	private static String visitPatientIdColumn = "patient_id";
	private static String visitTypeColumn = "type";
	private static String visitProtocolColumn = "protocol";
	
	/**
	 * File name used both for the helper and for the full path built from databasePath, so import
	 * and normal access always target the same file.
	 */
	public static String DATABASE_NAME = "lpg.sqlite";
	
	private static String TAG = "LpgWorldSqliteDAL";
	
	/**
	 * Used to write and read every stored date. Its fields are zero-padded from year down to
	 * milliseconds, so text ORDER BY on a date column gives chronological order. SimpleDateFormat
	 * holds mutable state, so calls on this one instance must not overlap across threads.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
	
	/**
	 * Maps a 0-based photo slot to its column: 0–3 are photo1–photo4 and 4–8 are
	 * photoExtra1–photoExtra5. For example, index 5 gives photoExtra2. Any other index returns
	 * null, which clearPhoto treats as "nothing to clear".
	 */
	private String getPhotoColumn(int index) {
		String column = null;
		
		switch (index) {
			case 0 : column = evaluationPhoto1Column; break;
			case 1 : column = evaluationPhoto2Column; break;
			case 2 : column = evaluationPhoto3Column; break;
			case 3 : column = evaluationPhoto4Column; break;
			case 4 : column = evaluationPhotoExtra1Column; break;
			case 5 : column = evaluationPhotoExtra2Column; break;
			case 6 : column = evaluationPhotoExtra3Column; break;
			case 7 : column = evaluationPhotoExtra4Column; break;
			case 8 : column = evaluationPhotoExtra5Column; break;
		}
		
		return column;
	}
	
	/**
	 * Builds an Evaluation object from a row of the visit table. The cursor must already sit on a
	 * row that includes all six visit columns, as the projections in getVisit and getVisits
	 * provide.
	 */
	private Evaluation cursorToVisit(Cursor cursor) {
		Evaluation evaluation = new Evaluation();
		evaluation.setId(cursor.getLong(cursor.getColumnIndex(visitIdColumn)));
		evaluation.setDate(parseDate(cursor.getString(cursor.getColumnIndex(visitDateColumn))));
		evaluation.setComment(cursor.getString(cursor.getColumnIndex(visitCommentColumn)));
		evaluation.setPatientId(cursor.getLong(cursor.getColumnIndex(visitPatientIdColumn)));
		evaluation.setType(cursor.getInt(cursor.getColumnIndex(visitTypeColumn)));
		evaluation.setProtocol(cursor.getString(cursor.getColumnIndex(visitProtocolColumn)));
		return evaluation;
	}
	
	/** Returns false when the copy failed. */
	public static boolean importDatabase(String fileName) {
		// The outer instance exists only because DatabaseHelper is an inner class.
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		
		DatabaseHelper dbHelper = dal.new DatabaseHelper(LpgApp.getAppContext());
		
		try {
			try {
				// The file at fileName replaces the app's database as-is. onCreate does not run
				// for it, and its schema is not checked here.
				dbHelper.copyDatabase(fileName);
			} catch (IOException ex) {
				Log.e(TAG, "createDatabase IOException " + ex.getLocalizedMessage());
				// Any read or write error ends the import with false. A partial copy may already
				// have been written over the old file by then.
				return false;
			}			
		} finally {
			
		}
		return true;
	}
	
	/**
	 * Writes one eval_answers row per key in the map. It runs inside the caller's transaction in
	 * saveEvaluation, so all rows commit or roll back together with the evaluation row.
	 */
	private void insertEvalAnswers(SQLiteDatabase db, long evalId, AnswerMap map) {
		Iterator<String> i = map.keys().iterator();
		
		while (i.hasNext()) {
			String questionId = i.next();
			ContentValues values = new ContentValues();
			values.put(evalAnswerEvalIdColumn, evalId);
			values.put(evalAnswerQuestionIdColumn, questionId);
			values.put(evalAnswerAnswerColumn, map.getAnswer(questionId));
			
			db.insert(evalAnswersTable, null, values);
		}
	}
	
	/**
	 * Same as insertEvalAnswers, but for patient_answers keyed by patientId. It runs inside
	 * savePatient's transaction.
	 */
	private void insertPatientAnswers(SQLiteDatabase db, long patientId, AnswerMap map) {
		Iterator<String> i = map.keys().iterator();
		
		while (i.hasNext()) {
			String questionId = i.next();
			ContentValues values = new ContentValues();
			values.put(patientAnswerPatientIdColumn, patientId);
			values.put(patientAnswerQuestionIdColumn, questionId);
			values.put(patientAnswerAnswerColumn, map.getAnswer(questionId));
			
			db.insert(patientAnswersTable, null, values);
		}
	}
	
	/**
	 * Called to make sure the file and its tables exist. Failures are only logged, so the caller
	 * gets no signal that creation failed.
	 */
	public static void createDatabase() {
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		
		DatabaseHelper dbHelper = dal.new DatabaseHelper(LpgApp.getAppContext());
		
		try {
			try {
				dbHelper.ensureDatabase();
			} catch (IOException ex) {
				Log.e(TAG, "createDatabase IOException " + ex.getLocalizedMessage());
			}			
		} finally {
			
		}
	}
	
	/**
	 * The row id is taken from the doctor object, so an insert stores the caller's id rather than
	 * an AUTOINCREMENT value. The password column is never set here, so an update made without a
	 * password argument keeps the stored one.
	 */
	private ContentValues doctorToValues(Doctor doctor) {
		ContentValues values = new ContentValues();
		
		values.put(doctorIdColumn, doctor.getRecordId());
		values.put(doctorAddressColumn, doctor.getAddress());
		values.put(doctorCityColumn, doctor.getCity());
		values.put(doctorCompanyColumn, doctor.getCompany());
		values.put(doctorCountryColumn, doctor.getCountry());
		values.put(doctorEmailColumn, doctor.getEmail());
		values.put(doctorEmailColumn, doctor.getEmail());
		values.put(doctorLogoColumn, doctor.getLogo());
		values.put(doctorNameColumn, doctor.getName());
		values.put(doctorPhoneColumn, doctor.getPhone());
		values.put(doctorZipColumn, doctor.getZipCode());
		// Access from the doctor object; the *WithCredentials methods overwrite it when a non-null
		// access argument is passed.
		values.put(doctorAccessColumn, doctor.getAccess());
		
		return values;
	}

	/**
	 * The id is left out, so the same values serve both insert and update. saveEvaluation supplies
	 * the key in its WHERE clause.
	 */
	private ContentValues evaluationToValues(ProtocolRecommendation evaluation) {
		ContentValues values = new ContentValues();
		
		values.put(evaluationCommentColumn, evaluation.getComment());
		values.put(evaluationPatientIdColumn, evaluation.getPatientId());
		// The date must be set: formatting happens unconditionally, unlike the birthdate guard in
		// patientToValues.
		values.put(evaluationDateColumn, dateFormat.format(evaluation.getDate()));
		values.put(evaluationPhoto1Column, evaluation.getPhoto1());
		values.put(evaluationPhoto2Column, evaluation.getPhoto2());
		values.put(evaluationPhoto3Column, evaluation.getPhoto3());
		values.put(evaluationPhoto4Column, evaluation.getPhoto4());
		values.put(evaluationPhotoExtra1Column, evaluation.getPhotoExtra1());
		values.put(evaluationPhotoExtra2Column, evaluation.getPhotoExtra2());
		values.put(evaluationPhotoExtra3Column, evaluation.getPhotoExtra3());
		values.put(evaluationPhotoExtra4Column, evaluation.getPhotoExtra4());
		values.put(evaluationPhotoExtra5Column, evaluation.getPhotoExtra5());
		values.put(evaluationScoreColumn, evaluation.getScore());
		values.put(evaluationTypeColumn, evaluation.getType());
		
		return values;
	}
	
	/**
	 * Writes patient columns from a Visit object. The id, the answers and the health1/health2
	 * columns are not written here; savePatient stores the answers separately.
	 */
	private ContentValues patientToValues(Visit patient) {
		ContentValues values = new ContentValues();
		
		values.put(patientAddressColumn, patient.getAddress());
		// A missing birthdate is stored as SQL NULL. parseDate turns that back into a null Date
		// when the row is read.
		values.put(patientBirthdateColumn, patient.getBirthDate() != null ? dateFormat.format(patient.getBirthDate()) : null);
		values.put(patientCityColumn, patient.getCity());
		values.put(patientCommentColumn, patient.getComment());
		values.put(patientMotivationColumn, patient.getMotivation());
		values.put(patientCountryColumn, patient.getCountry());
		values.put(patientDoctorIdColumn, patient.getDoctorId());
		values.put(patientEmailColumn, patient.getEmail());
		values.put(patientFirstnameColumn, patient.getFirstName());
		values.put(patientGenderColumn, patient.getGender());
		values.put(patientLastnameColumn, patient.getLastName());
		values.put(patientPhoneColumn, patient.getPhone());
		values.put(patientZipColumn, patient.getZipCode());
		
		return values;
	}
	
	/**
	 * Visit row values from an Evaluation object; the date must be non-null because it is
	 * formatted without a check.
	 */
	private ContentValues visitToValues(Evaluation visit) {
		ContentValues values = new ContentValues();
		
		values.put(visitDateColumn, dateFormat.format(visit.getDate()));
		values.put(visitCommentColumn, visit.getComment());
		values.put(visitPatientIdColumn, visit.getPatientId());
		values.put(visitTypeColumn, visit.getType());
		values.put(visitProtocolColumn, visit.getProtocol());
		
		return values;
	}

	/**
	 * Reverse of dateFormat. Null or empty text yields null, and text in any other pattern is
	 * logged and also yields null, so callers receive null rather than an exception.
	 */
	private Date parseDate(String str) {
		Date result = null;
		
		if (str != null && str.length() > 0) {
			try	{
				result = dateFormat.parse(str);
			} catch(ParseException e) {
				Log.e("getDate", e.getMessage());
			}
		}

		return result;
	}
	
	/**
	 * Fills a Doctor from the columns that getDoctor selects. The password column is not among
	 * them, so a loaded Doctor never carries it.
	 */
	private Doctor cursorToDoctor(Cursor cursor) {
		Doctor doctor = new Doctor();
		
		doctor.setRecordId(cursor.getLong(cursor.getColumnIndex(doctorIdColumn)));
		doctor.setAddress(cursor.getString(cursor.getColumnIndex(doctorAddressColumn)));
		doctor.setCity(cursor.getString(cursor.getColumnIndex(doctorCityColumn)));
		doctor.setCompany(cursor.getString(cursor.getColumnIndex(doctorCompanyColumn)));
		doctor.setCountry(cursor.getString(cursor.getColumnIndex(doctorCountryColumn)));
		doctor.setEmail(cursor.getString(cursor.getColumnIndex(doctorEmailColumn)));
		doctor.setLogo(cursor.getString(cursor.getColumnIndex(doctorLogoColumn)));
		doctor.setName(cursor.getString(cursor.getColumnIndex(doctorNameColumn)));
		doctor.setPhone(cursor.getString(cursor.getColumnIndex(doctorPhoneColumn)));
		doctor.setZipCode(cursor.getString(cursor.getColumnIndex(doctorZipColumn)));
		doctor.setAccess(cursor.getString(cursor.getColumnIndex(doctorAccessColumn)));
		
		return doctor;
	}
	
	/**
	 * Loads every question/answer pair stored for one evaluation.
	 */
	private AnswerMap loadEvalAnswers(SQLiteDatabase db, long evaluationId) {
		AnswerMap map = new AnswerMap();
		
		Cursor cursor = db.query(evalAnswersTable, 
			new String[] { 
				evalAnswerQuestionIdColumn,
				evalAnswerAnswerColumn
			}, 
			evalAnswerEvalIdColumn + " = ?", 
			new String[] { Long.toString(evaluationId) }, 
			null, 
			null, 
			null);
		
		if (cursor != null) {
			// On an empty result, moveToFirst leaves the cursor after the last row. The loop below
			// then runs zero times and the map stays empty.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				map.putString(
					cursor.getString(cursor.getColumnIndex(evalAnswerQuestionIdColumn)),
					cursor.getString(cursor.getColumnIndex(evalAnswerAnswerColumn)));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return map;
	}
	
	/**
	 * Shared by the single and list queries. The id is read through getColumnIndex, so the
	 * projection must expose it under the name "_id".
	 */
	private ProtocolRecommendation cursorToEvaluation(Cursor cursor) {
		ProtocolRecommendation evaluation = new ProtocolRecommendation();
		evaluation.setId(cursor.getLong(cursor.getColumnIndex(evaluationIdColumn)));
		evaluation.setComment(cursor.getString(cursor.getColumnIndex(evaluationCommentColumn)));
		evaluation.setPatientId(cursor.getLong(cursor.getColumnIndex(evaluationPatientIdColumn)));
		evaluation.setDate(parseDate(cursor.getString(cursor.getColumnIndex(evaluationDateColumn))));
		evaluation.setPhoto1(cursor.getString(cursor.getColumnIndex(evaluationPhoto1Column)));
		evaluation.setPhoto2(cursor.getString(cursor.getColumnIndex(evaluationPhoto2Column)));
		evaluation.setPhoto3(cursor.getString(cursor.getColumnIndex(evaluationPhoto3Column)));
		evaluation.setPhoto4(cursor.getString(cursor.getColumnIndex(evaluationPhoto4Column)));
		evaluation.setPhotoExtra1(cursor.getString(cursor.getColumnIndex(evaluationPhotoExtra1Column)));
		evaluation.setPhotoExtra2(cursor.getString(cursor.getColumnIndex(evaluationPhotoExtra2Column)));
		evaluation.setPhotoExtra3(cursor.getString(cursor.getColumnIndex(evaluationPhotoExtra3Column)));
		evaluation.setPhotoExtra4(cursor.getString(cursor.getColumnIndex(evaluationPhotoExtra4Column)));
		evaluation.setPhotoExtra5(cursor.getString(cursor.getColumnIndex(evaluationPhotoExtra5Column)));
		evaluation.setScore(cursor.getInt(cursor.getColumnIndex(evaluationScoreColumn)));
		evaluation.setType(cursor.getInt(cursor.getColumnIndex(evaluationTypeColumn)));
		
		// getColumnIndex returns -1 for columns the cursor lacks. The patient name is set only for
		// the joined queries in getEvaluations and getLatestEvaluation, not for getEvaluation.
		if (cursor.getColumnIndex(patientFirstnameColumn) >= 0 && cursor.getColumnIndex(patientLastnameColumn) >= 0) {
			String firstname = cursor.getString(cursor.getColumnIndex(patientFirstnameColumn));
			String lastname = cursor.getString(cursor.getColumnIndex(patientLastnameColumn));
			// Two spaces separate the names. With the LEFT OUTER JOIN, an evaluation with no
			// matching patient gets null for both names, which String.format renders as "null
			// null".
			evaluation.setPatientName(String.format("%s  %s", firstname, lastname));
		}
		
		return evaluation;
	}
	
	/**
	 * Same loop as loadEvalAnswers, over patient_answers for one patient.
	 */
	private AnswerMap loadPatientAnswers(SQLiteDatabase db, long patientId) {
		AnswerMap map = new AnswerMap();
		
		Cursor cursor = db.query(patientAnswersTable, 
			new String[] { 
				patientAnswerQuestionIdColumn,
				patientAnswerAnswerColumn
			}, 
			patientAnswerPatientIdColumn + " = ?", 
			new String[] { Long.toString(patientId) }, 
			null, 
			null, 
			null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				map.putString(
					cursor.getString(cursor.getColumnIndex(patientAnswerQuestionIdColumn)),
					cursor.getString(cursor.getColumnIndex(patientAnswerAnswerColumn)));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return map;
	}
	
	/**
	 * Builds only the six fields that searchPatients selects; contact details and answers stay
	 * unset.
	 */
	private Patient cursorToPatientSummary(Cursor cursor) {
		Patient patient = new Patient();
		
		patient.setId(cursor.getLong(cursor.getColumnIndex(patientIdColumn)));
		patient.setBirthDate(parseDate(cursor.getString(cursor.getColumnIndex(patientBirthdateColumn))));
		patient.setDoctorId(cursor.getLong(cursor.getColumnIndex(patientDoctorIdColumn)));
		patient.setFirstName(cursor.getString(cursor.getColumnIndex(patientFirstnameColumn)));
		patient.setGender(cursor.getInt(cursor.getColumnIndex(patientGenderColumn)));
		patient.setLastName(cursor.getString(cursor.getColumnIndex(patientLastnameColumn)));
		
		return patient;
	}
	
	/**
	 * Builds a full Visit object from a patient row. It needs every column in getPatient's
	 * projection; answers are attached separately by the caller.
	 */
	private Visit cursorToPatient(Cursor cursor) {
		Visit patient = new Visit();
		
		patient.setId(cursor.getLong(cursor.getColumnIndex(patientIdColumn)));
		patient.setAddress(cursor.getString(cursor.getColumnIndex(patientAddressColumn)));
		patient.setBirthDate(parseDate(cursor.getString(cursor.getColumnIndex(patientBirthdateColumn))));
		patient.setCity(cursor.getString(cursor.getColumnIndex(patientCityColumn)));
		patient.setComment(cursor.getString(cursor.getColumnIndex(patientCommentColumn)));
		patient.setMotivation(cursor.getString(cursor.getColumnIndex(patientMotivationColumn)));
		patient.setCountry(cursor.getString(cursor.getColumnIndex(patientCountryColumn)));
		patient.setDoctorId(cursor.getLong(cursor.getColumnIndex(patientDoctorIdColumn)));
		patient.setEmail(cursor.getString(cursor.getColumnIndex(patientEmailColumn)));
		patient.setFirstName(cursor.getString(cursor.getColumnIndex(patientFirstnameColumn)));
		patient.setGender(cursor.getInt(cursor.getColumnIndex(patientGenderColumn)));
		patient.setLastName(cursor.getString(cursor.getColumnIndex(patientLastnameColumn)));
		patient.setPhone(cursor.getString(cursor.getColumnIndex(patientPhoneColumn)));
		patient.setZipCode(cursor.getString(cursor.getColumnIndex(patientZipColumn)));
		
		return patient;
	}
	
	/**
	 * Returns null unless exactly one visit row has this id. The ORDER BY has no effect on a
	 * single-row lookup.
	 */
	public Evaluation getVisit(long recordId) {
		Evaluation visit = null;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(visitTable, 
			new String[] { 
				visitIdColumn,
				visitDateColumn,
				visitCommentColumn,
				visitPatientIdColumn,
				visitTypeColumn,
				visitProtocolColumn
			}, 
			visitIdColumn + "= ?", 
			new String[] { Long.toString(recordId) }, 
			null, 
			null, 
			visitDateColumn, 
			null);
		
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				visit = cursorToVisit(cursor);
			}
				
			cursor.close();
		}
		
		db.close();
		
		return visit;
	}
	
	/**
	 * A null patientId drops the WHERE clause and returns visits for all patients. Results are
	 * ordered newest first by the text-sorted date.
	 */
	public List<Evaluation> getVisits(Long patientId) {
		List<Evaluation> visits = new ArrayList<Evaluation>();
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String where = null;
		String[] args = null;
		
		if (patientId != null) {
			where = visitPatientIdColumn + " = ?";
			args = new String[] { patientId.toString() };
		}
		
		Cursor cursor = db.query(visitTable, 
			new String[] { 
				visitIdColumn,
				visitDateColumn,
				visitCommentColumn,
				visitPatientIdColumn,
				visitTypeColumn,
				visitProtocolColumn
			}, 
			where, 
			args, 
			null, 
			null, 
			visitDateColumn + " DESC", 
			null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				visits.add(cursorToVisit(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		db.close();
		
		return visits;
	}
	
	/**
	 * Sets one photo column of an evaluation row to NULL. For example, recordId 7 and index 0
	 * produce "UPDATE evaluation SET photo1 = NULL WHERE _id = 7". An index outside 0–8 executes
	 * nothing but still commits the empty transaction.
	 */
	public void clearPhoto(long recordId, int index) {
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The non-exclusive transaction lets other connections keep reading while this update
		// runs.
		db.beginTransactionNonExclusive();
		
		try {
			String column = getPhotoColumn(index);
			
			if (column != null) {
				String sql = "UPDATE " + evaluationTable;
				sql += " SET " + column + " = NULL";
				sql += " WHERE " + evaluationIdColumn;
				sql += " = " + Long.toString(recordId);

				db.execSQL(sql);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		db.close();
	}
	
	/**
	 * An id of 0 or less means a new row. The insert path stores the new id on the object and
	 * returns it; the update path returns -1. A failed insert also yields -1 from
	 * SQLiteDatabase.insert.
	 */
	public long saveEvaluation(ProtocolRecommendation evaluation) {
		long result = -1;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = evaluationToValues(evaluation);
		
		db.beginTransactionNonExclusive();
		
		try {
			// The answer rows need the new row's id, which is why the evaluation is inserted
			// before its answers.
			if (evaluation.getId() <= 0) {
				long newId = db.insert(evaluationTable, null, values);
				insertEvalAnswers(db, newId, evaluation.getAnswers());
				evaluation.setId(newId);
				result = newId;
			} else {
				// Answers are replaced rather than merged: all old rows for the evaluation are
				// deleted, then the current map is reinserted. Any key removed from the map
				// therefore disappears from the table.
				db.update(evaluationTable, 
						values, 
						evaluationIdColumn + "= ?", 
						new String[] { Long.toString(evaluation.getId()) });
				db.delete(evalAnswersTable, 
						evalAnswerEvalIdColumn + " = ? ",
						new String[] { Long.toString(evaluation.getId()) });
				insertEvalAnswers(db, evaluation.getId(), evaluation.getAnswers());
				result = -1;
			}
			
			// If anything above throws, this is skipped and endTransaction rolls back both the row
			// change and the answer rewrite.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * Same pattern as saveEvaluation for patient rows and their answers. The patient object's id
	 * is not updated on insert, so callers must take the new id from the return value.
	 */
	public long savePatient(Visit patient) {
		long result = -1;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = patientToValues(patient);
		
		db.beginTransactionNonExclusive();
		
		try {
			if (patient.getId() <= 0) {
				long newId = db.insert(patientTable, null, values);
				insertPatientAnswers(db, newId, patient.getAnswers());
				result = newId;
			} else {
				db.update(patientTable, 
						values, 
						patientIdColumn + "= ?", 
						new String[] { Long.toString(patient.getId()) });
				db.delete(patientAnswersTable, 
						patientAnswerPatientIdColumn + " = ? ",
						new String[] { Long.toString(patient.getId()) });
				insertPatientAnswers(db, patient.getId(), patient.getAnswers());
				result = -1;
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * Runs without a transaction because only one statement executes. Unlike the other save
	 * methods, only a negative id inserts; an id of 0 takes the update branch and updates whatever
	 * row has _id 0.
	 */
	public long saveVisit(Evaluation visit) {
		long result = -1;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = visitToValues(visit);
		
		if (visit.getId() < 0) {
			result = db.insert(visitTable, null, values);			
		} else {
			db.update(visitTable, 
					values, 
					visitIdColumn + "= ?", 
					new String[] { Long.toString(visit.getId()) });
			result = -1;
		}
		
		db.close();
		
		return result;
	}
	/**
	 * Passing null for both credentials keeps the stored password and uses the access value held
	 * by the doctor object.
	 */
	public boolean insertDoctor(Doctor doctor) {
		return insertDoctorWithCredentials(doctor, null, null);
	}
	
	/**
	 * An upsert keyed by record id. If exactly one row has the id, it is updated and true means
	 * exactly one row changed. Otherwise a new row is inserted with that id, and true means the
	 * insert returned a row id of 0 or more.
	 */
	public boolean insertDoctorWithCredentials(Doctor doctor, String password, String access) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = doctorToValues(doctor);
		
		// The password is stored exactly as passed in; no transformation is applied before
		// writing.
		if (password != null) {
			values.put(doctorPasswordColumn, password);
		}
		if (access != null) { 
			values.put(doctorAccessColumn, access);
		}
		
		Cursor cursor = db.query(doctorTable,
				new String[] { doctorIdColumn },
				doctorIdColumn + " = ? ",
				new String[] { Long.toString(doctor.getRecordId()) },
				null,
				null,
				null,
				null);
			
			if (cursor != null) {
				result = cursor.getCount() == 1;
				cursor.close();
			}
				
		if (!result) {
			result = db.insert(doctorTable, null, values) >= 0;
		} else {
			result = db.update(doctorTable, 
					values, 
					doctorIdColumn + "= ?", 
					new String[] { Long.toString(doctor.getRecordId()) }) == 1;
		}

		db.close();
		
		return result;
	}
	
	/**
	 * Like insertDoctor, but the row is matched by e-mail instead of id.
	 */
	public boolean updateDoctor(Doctor doctor) {
		return updateDoctorWithCredentials(doctor, null, null);
	}
	
	public boolean updateDoctorWithCredentials(Doctor doctor, String password, String access) {
		// Prints "****" when a password is given and "null" when not, so the password value itself
		// never reaches the log.
		Log.i(TAG, "Update DOCTOR " + (password != null ? "****" : null) + "/" + access);
		doctor.logDetails();
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = doctorToValues(doctor);
		
		if (password != null) {
			values.put(doctorPasswordColumn, password);
		}
		if (access != null) { 
			values.put(doctorAccessColumn, access);
		}
		
		// The upsert decision is keyed on e-mail. If two or more rows share the address, the count
		// is not 1, the insert branch runs, and yet another row is added.
		Cursor cursor = db.query(doctorTable,
			new String[] { doctorEmailColumn },
			doctorEmailColumn + " = ? ",
			new String[] { doctor.getEmail() },
			null,
			null,
			null,
			null);
		
		if (cursor != null) {
			result = cursor.getCount() == 1;
			cursor.close();
		}
			
		
		if (!result) {
			Log.i(TAG, "INSERT DOCTOR TO DB");
			result = db.insert(doctorTable, null, values) >= 0;
		} else {
			Log.i(TAG, "UPDATE DOCTOR TO DB");
			result = db.update(doctorTable, 
				values, 
				doctorEmailColumn + "= ?", 
				new String[] { doctor.getEmail() }) == 1;
		}

		db.close();
		return result;
	}
	/**
	 * Returns its argument unchanged. Both password checks pass the given password through it
	 * before comparing with the stored column, so the stored value must equal the input text
	 * exactly.
	 */
	private String asIs(String cleartext) {
		return cleartext;
	}
	
	public boolean authenticateDoctor(String username, String password) {
		// getDoctor matches id or e-mail and supplies the access value. The password query below
		// matches _id only, so a login by e-mail does not pass here; doctorEmailPasswordMatches
		// handles that case.
		Doctor doctor = getDoctor(username);
		
		if (doctor == null) {
			return false;
		}
		
		String storedPassword = asIs(password);
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// The password test is done in SQL by requiring exactly one row with both the given id and
		// the given password.
		Cursor cursor = db.query(doctorTable,
			new String[] { doctorIdColumn },
			doctorIdColumn + " = ? AND " + doctorPasswordColumn + " = ?",
			new String[] { username, storedPassword },
			null,
			null,
			null);
		
		if (cursor != null) {
			result = cursor != null && cursor.getCount() == 1;
			cursor.close();
		}
		
		db.close();
		String access = doctor.getAccess();
		Log.i(TAG, " authenticateDoctor access : " + access );
		// Both the password match and an access value of exactly "1" are required. For example, a
		// correct password with access "0" or null still returns false.
		if (!result || !"1".equals(access)) {
			result = false;
		} else {
			result = true;
		}
		
		Log.i(TAG, " authenticateDoctor result (login/password/access) :" + result);
		
		return result;
	}
	
	/** Whether the doctor stored under this e-mail has this password (the login outside France). */
	public boolean doctorEmailPasswordMatches(String email, String password) {
		// Both values are matched in SQL, and true requires exactly one matching row.
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(doctorTable,
			new String[] { doctorEmailColumn },
			doctorEmailColumn + " = ? AND " + doctorPasswordColumn + " = ?",
			new String[] { email, asIs(password) },
			null,
			null,
			null);
		
		if (cursor != null) {
			result = cursor.getCount() == 1;
			cursor.close();
		}
		
		db.close();
		return result;
	}
	
	/**
	 * True only when exactly one doctor row has this id, given as text.
	 */
	public boolean doctorIdExists(String doctorId) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(doctorTable,
			new String[] { doctorIdColumn },
			doctorIdColumn + " = ?",
			new String[] { doctorId },
			null,
			null,
			null);
		
		if (cursor != null) {
			result = cursor != null && cursor.getCount() == 1;
			cursor.close();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * True only for exactly one row; an address stored on two rows returns false.
	 */
	public boolean doctorEmailExists(String email) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(doctorTable,
			new String[] { doctorEmailColumn },
			doctorEmailColumn + " = ?",
			new String[] { email },
			null,
			null,
			null);
		
		if (cursor != null) {
			result = cursor != null && cursor.getCount() == 1;
			cursor.close();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * Removes an evaluation and its answer rows together. The answers go first, and both deletes
	 * share one transaction. The result reflects only whether the evaluation row itself was
	 * deleted.
	 */
	public boolean deleteEvaluation(ProtocolRecommendation evaluation) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			db.beginTransactionNonExclusive();
			
			result = true;
			
			String[] preparedArgs = new String[] { Long.toString(evaluation.getId()) };
			db.delete(evalAnswersTable, evalAnswerEvalIdColumn + " = ?", preparedArgs);
			// The same single-id argument array serves both deletes because both filter on one
			// value.
			int rowCount = db.delete(evaluationTable, evaluationIdColumn + " = ?", preparedArgs);
			result = rowCount > 0;
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * Deletes only the patient row; no other table is touched.
	 */
	public boolean deletePatient(long recordId) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowCount = db.delete(patientTable, patientIdColumn + " = ?", new String[] { Long.toString(recordId) });
		result = rowCount > 0;
		
		db.close();
		
		return result;
	}
	
	/**
	 * Deletes one visit row and reports whether any row matched.
	 */
	public boolean deleteVisit(long recordId) {
		boolean result = false;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowCount = db.delete(visitTable, visitIdColumn + " = ?", new String[] { Long.toString(recordId) });
		result = rowCount > 0;
		
		db.close();
		
		return result;
	}
	
	/**
	 * The login is matched against both id and e-mail.
	 */
	public Doctor getDoctor(String login) {
		Doctor doctor = null;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(doctorTable, 
			new String[] { 
				doctorIdColumn,
				doctorAddressColumn,
				doctorCityColumn,
				doctorCompanyColumn,
				doctorCountryColumn,
				doctorEmailColumn,
				doctorLogoColumn,
				doctorNameColumn,
				doctorPhoneColumn,
				doctorZipColumn,
				doctorAccessColumn,
			}, 
			// the login name: the id in France, the e-mail elsewhere (LoginDialog reloads by it)
			doctorIdColumn + "= ? OR " + doctorEmailColumn + "= ?", 
			new String[] { login, login }, 
			null, 
			null, 
			null, 
			null);
		
		if (cursor != null) {
			// A login that matches the id of one row and the e-mail of another yields two rows, so
			// null is returned.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				doctor = cursorToDoctor(cursor);
			}
				
			cursor.close();
		}
		
		db.close();
		
		return doctor;
	}
	
	/**
	 * Lists only evaluations of type 1 for the patient, newest first. Each record is then filled
	 * with six answers read by fixed question id through one compiled statement.
	 */
	public List<DoctorRecord> getEvaluationSummaries(long patientId) {
		List<DoctorRecord> result = new ArrayList<DoctorRecord>();
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String [] preparedArgs = new String[] { 
			Long.toString(patientId), 
			"1" 
		};
		
		String where = evaluationPatientIdColumn + " = ? AND " + evaluationTypeColumn + " = ? ";
		
		Cursor cursor = db.query(evaluationTable, 
			new String[] { 
				evaluationIdColumn,
				evaluationDateColumn
			}, 
			where,
			preparedArgs,
			null,
			null,
			evaluationDateColumn + " DESC",
			null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				long recordId = cursor.getLong(cursor.getColumnIndex(evaluationIdColumn));
				Date timestamp = parseDate(cursor.getString(cursor.getColumnIndex(evaluationDateColumn)));
				result.add(new DoctorRecord(recordId, timestamp));
				cursor.moveToNext();
			}
			
			cursor.close();
		}

		if (result.size() > 0) {
			// Compiled once and reused for every record and question, instead of preparing a new
			// query per answer.
			SQLiteStatement statement = db.compileStatement(
				"SELECT " + evalAnswerAnswerColumn + 
				" FROM " + evalAnswersTable + 
				" WHERE " + evalAnswerEvalIdColumn + " = ? AND " + evalAnswerQuestionIdColumn + " = ?");
			
			for (DoctorRecord record : result) {
				// Bindings persist between executions. The evaluation id is bound once per record,
				// and only the question id at position 2 is rebound before each read.
				statement.bindLong(1, record.getRecordId());
				statement.bindString(2, "EV_BIMC_01");
				record.setHeight(answerOrBlank(statement));
				statement.bindString(2, "EV_BIMC_02");
				record.setWeight(answerOrBlank(statement));
				statement.bindString(2, "EV_BIMC_03");
				record.setBmi(answerOrBlank(statement));
				statement.bindString(2, "EV_BIMC_04");
				record.setWaist(answerOrBlank(statement));
				statement.bindString(2, "EV_BIMC_05");
				record.setHips(answerOrBlank(statement));
				statement.bindString(2, "EV_BIMC_06");
				record.setThighs(answerOrBlank(statement));
			}
			
			statement.close();
		}
		
		db.close();
		
		return result;
	}
	
	/** The answer the statement selects, or "" when the evaluation has none. */
	private static String answerOrBlank(SQLiteStatement statement) {
		// simpleQueryForString returns the first column of the first row and throws
		// SQLiteDoneException when there are no rows. That exception is the "no answer" case and
		// maps to "".
		try {
			return statement.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			return "";
		}
	}
	
	/**
	 * Returns null unless exactly one row matches. Answers are loaded on the same open database
	 * before it closes. No patient columns are selected, so the patient name is left unset.
	 */
	public ProtocolRecommendation getEvaluation(long recordId) {
		ProtocolRecommendation evaluation = null;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Table-qualified id and comment columns match the joined queries' projections, so
		// cursorToEvaluation reads every cursor the same way.
		Cursor cursor = db.query(evaluationTable, 
			new String[] { 
				evaluationTable + "." + evaluationIdColumn,
				evaluationTypeColumn,
				evaluationDateColumn,
				evaluationPhoto1Column,
				evaluationPhoto2Column,
				evaluationPhoto3Column,
				evaluationPhoto4Column,
				evaluationPhotoExtra1Column,
				evaluationPhotoExtra2Column,
				evaluationPhotoExtra3Column,
				evaluationPhotoExtra4Column,
				evaluationPhotoExtra5Column,
				evaluationScoreColumn,
				evaluationTable + "." + evaluationCommentColumn,
				evaluationPatientIdColumn
			}, 
			evaluationIdColumn + "= ?", 
			new String[] { Long.toString(recordId) }, 
			null, 
			null, 
			null, 
			null);
		
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				evaluation = cursorToEvaluation(cursor);
				evaluation.setAnswers(loadEvalAnswers(db, recordId));
			}
			
			cursor.close();
		}
		
		db.close();
		
		return evaluation;
	}
	
	/**
	 * A null patientId returns every evaluation. Rows come in ascending id order, and answers are
	 * not loaded for list entries.
	 */
	public List<ProtocolRecommendation> getEvaluations(Long patientId) {
		List<ProtocolRecommendation> result = new ArrayList<ProtocolRecommendation>();
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = null;
		String[] preparedArgs = null;
		
		if (patientId != null) {
			where = evaluationPatientIdColumn + " = ?";
			preparedArgs = new String[] { patientId.toString() };
		}
		
		// The LEFT OUTER JOIN keeps evaluations whose patient_id has no patient row; their name
		// columns come back null. Both tables have _id and comment, hence the prefixes in the
		// projection.
		String tableQuery = evaluationTable + " LEFT OUTER JOIN " + patientTable 
				+ " ON " + evaluationTable + "." + evaluationPatientIdColumn + " = " + patientTable + "." + patientIdColumn;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableQuery);
		
		Cursor cursor = queryBuilder.query(
				db, 
				new String[] { 
					evaluationTable + "." + evaluationIdColumn,
					evaluationTypeColumn,
					evaluationDateColumn,
					evaluationPhoto1Column,
					evaluationPhoto2Column,
					evaluationPhoto3Column,
					evaluationPhoto4Column,
					evaluationPhotoExtra1Column,
					evaluationPhotoExtra2Column,
					evaluationPhotoExtra3Column,
					evaluationPhotoExtra4Column,
					evaluationPhotoExtra5Column,
					evaluationScoreColumn, 
					evaluationTable + "." + evaluationCommentColumn,
					evaluationPatientIdColumn,
					patientFirstnameColumn,
					patientLastnameColumn
				}, 
				where, 
				preparedArgs, 
				null, 
				null,
				evaluationTable + "." + evaluationIdColumn,
				null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				result.add(cursorToEvaluation(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		db.close();

		return result;
	}
	
	/**
	 * Finds the newest evaluation of one type for a patient by text-ordered date, then attaches
	 * its answers. Returns null when none exists.
	 */
	public ProtocolRecommendation getLatestEvaluation(long patientId, int type) {
		ProtocolRecommendation evaluation = null;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = evaluationPatientIdColumn + " = ? AND " + evaluationTypeColumn + " = ? ";
		String [] preparedArgs = new String[] { Long.toString(patientId), Integer.toString(type) };
				
		String tableQuery = evaluationTable + " LEFT OUTER JOIN " + patientTable 
				+ " ON " + evaluationTable + "." + evaluationPatientIdColumn + " = " + patientTable + "." + patientIdColumn;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableQuery);
		
		Cursor cursor = queryBuilder.query(
				db, 
				new String[] { 
					evaluationTable + "." + evaluationIdColumn,
					evaluationTypeColumn,
					evaluationDateColumn,
					evaluationPhoto1Column,
					evaluationPhoto2Column,
					evaluationPhoto3Column,
					evaluationPhoto4Column,
					evaluationPhotoExtra1Column,
					evaluationPhotoExtra2Column,
					evaluationPhotoExtra3Column,
					evaluationPhotoExtra4Column,
					evaluationPhotoExtra5Column,
					evaluationScoreColumn, 
					evaluationTable + "." + evaluationCommentColumn,
					evaluationPatientIdColumn,
					patientFirstnameColumn,
					patientLastnameColumn
				}, 
				where, 
				preparedArgs, 
				null, 
				null,
				evaluationDateColumn + " DESC",
				null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			// Only the first row, the newest date, is used; any other rows are ignored.
			if (!cursor.isAfterLast()) {
				evaluation = cursorToEvaluation(cursor);
				evaluation.setAnswers(loadEvalAnswers(db, evaluation.getId()));
			}
			
			cursor.close();
		}
		
		db.close();
		
		return evaluation;
	}

	/**
	 * Returns a full patient (as a Visit object) with answers, or null unless exactly one row has
	 * this id.
	 */
	public Visit getPatient(long patientId) {
		Visit patient = null;
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(patientTable, 
			new String[] { 
				patientIdColumn,
				patientLastnameColumn,
				patientFirstnameColumn,
				patientBirthdateColumn,
				patientGenderColumn,
				patientDoctorIdColumn,
				patientAddressColumn,
				patientCityColumn,
				patientZipColumn,
				patientCountryColumn,
				patientPhoneColumn,
				patientEmailColumn,
				patientCommentColumn,
				patientMotivationColumn
			}, 
			patientIdColumn + "= ?", 
			new String[] { Long.toString(patientId) }, 
			null, 
			null, 
			patientLastnameColumn, 
			null);
		
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				patient = cursorToPatient(cursor);
				patient.setAnswers(loadPatientAnswers(db, patient.getId()));
			}
				
			cursor.close();
		}
		
		db.close();
		
		return patient;
	}
	
	/**
	 * Matches the query as a substring of last or first name. For example, "ar" becomes "%ar%" for
	 * both placeholders. A null or empty query lists all patients. Results are sorted by last
	 * name, then first name.
	 */
	public List<Patient> searchPatients(String query) {
		List<Patient> result = new ArrayList<Patient>();
		DatabaseHelper dbHelper = new DatabaseHelper(LpgApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String where = null;
		String[] preparedArgs = null;
		
		if (query != null && query.length() > 0) {
			where = patientLastnameColumn + " LIKE ? OR " + patientFirstnameColumn + " LIKE ?";
			// The query text is passed as a bound argument, but any % or _ it contains still act
			// as LIKE wildcards.
			preparedArgs = new String[] { "%" + query + "%", "%" + query + "%" } ;
		}
		
		Cursor cursor = db.query(patientTable, 
			new String[] { 
				patientIdColumn,
				patientLastnameColumn,
				patientFirstnameColumn,
				patientBirthdateColumn,
				patientGenderColumn,
				patientDoctorIdColumn
			}, 
			where, 
			preparedArgs, 
			null, 
			null, 
			patientLastnameColumn + "," + patientFirstnameColumn, 
			null);

		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				result.add(cursorToPatientSummary(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		db.close();

		return result;
	}
}
