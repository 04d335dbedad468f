/*
 * Lets the user pick a recipient and dictate an SMS, and shows or speaks the latest message the
 * receiver captured. onCreate first makes sure READ_SMS and READ_CONTACTS are granted. It then
 * loads phone-book rows into a list and a suggestion field, asks to become the default SMS app,
 * and shows any message SmsBroadcastReceiver left in its static fields. Three long-click paths set
 * phoneName and phoneNumber and call startVoiceInput; onActivityResult offers the recognised text
 * for editing and hands it to sendSMS. isVisible, kept by onResume and onPause, tells the receiver
 * whether to relaunch this activity.
 */
package ml.quickemail.vsms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class VoiceActivity extends AppCompatActivity {

    private ImageButton micButton;

    private TextToSpeech tts;

    /**
     * The To: field. It suggests contacts for each comma-separated token.
     */
    private MultiAutoCompleteTextView phoneNa;

    /**
     * The recipient for the next dictated message. It is set by the suggestion, list-row and
     * sender long clicks; startVoiceInput needs phoneName to be non-null, and sendSMS uses
     * phoneNumber.
     */
    private String phoneName;
    private String phoneNumber;

    /**
     * Parallel lists: the number at index i belongs to the name at index i. storeContacts also
     * backs the list view's adapter.
     */
    private ArrayList<String> storeContacts;
    private ArrayList<String> storeNumbers;

    private ListView listView1;

    private ArrayAdapter<String> arrayAdapter;

    /**
     * One map per contact, with the keys "Name" and "Phone" that the SimpleAdapter binds to its
     * row views.
     */
    private ArrayList<Map<String, String>> mPeopleList;

    /**
     * The name and number of the suggestion picked last. Clearing the field does not reset them.
     */
    private String mapName;
    private String mapNumber;

    private static final Random rand = new Random();
    /**
     * Request codes that match the answers in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_READ_SMS_CONTACTS_PERMISSION = 456;
    private static final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Copied once, when this instance is constructed, so a message that arrives later is seen only
     * by an instance created after it.
     */
    private String SMSNumber = SmsBroadcastReceiver.cellNumber;
    private String SMSName = SmsBroadcastReceiver.cellName;
    private String SMSMessage = SmsBroadcastReceiver.cellMessage;

    /**
     * Static so the receiver can read it without a reference to this activity.
     */
    public static boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);

        listView1 = findViewById(R.id.contactNames);
        micButton = findViewById(R.id.micImageButton);

        storeContacts = new ArrayList<>();
        storeNumbers = new ArrayList<>();

        // If either permission is missing, both are requested and onCreate returns before any
        // listener or adapter is set. onRequestPermissionsResult then starts a fresh instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int permissionCheckSms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
                int permissionCheckContact = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (permissionCheckSms != PackageManager.PERMISSION_GRANTED || permissionCheckContact != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}, REQUEST_READ_SMS_CONTACTS_PERMISSION);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Code for To: Contacts
        // Set the array list
        mPeopleList = new ArrayList<>();

        // Call this method to get all Contacts and display it in listview
        GetContactsIntoArrayList();

        phoneNa = findViewById(R.id.editTextContact);
        // Binds each map's "Name" and "Phone" values to the ccontName and ccontNo views of the
        // custcontview row.
        SimpleAdapter mAdapter = new SimpleAdapter(this, mPeopleList, R.layout.custcontview,
                new String[]{"Name", "Phone"}, new int[]{R.id.ccontName, R.id.ccontNo});

        phoneNa.setAdapter(mAdapter);
        phoneNa.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        // Store Contact Name and number as the user clicks on the suggested Name. 
        phoneNa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items come from mPeopleList, so each one is a map. setText then replaces the
                // whole field, including any earlier comma tokens, with the picked name.
                Map<String, String> map = (Map<String, String>) adapterView.getItemAtPosition(position);
                mapName = map.get("Name");
                mapNumber = map.get("Phone");

                phoneNa.setText(mapName);
                // Set cursor at the end of the text.
                phoneNa.setSelection(phoneNa.getText().length());
            }
        });

        // If the To: field is not empty, long click to start Voice recognition.
        phoneNa.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String phoneText = phoneNa.getText().toString();
                if (!phoneText.isEmpty()) {
                    // phoneName stays null unless the field still shows the picked suggestion; in
                    // that case startVoiceInput does nothing.
                    phoneName = phoneText.equals(mapName) ? mapName : null;
                    // This can be null or stale when no suggestion was picked. In that case
                    // phoneName is null too, and nothing is launched.
                    phoneNumber = mapNumber;

                    if (isOnline()) {
                        startVoiceInput();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "No internet access. No way to recognize speech.", Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false leaves the long click unconsumed, so the view's own long-press
                // handling still runs.
                return false;
            }
        });

        // Below KitKat there is no default SMS app setting, so the prompt is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = getPackageName();
            if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                Toast.makeText(getApplicationContext(), "Click OK/YES.", Toast.LENGTH_LONG).show();
                SpannableString msg = new SpannableString("1. Click OK/YES. Set app as default SMS app. It can be changed back in the default SMS app.\n\n2. Set phone and text-to-speech to your language.\n\n3. Set media volume to high.");

                AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
                aboutDialog.setTitle("Vosms - v1.6");
                aboutDialog.setCancelable(true);
                aboutDialog.setMessage(msg);
                aboutDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = aboutDialog.create();
                dialog.show();

                // The system's change-default request opens over the help dialog just shown, so
                // the user answers it first and sees the dialog after.
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }

        // Display the contacts list. 
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, storeContacts) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                tv.setTextColor(getResources().getColor(R.color.colorGray));
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

                view.setBackgroundResource(R.color.colorWhite);
                return view;
            }
        };

        listView1.setAdapter(arrayAdapter);

        // The received-message dialog appears only when the copied body is non-null and non-empty.
        if (SMSMessage != null && !SMSMessage.isEmpty()) {
            final Dialog receiveTxt = new Dialog(VoiceActivity.this);
            final ImageButton btnCloseR;
            final TextView txtFrom, txtReceive;
            final ImageButton btnPlay;
            receiveTxt.setContentView(R.layout.receive_message);
            txtFrom = receiveTxt.findViewById(R.id.textFrom);
            btnCloseR = receiveTxt.findViewById(R.id.closeRImageButton);
            txtReceive = receiveTxt.findViewById(R.id.textReceive);
            btnPlay = receiveTxt.findViewById(R.id.playImageButton);

            // SMSName is the contact name, or the number when no contact matched.
            String allFrom = "From: " + SMSName;
            txtFrom.setText(allFrom);
            txtReceive.setText(SMSMessage);

            // Button to Play SMS message using Text to Speech. 
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new engine is created on every click and speaks once initialisation
                    // finishes; the one before it is released.
                    if (tts != null) {
                        tts.shutdown();
                    }
                    tts = new TextToSpeech(VoiceActivity.this, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.getDefault());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    tts.speak(SMSMessage, TextToSpeech.QUEUE_FLUSH, null, null);
                                } 
                                else {
                                    tts.speak(SMSMessage, TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    });
                }
            });

            btnCloseR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiveTxt.dismiss();
                }
            });
            receiveTxt.show();

            // A long press on the sender label makes the sender the recipient and starts
            // dictation, closing this dialog first.
            txtFrom.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    phoneName = SMSName;
                    phoneNumber = SMSNumber;
                    receiveTxt.dismiss();
                    if (isOnline()) {
                        startVoiceInput();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "No internet access. No way to recognize speech.", Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }
        // Both listeners are set only on the path where the permissions were already granted.
        getListViewLongClick();
        getMicCancelClick();
    }

    /**
     * Maps the pressed row to a number. The row's name is looked up in storeContacts, and the
     * number at that index is taken from storeNumbers. Names are stored once each, so indexOf
     * finds the matching row.
     */
    private void getListViewLongClick() {
        // Long click a Name in the list to start Voice recognition for that Contact. 
        listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                phoneName = arrayAdapter.getItem(position);

                int retrieval = storeContacts.indexOf(phoneName);
                phoneNumber = storeNumbers.get(retrieval);

                if (isOnline()) {
                    startVoiceInput();
                }
                else{
                    Toast.makeText(getApplicationContext(), "No internet access. No way to recognize speech.", Toast.LENGTH_LONG).show();
                }
                // Not consumed, as with the suggestion field.
                return false;
            }
        });
    }

    /**
     * Clears only the field's text. mapName and mapNumber keep the last pick.
     */
    private void getMicCancelClick() {
        // Click to clear the To: field. 
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneText = phoneNa.getText().toString();
                if (!phoneText.isEmpty()) {
                    phoneNa.setText("");
                }
            }
        });
    }

    // Get Contact List from Phone Book.
    public void GetContactsIntoArrayList() {
        // One cursor row per phone number, sorted by display name, so rows for the same name are
        // adjacent.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");

        String lastName = "";

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Display name only once. 
                if (!lastName.equals(contactName)) {
                    // Only the first row of each run of equal names is kept. Rows Ann/111,
                    // Ann/222, Bob/333 give storeContacts [Ann, Bob] and storeNumbers [111, 333],
                    // so Ann's second number is never offered.
                    lastName = contactName;
                    storeContacts.add(contactName);
                    storeNumbers.add(contactNumber);

                    HashMap<String, String> nameAndPhone = new HashMap<>();
                    nameAndPhone.put("Name", contactName);
                    nameAndPhone.put("Phone", contactNumber);
                    mPeopleList.add(nameAndPhone);
                }
            }
            cursor.close();
        }
    }

    /**
     * Launches the recogniser for free-form speech in the device locale, with the recipient in its
     * prompt. The reply comes back to onActivityResult under REQ_CODE_SPEECH_INPUT. If no
     * recogniser is installed, the exception is printed and nothing happens.
     */
    private void startVoiceInput() {
        // Use RecognizerIntent to start speech recognition.
        if (phoneName != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "To: " + phoneName + "\n\n1. Speak now.\n\n2. Recording stops automatically when silenced.\n\n3. Do not click green button.");
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // Receiving spoken text.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only the speech request is handled; a cancelled or empty reply shows nothing.
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    final Dialog sendTxt = new Dialog(VoiceActivity.this);
                    final ImageButton btnCloseS;
                    final TextView txtTo;
                    final EditText txtSend;
                    final ImageButton btnSend;
                    sendTxt.setContentView(R.layout.send_message);
                    txtTo = sendTxt.findViewById(R.id.textTo);
                    btnCloseS = sendTxt.findViewById(R.id.closeSImageButton);
                    txtSend = sendTxt.findViewById(R.id.textSend);
                    btnSend = sendTxt.findViewById(R.id.sendImageButton);

                    String allTo = "To: " + phoneName;
                    txtTo.setText(allTo);

                    final String phoneText = txtTo.getText().toString();
                    if (!phoneText.isEmpty()) {
                        // The first entry, the recogniser's best match, is put in an editable
                        // field so it can be corrected before sending.
                        txtSend.setText(result.get(0));
                        txtSend.setSelection(txtSend.getText().length());
                        btnSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!phoneText.isEmpty()) {
                                    // phoneNumber is read when the button is clicked, not when the
                                    // dialog opens.
                                    sendSMS(phoneNumber, txtSend.getText().toString());
                                }
                                sendTxt.dismiss();
                            }
                        });

                        btnCloseS.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendTxt.dismiss();
                            }
                        });
                        sendTxt.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Records the message in the sent folder, then sends it and plays the notification sound. The
     * ChatMessage only carries the address and body into the row.
     */
    private void sendSMS(String phoneNo, String message) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(rand.nextInt(1000));
        chatMessage.setAddress(phoneNo);
        chatMessage.setMessage(message);
        chatMessage.setDate(DateFormat.getDateTimeInstance().format(new Date())); // Get and set current Date/Time in String format. 
        chatMessage.setMe(true);

        // Code to add SMS to Sent. 
        // Create SMS row
        ContentValues values = new ContentValues();
        // Raw column names of the SMS provider, which is addressed here by its content URI string.
        values.put("address", chatMessage.getAddress());
        values.put("body", chatMessage.getMessage());
        getContentResolver().insert(Uri.parse("content://sms/sent"), values);

        SmsManager smsManager = SmsManager.getDefault();
        // Null sent and delivery intents mean no result of the send is reported back. A message
        // longer than one SMS goes in several parts.
        smsManager.sendMultipartTextMessage(phoneNo, null, smsManager.divideMessage(message), null, null);
        // A ringtone failure is printed and does not affect the message already handed to
        // SmsManager.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // VERSION.SDK_INT >= M. 
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults follow the order requested in onCreate: index 0 is READ_SMS and index 1 is
        // READ_CONTACTS. If the arrays are short, the exception is printed and this instance stays
        // open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_READ_SMS_CONTACTS_PERMISSION) {
                try {
                    if (grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED) {
                        // NO_ANIMATION keeps the swap to the new instance from showing a
                        // transition.
                        Intent intentMessage = new Intent(this, VoiceActivity.class);
                        intentMessage.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Starts a new instance that runs onCreate with the permissions granted,
                        // in place of this unwired one.
                        startActivity(intentMessage);
                        finish();
                    } 
                    else {
                        // A denial of either permission closes the activity.
                        Toast.makeText(this, "Sorry, you cannot use this app without granting permissions.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the display name of the first contact matching the number, or the number itself when
     * nothing matches. A number containing both "<" and ">" is returned unchanged even when it
     * matches. For example, 12345 stored as Ann gives "Ann", and an unknown 12345 gives "12345".
     */
    public static String contactExists(Context context, String number) {
        // number is the phone number.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        // Only read when the cursor is non-null and has a row.
        int nameCol = 0;
        if (cur != null) {
            nameCol = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
        }
        try {
            if (cur != null && cur.moveToFirst()) {
                if (number.contains("<") && number.contains(">")){
                    return number;
                }

                return cur.getString(nameCol);
            }
            else{
                return number;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    // Check for network availability.
    public boolean isOnline() {
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType : networkTypes) {
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null &&
                            activeNetworkInfo.getType() == networkType)
                        return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts.
        if (tts != null) {
            // Stops any speech in progress and releases the engine made by the play button.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver relaunches this activity only while this flag is true.
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next onResume, the receiver posts a notification instead of
        // relaunching.
        isVisible = false;
    }
}
