/*
 * Lets the passenger send an invitation by SMS, e-mail, Facebook, Twitter or VK, with message
 * texts taken from the global config and the passenger's invite link put in place of a
 * placeholder. onCreate wires the buttons and prepares the texts once, and onClick sends each
 * button to its channel handler. The address-book path opens a contact picker. onActivityResult
 * then hands the chosen contact to sendSMS_Email, which reads its phones and e-mails and opens an
 * SMS or mail composer, asking the user to choose when there are several options. Social channels
 * get their helpers from the application, authorize first when needed and post only after a
 * successful auth. Twitter auth finishes through onNewIntent, and its callbacks are moved onto the
 * UI thread through handler.
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.InviteText;
import ru.rentenix.model.Passenger;
import ru.rentenix.social.FacebookHelper;
import ru.rentenix.social.TwitterAuthDialog;
import ru.rentenix.social.TwitterHelper;
import ru.rentenix.social.VkontakteHelper;
import ru.rentenix.util.NumberUtils;

/**
 * Окно приглашения нового пользователя
 */
public class InviteFriendScreen extends BaseScreen implements View.OnClickListener {
    /** Константы для активити */
    private static final int ACTION_CONTACT = NumberUtils.generateNextRequestCode();

    /** Строки для сообщения пользователю */
    private String smsText;
    /**
     * Only the body texts and smsText get the invite link substituted in initStrings; the e-mail
     * subject is used exactly as configured.
     */
    private String emailSubject;
    private String emailText;
    private String facebookText;
    private String twitterText;
    private String vkText;

    /** Хэлпер для работы с Фейсбуком */
    private FacebookHelper facebookHelper;

    /** Хэлпер для работы с Вконтактом */
    private VkontakteHelper vkHelper;

    /** Хэлпер для работы с твиттером */
    private TwitterHelper twitterHelper;

    /** Хэндлер для выполнения действий в UIThread */
    private Handler handler = new Handler();

    /** Метка для подстановки ссылки в текст сообщения */
    private static final String INVITE_LINK_TO_REPLACE = "${invite_link}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friend_screen);
        // Views are wired before the texts are prepared, and both run once per activity instance,
        // so the texts reflect the config as it was when onCreate ran.
        initializeViews();
        initStrings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getScreenTitle() {
        return R.string.invite_friend;
    }

    /**
     * Инициализация строк для сообщений пользователю
     */
    private void initStrings() {
        // When the config has no invite text, every channel falls back to an empty string, so the
        // later replace and post calls still get a non-null value.
        InviteText invite = api.getGlobalConfig().getInviteText();
        smsText = invite != null ? invite.getSmsText() : "";
        emailSubject = invite != null ? invite.getEmailSubject() : "";
        emailText = invite != null ? invite.getEmailText() : "";
        facebookText = invite != null ? invite.getFacebookText() : "";
        twitterText = invite != null ? invite.getTwitterText() : "";
        vkText = invite != null ? invite.getVkText() : "";
        Passenger passenger = api.getPassenger();
        // Substitution happens only for a known passenger; otherwise the placeholder stays in the
        // text. String.replace swaps every occurrence, so 'Go: ${invite_link} (${invite_link})'
        // gets the passenger's invite URL in both places.
        if(passenger != null) {
            smsText = smsText.replace(INVITE_LINK_TO_REPLACE, passenger.getInviteUrl());
            emailText = emailText.replace(INVITE_LINK_TO_REPLACE, passenger.getInviteUrl());
            facebookText = facebookText.replace(INVITE_LINK_TO_REPLACE, passenger.getInviteUrl());
            twitterText = twitterText.replace(INVITE_LINK_TO_REPLACE, passenger.getInviteUrl());
            vkText = vkText.replace(INVITE_LINK_TO_REPLACE, passenger.getInviteUrl());
        }
    }

