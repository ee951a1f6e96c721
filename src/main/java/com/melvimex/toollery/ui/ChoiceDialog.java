/*
 * Shows a list of strings in an untitled dialog and turns a tap on a row into a call of the
 * registered ChoiceListener with that row's position. The list is built in onCreate from the items
 * given to the constructor, so any listener set before the first tap is the one used.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvimex.toollery.R;

import java.util.ArrayList;

/**
 * List of items to pick one from. A tap only reports the item's index to the listener; the caller
 * decides whether the dialog closes.
 */
public class ChoiceDialog extends Dialog {

  /**
   * Receives the zero-based position of the tapped row in items, not the adapter's long row id.
   */
  public interface ChoiceListener {
    void onChoiceSelected(int id);
  }

  private Context context;
  private ArrayList<String> items;
  private ChoiceListener listener;

  public ChoiceDialog(Context context, ArrayList<String> items) {
    super(context);
    this.context = context;
    // Stored as given; the adapter is built from it only when onCreate runs.
    this.items = items;
  }

  public void setChoiceListener(ChoiceListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Has to come before setContentView, because the platform rejects window feature requests once
    // content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.toollery_dialog_choice);
    ListView choiceList = (ListView) findViewById(R.id.list_dialog_choice);
    // Each row uses the folder list row layout and shows the string in that layout's text view.
    choiceList.setAdapter(new ArrayAdapter<String>(context, R.layout.toollery_listview_folder,
        R.id.text_listview_folder, items));
    // The listener is read at tap time, so setChoiceListener must be called before an item can be
    // tapped.
    choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onChoiceSelected(position);
      }
    });
  }
}
