/*
 * Lets the user pick a file. It lists one folder, starting at external storage, with a parent row
 * first, then subfolders, then files matching the "ext" suffixes, each group in sorted order.
 * Tapping a folder lists it; tapping a file returns its path as RESULT_PATH with RESULT_OK.
 */
package com.solvalix.strelkamap;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists a folder's subfolders and the files that end with one of the "ext" extras, starting at
 * the external storage folder. A picked file is returned as "RESULT_PATH".
 */
public class FileDialog extends ListActivity
{
	static final String RESULT_PATH = "RESULT_PATH";
	static final String PARENT = "..";

	/**
	 * With no "ext" extra no files match, so only folders show.
	 */
	String[] extensions = new String[0];
	/**
	 * Kept in the same order as the adapter rows, so a clicked position picks its File directly.
	 */
	List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		// Leaving without a pick reports RESULT_CANCELED with the starting intent.
		setResult(RESULT_CANCELED, getIntent());
		if (getIntent().hasExtra("ext"))
			extensions = getIntent().getStringArrayExtra("ext");
		showFolder(Environment.getExternalStorageDirectory());
	}

	void showFolder(File folder)
	{
		File[] content = folder.listFiles();
		// listFiles gives null for an unreadable folder; the toast appears and the current listing
		// stays.
		if (content == null)
		{
			Toast.makeText(this, getString(R.string.cant_read_folder), Toast.LENGTH_SHORT).show();
			return;
		}
		// File order is by path, so by name within one folder.
		Arrays.sort(content);
		files.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (folder.getParentFile() != null)
		{
			files.add(folder.getParentFile());
			rows.add(row(PARENT, R.drawable.folder));
		}
		for (File f : content)
			if (f.isDirectory())
			{
				files.add(f);
				rows.add(row(f.getName(), R.drawable.folder));
			}
		for (File f : content)
			if (f.isFile() && hasExtension(f.getName()))
			{
				files.add(f);
				rows.add(row(f.getName(), 0));
			}
		((TextView) findViewById(R.id.path)).setText(folder.getPath());
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[] { "text", "image" }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	Map<String, Object> row(String text, int image)
	{
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("text", text);
		row.put("image", image);
		return row;
	}

	boolean hasExtension(String name)
	{
		// Case-insensitive suffix test: "TRACK.GPX" matches ".gpx".
		for (String ext : extensions)
			if (name.toLowerCase().endsWith(ext.toLowerCase()))
				return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File f = files.get(position);
		if (f.isDirectory())
			showFolder(f);
		else
		{
			getIntent().putExtra(RESULT_PATH, f.getPath());
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