    @Override
    protected void initializeViews() {
        // All four buttons route to this activity's onClick, so the order in which listeners are
        // set does not matter.
        Button btnFromAddressBook = (Button) findViewById(R.id.btn_from_address_book);
        ImageButton btnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
        ImageButton btnVK = (ImageButton) findViewById(R.id.btn_vk);

        btnFromAddressBook.setOnClickListener(this);
        ImageButton btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);
        btnVK.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id =v.getId();
        // Dispatches by view id. The address-book button starts the contact-pick flow that ends in
        // SMS or e-mail; unknown ids are ignored.
        switch (id) {
            case R.id.btn_from_address_book:
                onSmsClick();
                break;
            case R.id.btn_facebook:
                onFbClick();
                break;
            case R.id.btn_twitter:
                onTwClick();
                break;
            case R.id.btn_vk:
                onVKClick();
                break;
            default:
                break;
        }
    }

    /**
     * Отправка сообщения в ВК
     */
    private void onVKClick() {
        // The helper is fetched again on every click and kept in a field so that the anonymous
        // auth listener can reach it.
        vkHelper = RentenixApplication.getInstance().getVkontakteHelper();

        // When not authorized, posting is deferred to the auth callback and skipped if
        // authorization fails. InviteFriendScreen.this is needed there because this refers to the
        // listener.
        if(!vkHelper.isAuthorized()) {
            vkHelper.authorize(this, new VkontakteHelper.IVkontakteAuthListener() {
                @Override
                public void onAuthResult(boolean result) {
                    if(result) {
                        vkHelper.postMessage(InviteFriendScreen.this, vkText);
                    }
                }
            });
        }
        else {
            vkHelper.postMessage(this, vkText);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results also arrive here, so they are forwarded before the contact-pick
        // check. facebookHelper stays null until the Facebook button has been pressed.
        if(facebookHelper != null) {
            facebookHelper.onResult(this, requestCode, resultCode, data);
        }

        // Only a successful pick under this screen's request code that returns an intent goes on
        // to sendSMS_Email; a cancelled pick does nothing.
        if(requestCode == ACTION_CONTACT && resultCode == Activity.RESULT_OK){
            if(data != null) {
                sendSMS_Email(data.getData());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // The Twitter auth redirect comes back as a new intent on this activity. A URI with the
        // scheme x-intaxifortwitter completes the flow started in onTwClick.
        if(uri != null && uri.getScheme().equals("x-intaxifortwitter")){
            twitterHelper.finishAuth(uri);
        }
    }

    /**
     * Чтение телефонов переданного контакта
     * @param cursorContact, {@link Cursor} на контакт
     * @return {@link List}&lt;{@link String}&gt; - список телефонов
     */
    private List<String> getPhoneNumbers(Cursor cursorContact) {
        List<String> phones = new ArrayList<String>();
        Cursor c = null;
        try {
            // The caller must have the contact cursor positioned on a row; its _ID selects the
            // matching phone rows.
            String id = cursorContact.getString(cursorContact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // The contact id is bound through the ? selection argument rather than being joined
            // into the selection string.
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,  ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ "= ?",
                    new String[] { id }, null );

            while(c.moveToNext()) {
                String phone = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Empty numbers are skipped, but repeated numbers are kept, unlike in getEmails.
                if(!TextUtils.isEmpty(phone)) {
                    phones.add(phone);
                }
            }

        } finally {
            // The phone cursor is closed even if a column lookup throws.
            if(c != null) {
                c.close();
            }
        }
        return phones;
    }

    /**
     * Чтение e-mail адреса контакта
     * @param cursorContact, {@link Cursor} - контакт с android контактов
     * @return {@link List}&lt;{@link String}&gt; - e-mail контакта
     */
    private List<String> getEmails(Cursor cursorContact) {
        Cursor c = null;
        List<String> emails = new ArrayList<String>();
        try {
            String id = cursorContact.getString(cursorContact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,  ContactsContract.CommonDataKinds.Email.CONTACT_ID+ "= ?",
                    new String[] { id }, null );
            while(c.moveToNext()) {
                String email = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                // Empty addresses and repeats are dropped, so a contact with the same address
                // stored twice yields one entry.
                if(!TextUtils.isEmpty(email) && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return emails;
    }

    /**
     * Выбор способа отправки приглашения (е-mail или SMS)
     * @param uri, {@link Uri} - данные, прочитанные из контактов
     */
    private void sendSMS_Email(Uri uri) {
        Cursor c = null;
        try {
            // The picked contact's cursor stays open while getPhoneNumbers and getEmails read its
            // _ID, and the finally block closes it.
            c = getContentResolver().query(uri, null, null, null, null);

            // If the picked URI returns no row, nothing is sent and no dialog appears.
            if (c.moveToFirst()) {
                final List<String> phones = getPhoneNumbers(c);
                final List<String> emails = getEmails(c);

                // When both kinds exist, a choice dialog decides the channel, with SMS at index 0
                // and E-mail at index 1. The lists are final so the listener can still use them
                // after this method returns.
                if(phones.size() > 0 && emails.size() > 0) {
                    String[] items = {"SMS", "E-mail"};
                    new AlertDialog.Builder(this).setCancelable(true).
                        setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The chooser is dismissed before the composer for the chosen
                                // channel is started.
                                dialogInterface.dismiss();
                                if(i == 0) {
                                    sendSms(phones, smsText);
                                }
                                else {
                                    sendEmail(emails, emailSubject, emailText);
                                }
                            }
                        }).show();
                }
                else if(phones.size() > 0){
                    sendSms(phones, smsText);
                }
                else {
                    sendEmail(emails, emailSubject, emailText);
                }
            }
        }finally {
            if(c != null) {
                c.close();
            }
        }

    }

    /**
     * Отправка приглашения на e-mail
     * @param emails, {@link List}&lt;{@link String}&gt; - адреса отправки
     * @param emailSubject, {@link String} - текст в заголовке
     * @param emailText, {@link String} - текст сообщения
     */
    private void sendEmail(final List<String> emails, final String emailSubject, final String emailText) {
        // Zero, one or many addresses lead to an error dialog, a direct composer, or a pick list
        // whose index i maps straight to emails.get(i).
        if(emails.size() == 0) {
            showDialog(R.string.error, R.string.no_mails);
        }
        else if(emails.size() == 1){
            // ACTION_SENDTO with a mailto: URI targets the single address, and the subject and
            // body go in as standard extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
            intent.setData(Uri.parse("mailto:" +emails.get(0)));
            startActivity(intent);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setSingleChoiceItems(emails.toArray(new String[emails.size()]), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, emailText);
                    intent.setData(Uri.parse("mailto:" + emails.get(i)));
                    startActivity(intent);
                }
            }).show();
        }
    }

    /**
     * Отправка приглашения по sms
     * @param phones, {@link List}&lt;{@link String}&gt; - телефоны получателей
     * @param smsText, {@link String} - текст сообщения
     */
    private void sendSms(final List<String> phones, final String smsText) {
        // Unlike sendEmail there is no empty-list branch, because sendSMS_Email calls this only
        // when at least one phone exists.
        if(phones.size() == 1) {
            Uri smsUri = Uri.parse("smsto:"+phones.get(0));
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            // The text travels in the sms_body extra alongside an smsto: URI holding the number.
            intent.putExtra("sms_body", smsText);
            startActivity(intent);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setSingleChoiceItems(phones.toArray(new String[phones.size()]), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    Uri smsUri = Uri.parse("smsto:"+phones.get(i));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", smsText);
                    startActivity(intent);
                }
            }).show();
        }
    }

    /**
     * Отработка нажатия на кнопку "Выбрать контакт"
     */
    public void onSmsClick() {
        // Opens the system contact picker, and the result comes back to onActivityResult under
        // ACTION_CONTACT.
        Intent intent =new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, ACTION_CONTACT);
    }

    /**
     * Отработка нажатия на кнопку Facebook
     */
    public void onFbClick() {
        // The helper is kept in a field because onActivityResult forwards activity results to it,
        // which the Facebook login flow relies on.
        facebookHelper = RentenixApplication.getInstance().getFacebookHelper();
        if(facebookHelper.isNeedLogin()) {
            facebookHelper.authorize(this, new FacebookHelper.IFacebookAuthListener() {
                @Override
                public void onAuthResult(boolean result) {
                    if(result) {
                        facebookHelper.postMessage(InviteFriendScreen.this, facebookText);
                    }
                }
            });
        }
        else {
            facebookHelper.postMessage(this, facebookText);
        }
    }

    /**
     * Отработка нажатия на кнопку Twitter
     */
    public void onTwClick() {
        // The unauthenticated flow registers the listener, shows progress, then starts auth. The
        // request-token and error callbacks post to handler before touching dialogs, so UI work
        // runs on the main thread.
        twitterHelper = RentenixApplication.getInstance().getTwitterHelper();
        if(!twitterHelper.isAuthenticated()) {
            twitterHelper.setAuthListener(new TwitterHelper.ITwitterAuthListener() {
                @Override
                public void onCompletedAuth() {
                    twitMessage();
                }

                @Override
                public void onRequestTokenRetrieve(final String requestToken) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            // The progress dialog is hidden before the auth dialog opens with the
                            // value received from the helper.
                            showTwitterDialog(requestToken);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
            });

            showProgressDialog(R.string.loading_title);
            twitterHelper.startAuth();
        }
        else {
            twitMessage();
        }
    }

    /**
     * Отображение диалога для авторизации Твиттер
     * @param urlAuth, {@link String} - urlAuth
     */
    private void showTwitterDialog(String urlAuth) {
        // The value from onRequestTokenRetrieve is passed in as the dialog's URL; the flow then
        // completes through onNewIntent.
        TwitterAuthDialog dlg = new TwitterAuthDialog(this, urlAuth);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        dlg.show();
    }

    /**
     * Отправка сообщения в твиттер
     */
    private void twitMessage() {
        // The tweet is editable before sending, and the text in the field when send is pressed is
        // what gets posted, not twitterText itself.
        final EditText editText = new EditText(this);
        editText.setText(twitterText);

        // Send is on the negative button and cancel on the positive one, so any change to the
        // labels must move the listeners with them.
        new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.twit_title).setView(editText).
                setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).setNegativeButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                twitterHelper.postMessage(InviteFriendScreen.this, editText.getText().toString());
            }
        }).show();
    }
}
