/*
 * Shows a support chat: a draft box, a send button, and a content area that swaps among three
 * layouts depending on whether the user is registered and whether any feedback messages have
 * loaded. On create, the draft is restored from per-activity preferences, and for a registered
 * user the message history is requested through api with this screen as the listener.
 * onResponseSuccess and onResponseError store the loaded list and pick a ControlsState, and each
 * state fills layout_main_content and enables or disables the input. A successful send clears the
 * box and requests the history again, and onPause writes the current draft back to preferences.
 */
package ru.rentenix.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.FeedbackMessage;
import ru.rentenix.server.Response;
import ru.rentenix.util.NumberUtils;

public class SupportScreen extends BaseScreen {

    private static final String TAG = "SupportScreen";
    /**
     * Compared in onActivityResult to recognise the return from the EditProfileScreen flow started
     * by onRegisterButtonClick.
     */
    private static final int REGISTERED_REQUEST_CODE = NumberUtils.generateNextRequestCode();
    /**
     * Preferences key under which the unsent draft is kept between a pause and a later create.
     */
    private static final String SavedMessageKey = "saved_message";

    private EditText message;
    private Button btnSend;

    /**
     * Last list received from a GET response; it starts empty, so onResume shows an info layout
     * until the first load arrives.
     */
    private List<FeedbackMessage> messages;
    /**
     * Read and cleared by MessagesState, so the keyboard and the 500 ms scroll delay apply only
     * the first time the message list is shown.
     */
    boolean isViewJustOpened = true;

    /**
     * Strategy for the content area: each implementation swaps the main layout and enables or
     * disables the input for one situation.
     */
    private interface ControlsState {
        public void changeState(SupportScreen screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // indeterminate progress feature
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_screen);

        messages = new ArrayList<FeedbackMessage>();
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            setSupportProgressBarIndeterminateVisibility(false);
        }

