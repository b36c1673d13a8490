package com.renrabex.lpg.controls;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file to open: lists "..", the sub-directories and the files of the current directory
 * whose extension is one of FORMAT_FILTER, starting at START_PATH. A tapped directory is opened, a
 * tapped file is returned as RESULT_PATH (absolute path) with RESULT_OK; Back cancels.
 */
public class FileDialog extends ListActivity {

	private static final String START_PATH = "START_PATH";
	private static final String FORMAT_FILTER = "FORMAT_FILTER";
	private static final String RESULT_PATH = "RESULT_PATH";

	String[] formatFilter = null;
	List<File> files = new ArrayList<File>();

	private boolean matchesFilter(File file) {
		for (String ext : formatFilter)
			if (file.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				return true;
		return false;
	}

	/**
	 * Directories first, each group sorted by name.
	 */
	private void showDirectory(File dir) {
		setTitle(dir.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		File[] content = dir.listFiles();
		if (content != null) {
			Arrays.sort(content);
			for (File f : content)
				if (f.isDirectory()) {
					files.add(f);
					names.add(f.getName() + "/");
				}
			for (File f : content)
				if (f.isFile() && matchesFilter(f)) {
					files.add(f);
					names.add(f.getName());
				}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			Intent intent = new Intent();
			intent.putExtra(RESULT_PATH, file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		showDirectory(new File(getIntent().getStringExtra(START_PATH)));
	}
}
