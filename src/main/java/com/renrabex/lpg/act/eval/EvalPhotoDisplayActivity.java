/*
 * Shows a single photo full screen in a zoomable view. The file path arrives in the extra
 * EvalPhotoActivity.photoFilePathExtra and is loaded once in onCreate.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrabex.lpg.R;

import java.io.File;
import java.io.IOException;

public class EvalPhotoDisplayActivity extends Activity {
	ZoomImageView photoView;
	@Override
	public void onBackPressed() {
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_photo_display);

		Bundle extras = getIntent().getExtras();
		// With no extra the path is an empty string, not null.
		String filePath = (extras != null && extras.containsKey(EvalPhotoActivity.photoFilePathExtra)) ? extras
				.getString(EvalPhotoActivity.photoFilePathExtra) : "";

		photoView = new ZoomImageView(this);
		// Caps zoom at four times.
		photoView.setMaxScale(4f);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relative_layout);
		// Pinning all four parent edges makes the view fill the layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		photoView.setLayoutParams(params);
		layout.addView(photoView);
		loadImage(filePath);

	}

	private void loadImage(String filePath) {
		if (filePath != null) {
			File photoFile = new File(filePath);

			try {
				// An IOException is only printed, and the view stays empty.
				photoView.setImageFile(photoFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