        initializeViews();
        // Only registered users ask for history; otherwise messages stays empty and onResume
        // selects the not-registered state.
        loadHistory();
    }

    private void loadHistory() {
        if(api.isRegistered()) {
            setSupportProgressBarIndeterminateVisibility(true);
            api.getFeedbackMessages(this);
        }
    }

    @Override
    protected int getScreenTitle() {
        return R.string.support;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_help));
        // Registration is re-checked on every resume, so the content can change here without
        // waiting for a response.
        setControlsState(!messages.isEmpty());
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_help));
        // The draft is stored even when it is empty, so a cleared box also clears what is restored
        // next time.
        saveMessage(message.getText().toString());
    }

    @Override
    void initializeViews() {
        message = (EditText) findViewById(R.id.edit_txt_message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            message.setTextColor(Color.WHITE);
        }
        String savedMessage = getSavedMessage();
        if (savedMessage != null && !savedMessage.isEmpty()) {
            // append rather than setText leaves the cursor after the restored text.
            message.append(savedMessage);
        }
        btnSend = (Button) findViewById(R.id.btn_send);
    }

    /**
     * Picks the state in priority order: an unregistered user gets the register prompt even if
     * messages are present, a registered user with an empty list gets the help text, and otherwise
     * the message list is shown.
     */
    private void setControlsState(boolean isMessagesPresent) {
        boolean isRegistered = api.isRegistered();
        Log.i(TAG, "setControlsState(); isRegistered=" + isRegistered + "  isMessagesPresent=" + isMessagesPresent);
        if(!isRegistered) {
            setControlsState(new UserNotRegisteredState());
        } else if (!isMessagesPresent) {
            setControlsState(new UserRegisteredState());
        } else  {
            setControlsState(new MessagesState(messages));
        }
    }

    private void setControlsState(ControlsState state) {
        state.changeState(this);
    }

    /**
     * Enabling turns on the box and attaches a new send listener; disabling turns off the box and
     * drops its focus.
     */
    public void setTabbarViewsEnabled(boolean isEnabled) {
        message.setEnabled(isEnabled);
        if (isEnabled) {
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendButtonClick();
                }
            });
        } else {
            message.clearFocus();
        }
    }

    private void onSendButtonClick() {
        // The trimmed text is what gets sent; whitespace-only input does nothing, leaving the
        // keyboard and button as they are.
        String msg = message.getText().toString().trim();
        if (!msg.isEmpty()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
            setSupportProgressBarIndeterminateVisibility(true);
            // The button stays disabled until a GET response succeeds or any request fails.
            btnSend.setEnabled(false);
            api.sendFeedback(msg, this);
        }
    }

    @Override
    public void onResponseSuccess(Response response) {
        super.onResponseSuccess(response);
        Log.i(TAG, "onResponseSuccess(); response.getHttpMethodName()=" + response.getHttpMethodName());
        // History loading and sending both use the feedback/%s method, so the HTTP verb tells them
        // apart: GET carries the message list and POST confirms a send.
        if(response.getApiMethod().equals("feedback/%s") && response.getHttpMethodName().equals("GET")){
            setSupportProgressBarIndeterminateVisibility(false);
            // Unchecked cast: the GET data is expected to be a list of FeedbackMessage.
            List<FeedbackMessage> loaded = (List<FeedbackMessage>)response.getData();
            Log.i(TAG, "onResponseSuccess(); messages=" + loaded);
            // Null data leaves the current content and list as they are.
            if(loaded != null){
                messages = loaded;
                setControlsState(!messages.isEmpty());
            }
            btnSend.setEnabled(true);
        } else if(response.getApiMethod().equals("feedback/%s") && response.getHttpMethodName().equals("POST")) {
            // After a successful send, the box is cleared and the history is fetched again; the
            // spinner switched on by the send stays visible until that GET returns.
            message.setText("");
            api.getFeedbackMessages(this);
        }
    }

    @Override
    public void onResponseError(Response response) {
        super.onResponseError(response);
        // Any error re-enables sending and hides the spinner, but only a failed POST shows a
        // dialog; a failed history load is silent.
        btnSend.setEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
        if(response.getApiMethod().equals("feedback/%s") && response.getHttpMethodName().equals("POST")) {
            showDialog(R.string.error, R.string.error_send_message);
        }
    }

    /**
     * Replaces the whole content area with a view that is already built, as MessagesState does
     * with the list.
     */
    public void setMainContent(View layout) {
        LinearLayout layoutMainContent = (LinearLayout) findViewById(R.id.layout_main_content);
        layoutMainContent.removeAllViews();
        layoutMainContent.addView(layout);
    }

    public void setMainContent(int layoutId,
                               String textSupportRegisterInfo,
                               boolean isRegisterButtonEnabled) {
        LayoutInflater inflater = getLayoutInflater();
        ((LinearLayout) findViewById(R.id.layout_main_content)).removeAllViews();
        // Inflating with a parent attaches the new views to layout_main_content and returns that
        // parent, so the lookups below search the container just filled.
        View layout = inflater.inflate(layoutId,
                (LinearLayout) findViewById(R.id.layout_main_content));
        TextView txtSupportRegistration = (TextView) layout.findViewById(R.id.txt_support_register);
        txtSupportRegistration.setText(textSupportRegisterInfo);
        Button btnRegister = (Button) layout.findViewById(R.id.btn_registration);
        // Only the not-registered state passes true; otherwise the register button is removed from
        // the layout.
        if (isRegisterButtonEnabled) {
            btnRegister.setVisibility(View.VISIBLE);
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterButtonClick();
                }
            });
        } else {
            btnRegister.setVisibility(View.GONE);
        }
    }

    private void onRegisterButtonClick() {
        EditProfileScreen.startForResult(this, REGISTERED_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // History is reloaded only when the profile screen reports success and the user is now
        // registered; the GET response that follows then switches the state.
        if (resultCode == RESULT_OK && requestCode == REGISTERED_REQUEST_CODE) {
            if(api.isRegistered()) {
                setSupportProgressBarIndeterminateVisibility(true);
                api.getFeedbackMessages(this);
            }
        }
    }

    /**
     * Shows the please_register prompt with a register button and locks the input.
     */
    private class UserNotRegisteredState implements ControlsState {
        @Override
        public void changeState(SupportScreen screen) {
            screen.setMainContent(R.layout.support_info_layout, screen.getString(R.string.please_register), true);
            screen.setTabbarViewsEnabled(false);
        }
    }

    /**
     * Registered but with no messages yet: help text, no register button, input open.
     */
    private class UserRegisteredState implements ControlsState {
        @Override
        public void changeState(SupportScreen screen) {
            screen.setMainContent(R.layout.support_info_layout, screen.getString(R.string.help_service), false);
            screen.setTabbarViewsEnabled(true);
        }
    }

    private class MessagesState implements ControlsState {

        private List<FeedbackMessage> messages;

        public MessagesState(List<FeedbackMessage> messages){
            this.messages = messages;
        }

        @Override
        public void changeState(final SupportScreen screen) {
            Log.i(TAG, "changeState(); messages=" + messages);
            LayoutInflater inflater = screen.getLayoutInflater();
            final ScrollView supportMessagesLayout = (ScrollView) inflater.inflate(
                    R.layout.support_messages_layout, null);

            LinearLayout layoutMessagesContent = (LinearLayout) supportMessagesLayout
                    .findViewById(R.id.layout_messages_content);
            fillContent(layoutMessagesContent, inflater);
            // On first display, the keyboard is raised and the scroll to the bottom waits 500 ms;
            // later redraws post the scroll with no delay, and it still runs only after the new
            // list has been set as content.
            int delay = 0;
            if (isViewJustOpened) {
                showKeyboard(message);
                delay = 500;
                isViewJustOpened = false;
            }
            supportMessagesLayout.postDelayed(new Runnable() {
                public void run() {
                    supportMessagesLayout.fullScroll(View.FOCUS_DOWN);
                }
            }, delay);
            screen.setMainContent(supportMessagesLayout);
            screen.setTabbarViewsEnabled(true);
        }

        private void fillContent(LinearLayout layoutMessagesContent,
                                 LayoutInflater inflater) {
            // Starts at 0 and then holds the previous message's direction, so each item is told
            // whether it continues a run from the same side.
            int prevMessageDirection = 0;
            for (FeedbackMessage message : messages) {
                Log.i(TAG, "fillContent(); message=" + message);
                View messageItem = createMessageItem(message, inflater,
                        prevMessageDirection == message.getDirection());
                layoutMessagesContent.addView(messageItem);
                prevMessageDirection = message.getDirection();
            }
        }

        private View createMessageItem(final FeedbackMessage message,
                                       LayoutInflater inflater,
                                       boolean isDivide) {
            View view;
            // DIRECTION_INCOMING uses the support message layout. Every other value uses the user
            // message layout.
            if(message.getDirection() == FeedbackMessage.DIRECTION_INCOMING){
                view = inflater.inflate(R.layout.support_message_item, null);
            } else {
                view = inflater.inflate(R.layout.user_message_item, null);
            }
            TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
            TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
            txtDate.setText(message.getHumanizedCreatedAt());
            txtMessage.setText(message.getContent());
            return view;
        }
    }

    /**
     * Returns null when nothing has been saved, which initializeViews treats like an empty draft.
     */
    private String getSavedMessage() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        return settings.getString(SavedMessageKey, null);
    }

    private void saveMessage(String message) {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SavedMessageKey, message);
        // commit writes synchronously, so the draft is stored before onPause returns.
        editor.commit();
    }

}
