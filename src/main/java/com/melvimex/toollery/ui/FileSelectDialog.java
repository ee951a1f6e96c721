/*
 * A dialog that lists the non-hidden regular files in the app's private tone directory, sorted by
 * absolute path. It lets the user select, delete or confirm one of them. The list is loaded when
 * the dialog is created and reloaded after each delete. A tap marks one item through its FileItem
 * flag and selectedPosition. The OK and Cancel buttons report to the FileSelectListener, which
 * must be set before either is pressed.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvimex.toollery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * ファイル選択ダイアログ
 *
 */
public class FileSelectDialog extends Dialog {

	private Context context;

	private ListView listView;
	private FileAdapter adapter = new FileAdapter();
	private ImageButton removeButton;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Adapter position of the selected file, or -1 when none. It is reset after a delete because
	 * the list is rebuilt.
	 */
	private int selectedPosition = -1;
	private FileSelectListener listener;

	/**
	 * One list row: display name, absolute path and a selection flag read by getView. Ordering
	 * compares full paths as plain strings, so it is case-sensitive.
	 */
	private class FileItem implements Comparable {
		boolean selected = false;
		String name;
		String path;

		private String getName() {
			return name;
		}
		private void setName(String name) {
			this.name = name;
		}
		private void setSelected(boolean selected) {
			this.selected = selected;
		}
		private String getPath() {
			return path;
		}
		private void setPath(String path) {
			this.path = path;
		}
		private boolean isSelected() {
			return selected;
		}

		public int comparePath(FileItem fileItem) {
			return path.compareTo(fileItem.path);
		}

		@Override
		public int compareTo(Object another) {
			return comparePath((FileItem) another);
		}
	}

	private class FileAdapter extends BaseAdapter {

		private ArrayList<FileItem> items;

		private FileAdapter() {
			items = new ArrayList<>();
		}

		private void clearItems() {
			if (items != null) {
				items.clear();
			}
		}

		private void addItem(String name, String path) {
			FileItem fileItem = new FileItem();
			fileItem.setName(name);
			fileItem.setPath(path);
			items.add(fileItem);
		}

		private void sortItems() {
			Collections.sort(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The background is set in both branches because a recycled
		 * row may still carry another item's highlight.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			View view;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.toollery_listview_file, parent, false);
			} else {
				view = convertView;
			}

			FileItem fileItem = items.get(position);
			TextView nameText = (TextView) view.findViewById(R.id.text_listview_file);
			nameText.setText(fileItem.getName());
			
			if (fileItem.isSelected()) {
				view.setBackgroundResource(R.color.dialogMenuSelected);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}		
			
			return view;
		}
	}

	public interface FileSelectListener {
		public void onFileSelected(String path);
		public void onCancel();
	}

	public FileSelectDialog(Context context) {
		super(context);
		this.context = context;
	}

	private void reloadFiles() {
		adapter.clearItems();		
		File[] files = new File(context.getFilesDir() + "/tone").listFiles();
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// list empty.
		if (files != null) {
			for(int i = 0; i < files.length; i++) {
				if (!files[i].isHidden() && !files[i].isDirectory()) {
					adapter.addItem(files[i].getName(), files[i].getAbsolutePath());
				}
			}
		}
		// Sorting happens before the notify, so the view is refreshed with items already in path
		// order.
		adapter.sortItems();
		adapter.notifyDataSetChanged();
	}

	public void setListener(FileSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_file);

		removeButton = (ImageButton) findViewById(R.id.button_dialog_file_remove);
		okButton = (Button) findViewById(R.id.button_dialog_file_ok);
		cancelButton = (Button) findViewById(R.id.button_dialog_file_cancel);		

		listView = (ListView) findViewById(R.id.list_dialog_file);
		listView.setAdapter(adapter);
		reloadFiles();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The previous item's flag is cleared before the new one is set, so at most one
				// row is highlighted. Tapping the selected row again leaves it selected.
				if (selectedPosition == -1) {					
					FileItem fileItem = (FileItem) adapter.getItem(position);
					fileItem.setSelected(true);					
				} else {
					FileItem fileItem = (FileItem) adapter.getItem(selectedPosition);
					fileItem.setSelected(false);
					
					fileItem = (FileItem) adapter.getItem(position);
					fileItem.setSelected(true);
				}
				adapter.notifyDataSetChanged();				
				selectedPosition = position;				
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (selectedPosition == -1) {
					CustomToast.show(context, R.string.should_select_file);
				} else {
					FileItem fileItem = (FileItem)adapter.getItem(selectedPosition);					
					// The list is rebuilt from disk afterwards, so it shows whatever files
					// actually remain.
					new File(fileItem.getPath()).delete();					
					
					reloadFiles();
					selectedPosition = -1;
				}				
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (selectedPosition == -1) {
					// With no selection the listener receives null instead of a path.
					listener.onFileSelected(null);
				} else {
					listener.onFileSelected(((FileItem) adapter.getItem(selectedPosition)).getPath());
				}				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				listener.onCancel();				
			}
		});
	}
}
