/*
 * Shows a dialog with no title bar, holding an icon, a message and OK and Cancel buttons, and
 * passes each button press to one listener. The icon resource is kept from the constructor and
 * applied in onCreate. onCreate also looks up the views and wires the clicks, so setMessageText
 * works only once the dialog has been created, for example after show(). Neither button closes the
 * dialog itself; the listener decides what happens.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvimex.toollery.R;

public class MessageDialog extends Dialog {

  public interface MessageDialogListener {
    void onOk();
    void onCancel();
  }

  private Button okButton;
  private Button cancelButton;
  private TextView messageText;

  private int iconResId;

  /**
   * Called on each OK or Cancel press with no null check, so it must be set before the user can
   * tap either button.
   */
  private MessageDialogListener listener;

  public MessageDialog(Context context, int iconResId) {
    super(context);
    this.iconResId = iconResId;
  }

  public void setMessageText(int resId) {
    messageText.setText(resId);
  }

  public void setListener(MessageDialogListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.toollery_dialog_simple_message);
    ImageView icon = (ImageView) findViewById(R.id.image_dialog_simple_message_icon);
    icon.setImageResource(iconResId);
    okButton = (Button) findViewById(R.id.button_dialog_simple_message_ok);
    cancelButton = (Button) findViewById(R.id.button_dialog_simple_message_cancel);
    messageText = (TextView) findViewById(R.id.text_dialog_simple_message);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onOk();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onCancel();
      }
    });
  }

}
