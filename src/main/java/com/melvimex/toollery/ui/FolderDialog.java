/*
 * Shows the non-hidden subfolders of the external DCIM directory in a list, sorted
 * case-insensitively by path. The user can pick one, create a new one or remove an empty one.
 * loadFolders rebuilds the adapter from disk each time, which replaces every Folder object and
 * clears its selected flag. For that reason, selectedIndex is reset to -1 around every reload. OK
 * passes the selected path to the FolderCallback, or null when nothing is selected, and Cancel
 * calls onCancel. Neither button closes the dialog, so the listener must be set before they are
 * pressed and must dismiss the dialog itself.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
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

// Dialog for managing folders
public class FolderDialog extends Dialog {

	private Context context;
	private FolderAdapter adapter = new FolderAdapter();
	private FolderCallback listener;
	
	private ImageButton addButton;
	private ImageButton removeButton;
	private ListView folderList;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Adapter position of the highlighted folder, or -1 when none is highlighted; it must stay in
	 * step with the one Folder whose selected flag is true.
	 */
	private int selectedIndex = -1;
	/**
	 * Set only when the add button is pressed; it stays null until then, which is why
	 * dismissInputDialog checks it.
	 */
	private InputDialog inputDialog = null;
	
	public void dismissInputDialog() {
		if(this.inputDialog != null) {
			this.inputDialog.hideKeyboard();
			this.inputDialog.dismiss();
		}
	}
	
	public void setFolderListener(FolderCallback listener) {
		this.listener = listener;
	}

	public interface FolderCallback {
		public void onSelect(String path);
		public void onCancel();
	}
	
	public FolderDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toollery_dialog_folder);
		
		// Widgets
		this.addButton = (ImageButton)findViewById(R.id.button_dialog_folder_add);
		this.removeButton = (ImageButton)findViewById(R.id.button_dialog_folder_remove);
		this.okButton = (Button)findViewById(R.id.button_dialog_folder_ok);
		this.cancelButton = (Button)findViewById(R.id.button_dialog_folder_cancel);
		this.folderList = (ListView)findViewById(R.id.list_dialog_folder);
		
		// List of folders
		this.folderList.setAdapter(adapter);
		loadFolders();
		
		// Select a folder
		this.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Clears the previous highlight before setting the new one, so at most one row is
				// ever highlighted; clicking the selected row again leaves it selected.
				if(selectedIndex == -1) {
					((Folder)adapter.getItem(position)).setSelected(true);
				}
				else {
					((Folder)adapter.getItem(selectedIndex)).setSelected(false);
					((Folder)adapter.getItem(position)).setSelected(true);
				}
				
				adapter.notifyDataSetChanged();
				
				selectedIndex = position;
			}

		});
		
		// Add folder
		this.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The selection is cleared before adding because the reload after a successful add
				// replaces every Folder and drops the highlight.
				if(selectedIndex != -1) {
					((Folder)adapter.getItem(selectedIndex)).setSelected(false);
					adapter.notifyDataSetChanged();
					selectedIndex = -1;
				}
				
				// Dialog for specifying the name of the folder
				inputDialog = new InputDialog(context, R.drawable.toollery_ic_folder);
				inputDialog.setCallback(new InputDialog.InputCallback() {

					@Override
					public void onConfirm(String name) {
					
						// No input
						if(name.length() == 0) {
							CustomToast.show(context, R.string.no_input_folder);
							return;
						}
						
						// Same name exists
						File newFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/" + name);
						if(newFolder.exists()) {
							CustomToast.show(context, R.string.same_name_exists);
							return;
						}
						
						// Try to create the new folder
						if(!newFolder.mkdir()) {
							CustomToast.show(context, R.string.wrong_name);
							inputDialog.clearText();
							return;
						}
						
						// Close the input dialog and refresh the list of folders
						inputDialog.dismiss();
						loadFolders();
					}

					@Override
					public void onCancel() {
						inputDialog.dismiss();
					}
				});
				// show runs the input dialog's onCreate, which creates its text field; the hint
				// can only be set after that, so this order matters.
				inputDialog.show();
				inputDialog.setHintRes(R.string.input_folder_name);
			}

		});
		
		// Remove folder
		this.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Nothing is selected
				if(selectedIndex == -1) {
					CustomToast.show(context, R.string.should_select_folder);
					return;
				}
				
				File targetFolder = new File(((Folder)adapter.getItem(selectedIndex)).getPath());
				
				// Remove the folder only if it's empty; one that can't be listed is tried too,
				// and the reload then shows whether it is gone
				if(targetFolder.listFiles() == null || targetFolder.listFiles().length == 0) {
					targetFolder.delete();
					// The reload drops the old Folder objects, so the index is reset to match.
					loadFolders();
					selectedIndex = -1;
				}
				// Oops, folder is not empty
				else {
					CustomToast.show(context, R.string.cannot_remove);
				}
			}

		});
		
		// OK
		this.okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stays null when nothing is selected, and the listener receives that null.
				String selectedPath = null;
				
				if(selectedIndex != -1) {
					selectedPath = ((Folder)adapter.getItem(selectedIndex)).getPath();
				}
				
				listener.onSelect(selectedPath);
				
			}

		});
		
		// Cancel
		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				listener.onCancel();
			}

		});
	}
	
	// Refresh folder list
	private void loadFolders() {
		
		adapter.clearFolders();
		
		// Reads the same DCIM path that the add handler builds; listFiles returns null when the
		// directory cannot be read, which leaves the list empty.
		File dcimDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM);
		File[] subFolders = dcimDir.listFiles();
		
		if(subFolders != null) {
			final int COUNT = subFolders.length;
			for(int i = 0; i < COUNT; i++) {
				// Hidden entries and plain files are skipped, so only visible directories are
				// listed.
				if(!subFolders[i].isHidden() && subFolders[i].isDirectory()) {
					adapter.addFolder(subFolders[i].getName(), subFolders[i].getAbsolutePath());
				}
			}
		}
		
		// The order comes from Folder.compareTo: "camera" and "Camera2" compare case-insensitively
		// by full path.
		adapter.sortFolders();
		adapter.notifyDataSetChanged();
	}
	
	// Adapter for the folder list
	private class FolderAdapter extends BaseAdapter {
		
		private ArrayList<Folder> folders = new ArrayList<Folder>();
		
		private void clearFolders() {
			if(this.folders != null) {
				this.folders.clear();
			}
		}
		
		private void addFolder(String name, String path) {
			Folder folder = new Folder();
			folder.setName(name);
			folder.setPath(path);
			this.folders.add(folder);
		}
		
		private void sortFolders() {
			Collections.sort(this.folders);
		}
		
		@Override
		public int getCount() {
			return this.folders.size();
		}

		@Override
		public Object getItem(int position) {
			return this.folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Context context = parent.getContext();
			
			// A recycled row is reused, so both the text and the background are set on every call
			// to clear state left from its last position.
			if(view == null) {
				view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.toollery_listview_folder, parent, false);
			}
			
			Folder folder = this.folders.get(pos);
			
			TextView folderName = (TextView)view.findViewById(R.id.text_listview_folder);
			folderName.setText(folder.getName());
			
			if(folder.isSelected()) {
				view.setBackgroundResource(R.color.dialogMenuSelected);
			}
			else {
				view.setBackgroundColor(0x00000000);
			}
			
			return view;
		}
	}
	
	// Data structure for storing a folder
	private class Folder implements Comparable {
		String name;
		String path;
		boolean selected = false;
		private String getName() {
			return this.name;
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
			return this.selected;
		}
		public int compareByPath(Folder other) {
			return this.path.compareToIgnoreCase(other.path);
		}
		@Override
		public int compareTo(Object another) {
			return compareByPath((Folder)another);
		}
	}
}
