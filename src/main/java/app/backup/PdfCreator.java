/*
 * Builds a PDF proposal for one visit and evaluation in an external "pdf" directory, taking
 * protocol choices from the settings table, text from string resources and images from drawables.
 * The constructor stores its inputs and reads the file name. createPdf then builds the fonts,
 * opens one Document and calls the add* helpers in a fixed order, each adding chunks, tables or
 * images to that open document. Type 1 (body) or 2 (face), the patient's gender and country checks
 * decide which boxes and cosmetic items appear. Helpers print their own document errors and return
 * normally, so createPdf returns false only when its own calls throw DocumentException or
 * IOException.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.model.Doctor;
import app.model.ProtocolRecommendation;
import app.model.Visit;

import app.util.UiHelper;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.List;

public class PdfCreator {

	/**
	 * Only addCosmeticSelection logs under this tag; createPdf logs under a fixed "PDFCreator"
	 * tag.
	 */
	private final String logTag = PdfCreator.class.getSimpleName();

	private ProtocolRecommendation evaluation = null;
	/**
	 * The Visit passed in; its gender drives the body branches and its toString gives the name
	 * line on page 1.
	 */
	private Visit patient = null;

	/**
	 * Application context from the app class, used for strings and string arrays; activity is used
	 * only to decode drawables.
	 */
	Context context;
	Activity activity;
	String fileName;
	/**
	 * All fonts stay null until initFonts runs at the start of createPdf, so no helper can be used
	 * before that.
	 */
	Font spacerFont;
	Font bodyFont;
	Font subtitleFont;
	Font headingFont;
	Font sectionFont;
	Font footerFont;
	Font commentFont;
	Font titleFont;
	Font titleBoldFont;

	/**
	 * Written by selectProtocolText and read right after by addCosmeticSelection; an index that
	 * matches no case leaves the values from the last matched call.
	 */
	private String selectedTitle;
	private String selectedBody;
	private String selectedNote;
	/**
	 * Keys read are pdfFilename, spinnerClassic1/2, spinnerExpress1/2, spinnerVisitCount and
	 * spinnerCosmetic1selection to 3selection. A missing string key throws NullPointerException on
	 * toString, and a missing selection key makes Integer.parseInt throw.
	 */
	private Hashtable<String, String> settings;

	public PdfCreator(Activity activity,
			ProtocolRecommendation evaluation,
			Visit visit,
			Hashtable<String, String> settings)
	{
		this.evaluation = evaluation;
		this.patient = visit;
		this.activity=activity;
		this.context = LpgApp.getAppContext();
		this.settings = settings;

		// Stored without extension; createPdf appends ".pdf". A missing "pdfFilename" key fails
		// here, before any file is touched.
		this.fileName = settings.get("pdfFilename").toString();

	}


	/**
	 *  Creates a pdf proposal for the doctor for a specific eval. Returns false when the file
	 *  could not be written whole.
	 */
	public boolean createPdf() {
		// Must come first, because every helper draws with these font fields.
		initFonts();
		boolean created = false;

		// A4 page with 30-point left and right margins and 10-point top and bottom margins.
		Document document = new Document(PageSize.A4, 30f, 30f, 10f, 10f);

		String sdPath = LpgApp.getExternalDirectory("pdf");

		try {

			File pdfDirPath = new File(sdPath);
			// If the directory still cannot be made, the FileOutputStream below throws
			// FileNotFoundException, an IOException, and createPdf returns false.
			if (!pdfDirPath.exists()) {
				pdfDirPath.mkdirs();

			}
			Log.d("PDFCreator", "PDF Path: " + sdPath);

			File file = new File(pdfDirPath, fileName + ".pdf");

			// The writer must be attached before document.open, or later adds have no output.
			PdfWriter.getInstance(document, new FileOutputStream(file));

			document.open();

			// Type 1 is body and 2 is face; both values are read once and passed to the helpers.
			int type = evaluation.getType();
			int gender = patient.getGender();

			// page 1
			document.newPage();
			addTitleSection(document, type);
			String patientName = patient.toString();


			document.add(new Chunk(patientName, footerFont));

			// The drawable is re-encoded as JPEG at quality 100 so the PDF library can load it
			// from a byte array.
			ByteArrayOutputStream bar2stream = new ByteArrayOutputStream();
			BitmapFactory.decodeResource(activity.getBaseContext().getResources(),
					R.drawable.pdf_bar2).compress(Bitmap.CompressFormat.JPEG, 100, bar2stream);
			Image bar2 = Image.getInstance(bar2stream.toByteArray());
			bar2.setAlignment(Image.MIDDLE);
			document.add(bar2);


			// One plus three spacer lines: four 5-point newlines before the first box.
			addBlankLines(document, 1);

			addBlankLines(document, 3);
			// For body type with gender 0 the second classic line is left blank, the same case as
			// isBodyClose below. For example, "A" and "B" give "A\n\n" instead of "A\nB\n".
			addProtocolParagraph(document,
					context.getString(R.string.pdf_protocol_classic),
					settings.get("spinnerClassic1").toString() + "\n" +
							((gender == 0 && type == 1) ? "" : settings.get("spinnerClassic2").toString()) + "\n");
			addBlankLines(document, 3);
			// The express box always shows both spinner values, with no gender or type case.
			addProtocolParagraph(document,
					context.getString(R.string.pdf_protocol_express),
					settings.get("spinnerExpress1").toString() + "\n" +
							settings.get("spinnerExpress2").toString() + "\n");

			addBlankLines(document, 3);

			// The same condition that blanked the second classic line; here it drops the whole
			// cosmetic-exception box and the three spacer lines after it.
			boolean isBodyClose = ((gender == 0) && (type == 1));

			if (!isBodyClose) {
				String title = context.getString(R.string.eval_review_exception_cosmetic);
				String protocol = "";
				String[] protocolOptions;

				// Face takes entry 8 of the face array, so that array needs at least nine entries.
				// Any other type starts with "\n\n", giving a box of empty lines. For example,
				// body gender 1 in Canada keeps "\n\n".
				if (type == 2) {
					protocolOptions = context.getResources().getStringArray(R.array.protocol_classic_face_woman_all);
					protocol = protocolOptions[8]+"\n";
				} else {
					protocol = "\n\n";
				}

				// Outside Canada, body gender 1 replaces the blank with entry 8 of the body array.
				// In Canada that case stays blank.
				if (!(LpgApp.isCanada())) {
					if (type == 1) {
						if (gender == 1) {
							protocolOptions = context.getResources().getStringArray(R.array.protocol_classic_body_woman_all);
							protocol = protocolOptions[8]+"\n";
						}
					}
				}


				// Reached for face of any gender and for body with any gender other than 0.
				addProtocolParagraph(document, title, protocol);

				addBlankLines(document, 3);
			}


			// The visit-count box is added for every type and gender.
			addProtocolParagraph(document,
					context.getString(R.string.pdf_visit_count),
					settings.get("spinnerVisitCount").toString() + "\n");

			addBlankLines(document, 3);



			// Body and face both add 24 spacer lines before the footer; any other type adds none.
			if (type == 1)
				addBlankLines(document, 24);
			if (type == 2)
				addBlankLines(document, 24);

			// Draws the footer bar at a fixed position and the doctor table at the current flow
			// position.
			addLogoHeader(document);

			/**
			 * Fill a page with cosmetic content
			 */
			if (!LpgApp.isUnitedStates()) {
				document.newPage();
				addTitleSection(document, type);
				document.add(new Chunk(context.getString(R.string.pdf_cosmetic), commentFont));
				addBlankLines(document, 1);
				addCosmeticSection(document, type, gender);
			}

			/**
			 * Fill a page if doctor has comments
			 */
			if (!evaluation.getComment().isEmpty()) {
				document.newPage();
				addTitleSection(document, type);
				writeComments(document);
			}
			// Set only after every page is added; a helper's caught error does not stop this.
			created = true;


		} catch (DocumentException e) {
			Log.e("PDFCreator", "DocumentException:" + e);
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
		} finally {
			// Runs after success and after a caught exception alike.
			document.close();
		}

		sdPath.equals("");
		return created;
	}


	/**
	 * Bold title, one spacer line, then the comment in 15-point text; errors are printed and not
	 * reported to createPdf.
	 */
	private void writeComments(Document document) {
		String commentTitle = context.getString(R.string.pdf_comment);
		try {
			document.add(new Chunk(commentTitle, commentFont));
			addBlankLines(document, 1);

			String comment = evaluation.getComment();
			document.add(new Chunk(comment, sectionFont));

		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}



	/**
	 * To support body and face treatments
	 *
	 * @param document
	 * @param type == // 1 for body // 2 for face
	 */
	private void addCosmeticSection(Document document, int type, int gender) {

		// Body Treatments Appendix

		if (type == 1) {
			// Body gender 1: fixed items 3 and 7, then up to three spinner selections. A value of
			// -1 skips one, and a non-numeric value makes parseInt throw out of createPdf.
			if (gender == 1) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_body_3a), context.getString(R.string.cosmetic_body_3b), context.getString(R.string.cosmetic_body_3c));
				addCosmeticItem(document, context.getString(R.string.cosmetic_body_7a), context.getString(R.string.cosmetic_body_7b), context.getString(R.string.cosmetic_body_7c));

				addCosmeticSelection(document, Integer.parseInt(settings.get("spinnerCosmetic1selection")));
				addCosmeticSelection(document, Integer.parseInt(settings.get("spinnerCosmetic2selection")));
				addCosmeticSelection(document, Integer.parseInt(settings.get("spinnerCosmetic3selection")));
			}

			if (gender == 0) {
				// Body gender 0 gets item 1 and only the first spinner selection; its index 0 maps
				// to empty strings that addCosmeticItem skips.
				addCosmeticItem(document, context.getString(R.string.cosmetic_body_1a), context.getString(R.string.cosmetic_body_1b), context.getString(R.string.cosmetic_body_1c));

				addCosmeticSelection(document, Integer.parseInt(settings.get("spinnerCosmetic1selection")));
			}
		}

		//If it is face treatment
		if (type == 2) {

			// Face items 1, 3 and 7 are always printed; item 10 only outside Canada.
			addCosmeticItem(document, context.getString(R.string.cosmetic_face_1a), context.getString(R.string.cosmetic_face_1b), context.getString(R.string.cosmetic_face_1c));
			addCosmeticItem(document, context.getString(R.string.cosmetic_face_3a), context.getString(R.string.cosmetic_face_3b), context.getString(R.string.cosmetic_face_3c));
			addCosmeticItem(document, context.getString(R.string.cosmetic_face_7a), context.getString(R.string.cosmetic_face_7b), context.getString(R.string.cosmetic_face_7c));
			if (!(LpgApp.isCanada())) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_10a), context.getString(R.string.cosmetic_face_10b), context.getString(R.string.cosmetic_face_10c));
			}


			String[] cosmeticKeyArray = context.getResources().getStringArray(R.array.review_face_cosmetic);
			// Each optional face item appears when this list holds its title string. The if-order
			// below (4, 6, 5, 2, 8, 9) sets the page order, whatever order the list has. The face
			// branch never reads the cosmetic spinner settings.
			List<String> cosmeticsArray = evaluation.getFaceProtocols(cosmeticKeyArray);

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_4a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_4a), context.getString(R.string.cosmetic_face_4b), context.getString(R.string.cosmetic_face_4c));
			}

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_6a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_6a), context.getString(R.string.cosmetic_face_6b), context.getString(R.string.cosmetic_face_6c));
			}

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_5a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_5a), context.getString(R.string.cosmetic_face_5b), context.getString(R.string.cosmetic_face_5c));
			}

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_2a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_2a), context.getString(R.string.cosmetic_face_2b), context.getString(R.string.cosmetic_face_2c));
			}

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_8a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_8a), context.getString(R.string.cosmetic_face_8b), context.getString(R.string.cosmetic_face_8c));
			}

			if (cosmeticsArray.contains(context.getString(R.string.cosmetic_face_9a))) {
				addCosmeticItem(document, context.getString(R.string.cosmetic_face_9a), context.getString(R.string.cosmetic_face_9b), context.getString(R.string.cosmetic_face_9c));
			}

		}


	}



	/**
	 * The item is skipped only when all three parts are empty; body gender 0 with spinner index 0
	 * relies on this. Title and instructions are joined as "title / instructions".
	 */
	private void addCosmeticItem(Document document, String title, String instructions, String note) {
		// One empty part is not enough to skip: an empty title with instructions "X" still prints
		// " / X".
		if (title.equals("") && instructions.equals("") && note.equals("")) return;
		try {
			// Chunks added straight to the document run on inline, so the note follows the heading
			// directly; the spacer chunk below adds the line break.
			document.add(new Chunk(title + " / " + instructions, headingFont));
			document.add(new Chunk(note, bodyFont));

			addBlankLines(document, 1);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Each line is a "\n" chunk in the 5-point spacer font; n of zero or less adds nothing, and an
	 * error stops the loop at that line.
	 */
	private void addBlankLines(Document document, int n) {
		try {

			for (int i = 0; i < n; i++) {
				document.add(new Chunk("\n", spacerFont));
			}


		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}


	private void addProtocolParagraph(Document document, String title, String description) {
		try {
			// A full-width one-column table: a borderless title row above a boxed row. The
			// description is padded with a newline on each side, so "A\nB\n" is drawn as
			// "\nA\nB\n\n".
			PdfPTable table = new PdfPTable(1);
			table.setWidthPercentage(100);


			PdfPCell cell1 = new PdfPCell(new Phrase(new Chunk(title + "\n", commentFont)));
			PdfPCell cell2 = new PdfPCell(new Phrase(new Chunk("\n" + description + "\n", headingFont)));

			cell1.setBorder(Rectangle.NO_BORDER);
			cell2.setBorder(Rectangle.BOX);

			table.addCell(cell1);
			table.addCell(cell2);

			document.add(table);


		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	private void addCosmeticSelection(Document document, int selection) {
		Log.i(logTag, "$$$$$$$$$$$$$$$$$$$$ constructCosmeticParagraph selection="+selection);

		// -1 means nothing was picked on that spinner, so nothing is added.
		if (selection == -1)
			return;

		// Fills the selected* fields for the current type and gender; addCosmeticItem then prints
		// them or skips them when all three are empty.
		selectProtocolText(selection);

		addCosmeticItem(document, selectedTitle, selectedBody, selectedNote);

	}

	/**
	 * The caption defaults to a fixed text. With a current doctor it becomes company, name and
	 * city; for example "C", "N", "T" gives "C\nN / T". The doctor's logo string is parsed as
	 * an image URI.
	 */
	private void addLogoHeader(Document document) {

		try {


			// This bar is placed at x 0, y 80 points from the page bottom, apart from the text
			// flow.
			ByteArrayOutputStream bar1stream = new ByteArrayOutputStream();
			BitmapFactory.decodeResource(activity.getBaseContext().getResources(),
					R.drawable.pdf_bar1).compress(Bitmap.CompressFormat.PNG, 100, bar1stream);
			Image bar1 = Image.getInstance(bar1stream.toByteArray());
			bar1.setAbsolutePosition(0, 80);

			document.add(bar1);


			PdfPTable table = new PdfPTable(2);
			table.setWidthPercentage(100);
			// Widths 1:6 give the logo cell one seventh of the table width.
			table.setWidths(new float[]{1, 6});
			// logo

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The launcher icon and fixed caption are used when there is no current doctor or the
			// logo cannot be decoded.
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getBaseContext().getResources(), R.drawable.ic_launcher_nodpi);
			String text = "Votre centre beauté\nNorthwind";

			// if there's an icon uri
			Doctor doctor = LpgApp.getCurrentDoctor();

			if (doctor != null) {
				text = String.format("%s\n%s / %s",doctor.getCompany(), doctor.getName(), doctor.getCity());


				if (doctor.getLogo() != null) {
					Uri imgUri = Uri.parse(doctor.getLogo());
					// keep the default icon if the uri cannot be decoded
					try {
						bitmap = UiHelper.decodeSampledBitmapUri(this.context, imgUri, 40);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image logo = Image.getInstance(stream.toByteArray());
			// With false the image keeps its own size and is not scaled to fit the cell.
			PdfPCell imageCell = new PdfPCell(logo, false);

			// text cell
			PdfPCell textCell = new PdfPCell(new Phrase(new Chunk(text, sectionFont)));
			imageCell.setBorder(Rectangle.NO_BORDER);
			textCell.setBorder(Rectangle.NO_BORDER);

			table.addCell(imageCell);
			table.addCell(textCell);

			document.add(table);

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	private void addTitleSection(Document document, int type) {
		String title = context.getString(R.string.pdf_title);
		// Type 1 shows the body subtitle; every other type shows the face subtitle.
		String subTitleStr = (type == 1) ? context.getString(R.string.eval_body) : context.getString(R.string.eval_face);
		try {


			document.add(new Chunk("\n", subtitleFont));
			document.add(new Chunk(title, titleFont));
			document.add(new Chunk(subTitleStr, titleBoldFont));
			document.add(new Chunk("\n", subtitleFont));

			// logo
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getBaseContext().getResources(), R.drawable.pdf_logo_lpg,options);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image img = Image.getInstance(stream.toByteArray());
			// Placed at x 480, y 700 points on the current A4 page (595 by 842 points), apart from
			// the text flow, so every page that calls this method gets the logo there.
			img.setAbsolutePosition(480, 700);
			document.add(img);


			// bar image
			ByteArrayOutputStream bar1stream = new ByteArrayOutputStream();
			BitmapFactory.decodeResource(activity.getBaseContext().getResources(),
					R.drawable.pdf_bar1).compress(Bitmap.CompressFormat.PNG, 100, bar1stream);
			Image bar1 = Image.getInstance(bar1stream.toByteArray());
			// Unlike the footer copy, this bar sits in the text flow, centred.
			bar1.setAlignment(Image.MIDDLE);
			document.add(bar1);

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes run from 5 points (spacer) to 20 (titles); both title fonts use RGB 61, 103, 254.
	 */
	private void initFonts() {
		spacerFont = new Font(Font.HELVETICA, 5f);
		bodyFont = new Font(Font.HELVETICA, 11f);
		subtitleFont = new Font(Font.HELVETICA, 13f);
		headingFont = new Font(Font.HELVETICA, 14f);
		sectionFont = new Font(Font.HELVETICA, 15f);
		footerFont = new Font(Font.HELVETICA, 16f);
		commentFont = new Font(Font.HELVETICA, 16f, Font.BOLD);
		titleFont = new Font(Font.HELVETICA, 20f);
		titleFont.setColor(61, 103, 254);
		titleBoldFont = new Font(Font.HELVETICA, 20f, Font.BOLD);
		titleBoldFont.setColor(61, 103, 254);
	}


	/**
	 * Does nothing when evaluation is null. Indexes not listed, or a body gender other than 0 and 1,
	 * leave the selected* fields as they were.
	 */
	private void selectProtocolText(int spinnerIndex) {

		if(evaluation==null){
			return;
		}
		int type = evaluation.getType();
		// patient must be non-null whenever evaluation is.
		int gender = patient.getGender();
		if (type == 2) { // FACE
			// Face spinner indexes 0, 1 and 2 map to face items 4, 6 and 5.
			switch (spinnerIndex) {
				case 0: {
					selectedTitle = context.getString(R.string.cosmetic_face_4a);
					selectedBody = context.getString(R.string.cosmetic_face_4b);
					selectedNote = context.getString(R.string.cosmetic_face_4c);
					break;
				}
				case 1: {
					selectedTitle = context.getString(R.string.cosmetic_face_6a);
					selectedBody = context.getString(R.string.cosmetic_face_6b);
					selectedNote = context.getString(R.string.cosmetic_face_6c);
					break;
				}
				case 2: {
					selectedTitle = context.getString(R.string.cosmetic_face_5a);
					selectedBody = context.getString(R.string.cosmetic_face_5b);
					selectedNote = context.getString(R.string.cosmetic_face_5c);
					break;
				}
			}
		}

		if (type == 1) { // BODY
			if (gender == 1) {
				switch (spinnerIndex) {
					// Body gender 1 spinner: 0 to 4 map to body items 1, 2, 4, 5 and 6.
					case 0: {
						selectedTitle = context.getString(R.string.cosmetic_body_1a);
						selectedBody = context.getString(R.string.cosmetic_body_1b);
						selectedNote = context.getString(R.string.cosmetic_body_1c);
						break;
					}
					case 1: {
						selectedTitle = context.getString(R.string.cosmetic_body_2a);
						selectedBody = context.getString(R.string.cosmetic_body_2b);
						selectedNote = context.getString(R.string.cosmetic_body_2c);
						break;
					}
					case 2: {
						selectedTitle = context.getString(R.string.cosmetic_body_4a);
						selectedBody = context.getString(R.string.cosmetic_body_4b);
						selectedNote = context.getString(R.string.cosmetic_body_4c);
						break;
					}
					case 3: {
						selectedTitle = context.getString(R.string.cosmetic_body_5a);
						selectedBody = context.getString(R.string.cosmetic_body_5b);
						selectedNote = context.getString(R.string.cosmetic_body_5c);
						break;
					}
					case 4: {
						selectedTitle = context.getString(R.string.cosmetic_body_6a);
						selectedBody = context.getString(R.string.cosmetic_body_6b);
						selectedNote = context.getString(R.string.cosmetic_body_6c);
						break;
					}
				}
			}

			if (gender == 0) {
				// Index 0 sets all three parts to "", which addCosmeticItem skips; 1 and 2 map to
				// body items 3 and 4.
				switch (spinnerIndex) {
					case 0: {
						selectedTitle = "";
						selectedBody = "";
						selectedNote = "";
						break;
					}
					case 1: {
						selectedTitle = context.getString(R.string.cosmetic_body_3a);
						selectedBody = context.getString(R.string.cosmetic_body_3b);
						selectedNote = context.getString(R.string.cosmetic_body_3c);
						break;
					}
					case 2: {
						selectedTitle = context.getString(R.string.cosmetic_body_4a);
						selectedBody = context.getString(R.string.cosmetic_body_4b);
						selectedNote = context.getString(R.string.cosmetic_body_4c);
						break;
					}
				}
			}


		}

	}
}
