/*
 * Shows one stored in-app message as a dialog-style screen, with its text and an optional custom
 * button label. On a fresh start it takes the important message from `ObjectStorage`, or else the
 * unimportant one, and clears the one it took so it appears only once. After recreation it
 * restores the message from saved state instead. With no message it closes at once. The action
 * button opens the message URL, then closes the screen like the cancel button.
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.model.InAppMessage;
import ru.rentenix.storage.ObjectStorage;

public class DialogScreen extends Activity implements View.OnClickListener {

    private static final String MESSAGE_KEY = "message";

    private TextView mTextView;
    private Button mButton;
    private Button mCancelButton;
    private InAppMessage mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_screen);
        initializeViews();

        ObjectStorage storage = ObjectStorage.getInstance();
        if (savedInstanceState != null) {
            // Recreated, e.g. on a rotation: the message shown was already taken from storage.
            mMessage = (InAppMessage) savedInstanceState.getSerializable(MESSAGE_KEY);
        } else if ((mMessage = storage.loadImportantMessage()) != null) {
            // Only the message actually shown is cleared. Because the important one is checked
            // first, a stored unimportant message waits while an important one exists.
            storage.clearImportantMessage();
        } else {
            mMessage = storage.loadUnImportantMessage();
            if (mMessage != null) storage.clearUnImportantMessage();
        }

        if (mMessage != null) {
            mTextView.setText(mMessage.getText());
            // A null or empty button text leaves the label set in the layout.
            if (mMessage.getButtonText() != null && mMessage.getButtonText().length() > 0)
                mButton.setText(mMessage.getButtonText());
        } else {
            // With nothing to show, the screen closes instead of displaying an empty dialog.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the message lets a recreated screen show it again, since storage was already
        // cleared on the first load.
        outState.putSerializable(MESSAGE_KEY, mMessage);
    }

    private void initializeViews() {
        mTextView = (TextView)findViewById(R.id.in_app_text);
        mButton = (Button) findViewById(R.id.in_app_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.in_app_button:
                // A null or empty URL skips navigation, and the screen just closes.
                if (mMessage != null && mMessage.getUrl() != null && mMessage.getUrl().length() > 0) {
                    Uri uri = Uri.parse(mMessage.getUrl());
                    Intent intent;
                    // Links with the rentenix scheme go to ACTION_VIEW. Any other URL opens in
                    // WebViewScreen.
                    if ("rentenix".equals(uri.getScheme())) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    } else {
                        intent = new Intent(this, WebViewScreen.class);
                        intent.putExtra("url", mMessage.getUrl());
                    }
                    try {
                        // `ActivityNotFoundException` is thrown when no app handles the intent.
                        // Catching it lets `finish` still run below.
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                // The screen closes after the action button whether or not a link was opened.
                finish();
                break;
            case R.id.cancel_button:
                finish();
                break;
        }
    }
}
