package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrabex.lpg.act.LpgApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Help popups, sampled bitmap decoding and screen captures shared by the screens.
 */
public class UiHelper {
	private static final String logTag = "UiHelper";

	/**
	 * Shows text in a popup whose top left corner is the screen point at (the centre of the
	 * screen when at is null). A touch outside the popup closes it.
	 */
	public static void showPopup(Activity activity, Point at, String text) {
		LinearLayout box = box(activity, Color.WHITE);
		box.addView(text(activity, text, Color.BLACK));
		show(activity, at, box);
	}

	/**
	 * Same as showPopup, with a blue box showing the title in bold, then the body and the note.
	 */
	public static void showBlueRectangle(Activity activity, Point at, String title, String body, String note) {
		LinearLayout box = box(activity, Color.rgb(0, 83, 155));
		box.addView(text(activity, title, Color.WHITE));
		((TextView) box.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
		box.addView(text(activity, body, Color.WHITE));
		box.addView(text(activity, note, Color.WHITE));
		show(activity, at, box);
	}

	private static LinearLayout box(Context context, int color) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(color);
		int pad = (int) AppUtils.dpToPx(context, 12);
		box.setPadding(pad, pad, pad, pad);
		return box;
	}

	private static TextView text(Context context, String text, int color) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setMaxWidth((int) AppUtils.dpToPx(context, 400));
		return tv;
	}

	private static void show(Activity activity, Point at, View content) {
		PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is what lets an outside touch dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		View root = activity.getWindow().getDecorView();
		if (at == null) popup.showAtLocation(root, Gravity.CENTER, 0, 0);
		else popup.showAtLocation(root, Gravity.NO_GRAVITY, at.x, at.y);
	}

	/** Largest power of two that keeps the decoded size at least reqW x reqH. */
	private static int sampleSize(BitmapFactory.Options options, int reqW, int reqH) {
		int size = 1;
		while (options.outWidth / (size * 2) >= reqW && options.outHeight / (size * 2) >= reqH) size *= 2;
		return size;
	}

	/**
	 * Decodes the image at uri to about reqSize x reqSize. Throws when the uri cannot be read or
	 * decoded.
	 */
	public static Bitmap decodeSampledBitmapUri(Context context, Uri uri, int reqSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = sampleSize(options, reqSize, reqSize);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap == null) throw new IOException("Cannot decode " + uri);
		return bitmap;
	}

	/** Decodes a drawable resource sampled down to about reqW x reqH. */
	public static Bitmap decodeSampledBitmapResource(Resources res, int resId, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = sampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/** Decodes an image file sampled down to about reqW x reqH; null when it cannot be decoded. */
	public static Bitmap decodeSampledBitmapFile(String path, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decodes an image file sampled down to about reqW x reqH and turned upright as its EXIF
	 * orientation says (camera JPEGs are stored as the sensor saw them). Throws when the file
	 * cannot be decoded.
	 */
	public static Bitmap decodeRotatedFile(String path, int reqW, int reqH) throws IOException {
		Bitmap bitmap = decodeSampledBitmapFile(path, reqW, reqH);
		if (bitmap == null) throw new IOException("Cannot decode " + path);
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Shows the photo file upright in imageView, sampled to about reqW x reqH, and keeps its path as the
	 * view's tag. A file that cannot be decoded leaves the view empty.
	 */
	public static void loadRotatedImage(String path, ImageView imageView, int reqW, int reqH) {
		try {
			imageView.setImageBitmap(decodeRotatedFile(path, reqW, reqH));
		} catch (IOException e) {
			Log.w(logTag, e.getMessage());
			imageView.setImageDrawable(null);
		}
		imageView.setTag(path);
	}

	/** Draws the view into a bitmap of its own size. */
	public static Bitmap loadBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Writes the bitmap as a JPEG into the "photo" external directory, named like the captured
	 * photos but with a "screen_" prefix, so it never replaces a photo taken in the same second.
	 * Returns its absolute path, or null if writing failed.
	 */
	public static String savePhoto(Bitmap bitmap) {
		String name = "screen_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		File file = new File(LpgApp.getExternalDirectory("photo"), name);
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.e(logTag, "savePhoto: " + e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
