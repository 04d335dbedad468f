/*
 * Drives the app in Robolectric the way Android does: through the launcher intent, an SMS_RECEIVED
 * broadcast, permission results and recognizer results. Each test starts from setUp, which
 * installs three contacts, registers the notification sound with the media player shadow and
 * clears the receiver's and activity's static state. Helpers build 3GPP PDUs, type into the To:
 * field and wait for its filter, long-press list rows and collect the resolver's recorded inserts.
 * Assertions read back what the shadows recorded: toasts, dialogs, started activities,
 * notifications, inserted rows and multipart SMS parameters.
 */
package ml.quickemail.vsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, each use started where Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSmsTest {

    /**
     * The order matters: the permission test compares the activity's request against this array
     * element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};

    private Application phone;
    private PhoneContacts contacts;

    @Before
    public void setUp() {
        phone = RuntimeEnvironment.getApplication();
        // Alice appears twice with different numbers, so the contacts list must drop the duplicate
        // name.
        contacts = PhoneContacts.install().add("Bob", "5550002").add("Alice", "5550001").add("Alice", "5550009");
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound is registered with a 500 ms duration and no preparation
        // delay, so the media player shadow knows this source when a notification plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The phone's SIM, for which SmsManager splits a long text.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // These static fields keep their values from test to test, so a message received in one
        // test would otherwise show up in the next.
        SmsBroadcastReceiver.cellNumber = null;
        SmsBroadcastReceiver.cellName = null;
        SmsBroadcastReceiver.cellMessage = null;
        VoiceActivity.isVisible = false;
    }

    @After
    public void tearDown() {
        // Closes the in-memory database that install created for this test.
        contacts.shutdown();
    }

    /** Opens the app as the user who granted its permissions. */
    private VoiceActivity launch(boolean defaultSmsApp) {
        // Granting both permissions first means the activity skips its permission request.
        shadowOf(phone).grantPermissions(PERMISSIONS);
        if (defaultSmsApp) {
            // Without this, launch also opens the dialog that asks to become the default SMS app.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.getPackageName());
        }
        return launch();
    }

    private VoiceActivity launch() {
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        // setup runs create, start, resume and makes the window visible, and window focus is then
        // reported as well.
        return Robolectric.buildActivity(VoiceActivity.class, launcher).setup().windowFocusChanged(true).get();
    }

    /** A 3GPP SMS-DELIVER PDU from the number, with the text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Each PDU carries one sender and one part; receiveSms passes one PDU per part.
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length is the count of digits, written before any padding; "5550001" gives
        // 7.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the second digit first, so an odd count is padded
        // with F: "5550001" becomes 55 05 00 F1.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7); // 2026-12-17 12:00:00
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is in bytes of UCS-2 text, two per character; "lunch at " gives 18.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** One SMS; a long one comes in several parts, a PDU each. */
    private void receiveSms(String from, String... parts) {
        // Every part gets the same sender, so the receiver can join them into one message.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra(SmsBroadcastReceiver.SMS_BUNDLE, pdus)
                .putExtra("format", "3gpp");
        phone.sendBroadcast(sms);
        // Runs the queued broadcast so the receiver has acted before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ContentValues> inserted(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(phone.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(uri)) {
                rows.add(insert.getContentValues());
            }
        }
        return rows;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Types in the To: field and waits for the suggestions; the filter runs on a thread of its own. */
    private MultiAutoCompleteTextView type(VoiceActivity activity, String typed) throws InterruptedException {
        MultiAutoCompleteTextView to = activity.findViewById(R.id.editTextContact);
        to.requestFocus();
        // The adapter count with nothing typed; a change shows the filter has finished.
        int all = to.getAdapter().getCount();
        to.append(typed);
        // Waits up to 100 times 20 ms, about two seconds, for the filter thread to deliver its
        // result to the main looper.
        for (int i = 0; i < 100 && to.getAdapter().getCount() == all; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric keeps the window GONE to its views, so the host shows the drop-down that
        // the finished filter asks for.
        to.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        return to;
    }

    /** Types the start of a name and picks the first suggestion. */
    private MultiAutoCompleteTextView pick(VoiceActivity activity, String typed) throws InterruptedException {
        MultiAutoCompleteTextView to = type(activity, typed);
        tapFirstSuggestion();
        return to;
    }

    private static void tapFirstSuggestion() {
        // Takes the most recently shown drop-down, which type has just opened.
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        shadowOf(suggestions).performItemClick(0);
    }

    /** Holds a finger on a row of the contacts list until it counts as a long press. */
    private static void longPress(ListView list, int position) {
        // getChildAt counts visible rows, so the position equals the adapter position only while
        // the list is scrolled to the top.
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the middle of the row, so the finger stays down.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        // One second is longer than the long-press timeout, so the pending long click fires during
        // this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent nextRecognizerRequest(VoiceActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test unless the next activity started for a result is the speech recognizer.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        return started.intent;
    }

    private static Intent recognized(String text) {
        // The recognizer returns its candidates as a string list; one candidate is enough here.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text)));
    }

    @Test
    public void missingPermissionsAreRequestedAndGrantingRestartsTheScreen() {
        // Launched without granting permissions, so the activity must ask for them.
        VoiceActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // Granting both finishes this screen and starts a fresh VoiceActivity.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(VoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionEndsTheAppWithAToast() {
        VoiceActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Sorry, you cannot use this app without granting permissions.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactsAreListedOnceSortedInWhiteRowsWithGreyBoldText() {
        // With the two added here there are five rows, Bob, Alice twice, Zed and Bob Zed, but only
        // four distinct names.
        contacts.add("Zed", "5550004").add("Bob Zed", "5550003");
        ListView list = launch(true).findViewById(R.id.contactNames);
        // Four names in alphabetical order; the second Alice is gone.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Alice", list.getAdapter().getItem(0));
        assertEquals("Bob", list.getAdapter().getItem(1));
        assertEquals("Bob Zed", list.getAdapter().getItem(2));
        assertEquals("Zed", list.getAdapter().getItem(3));

        View row = list.getAdapter().getView(0, null, list);
        TextView text = row.findViewById(android.R.id.text1);
        // 25 in density-independent units, converted by the display density to pixels.
        assertEquals(25 * phone.getResources().getDisplayMetrics().density, text.getTextSize(), 0.01);
        assertEquals(phone.getResources().getColor(R.color.colorGray), text.getCurrentTextColor());
        assertTrue((text.getTypeface().getStyle() & Typeface.BOLD) != 0);
        assertEquals(phone.getResources().getColor(R.color.colorWhite), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void suggestionsShowNameAndNumberAndAPickWritesTheName() throws Exception {
        VoiceActivity activity = launch(true);
        // "Bo" matches only Bob, since Bob Zed is not added in this test.
        MultiAutoCompleteTextView to = type(activity, "Bo");
        assertEquals(1, to.getAdapter().getCount());
        View suggestion = to.getAdapter().getView(0, null, null);
        assertEquals("Bob", ((TextView) suggestion.findViewById(R.id.ccontName)).getText().toString());
        // The suggestion row shows the number next to the name, but the pick below writes only the
        // name.
        assertEquals("5550002", ((TextView) suggestion.findViewById(R.id.ccontNo)).getText().toString());

        tapFirstSuggestion();
        assertEquals("Bob", to.getText().toString());
    }

    @Test
    public void clearButtonEmptiesTheToField() throws Exception {
        VoiceActivity activity = launch(true);
        MultiAutoCompleteTextView to = pick(activity, "Al");
        // The button with this id empties the field that pick has just filled.
        activity.findViewById(R.id.micImageButton).performClick();
        assertEquals("", to.getText().toString());
    }

    @Test
    public void longClickOnAListRowDictatesToThatContact() {
        VoiceActivity activity = launch(true);
        // Row 1 is Bob, since Alice sorts first.
        longPress(activity.findViewById(R.id.contactNames), 1);
        Intent request = nextRecognizerRequest(activity);
        assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_PROMPT).startsWith("To: Bob\n"));
    }

    @Test
    public void offlineShowsAToastAndNoRecognizer() throws Exception {
        VoiceActivity activity = launch(true);
        // With no active network the app refuses to start recognition.
        shadowOf((android.net.ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A long click on the To: field after a pick is what starts dictation.
        pick(activity, "Al").performLongClick();
        assertEquals("No internet access. No way to recognize speech.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void dictatedTextIsSentToThePickedContact() throws Exception {
        VoiceActivity activity = launch(true);
        pick(activity, "Bo").performLongClick();
        Intent request = nextRecognizerRequest(activity);
        // The prompt begins with the recipient's line; more text may follow the newline.
        assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_PROMPT).startsWith("To: Bob\n"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, recognized("see you"));
        Dialog send = ShadowDialog.getLatestDialog();
        // Closing the first dialog must not keep a later result from opening a new one.
        send.findViewById(R.id.closeSImageButton).performClick();
        assertFalse(send.isShowing());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, recognized("see you at noon"));
        send = ShadowDialog.getLatestDialog();
        assertEquals("To: Bob", ((TextView) send.findViewById(R.id.textTo)).getText().toString());
        TextView text = send.findViewById(R.id.textSend);
        assertEquals("see you at noon", text.getText().toString());
        // 15 characters plus four times 43 gives 187, above the 160 of one GSM 7-bit SMS and
        // within two parts of 153, hence the two parts checked below.
        text.append("! Bring the tickets, the map and the water.".repeat(4)); // longer than one SMS
        // Read after appending, so the test checks that what is sent is the edited text, not the
        // recognized one.
        String typed = text.getText().toString();
        send.findViewById(R.id.sendImageButton).performClick();

        assertFalse(send.isShowing());
        // Exactly one row is stored in the sent box, whatever the number of parts.
        List<ContentValues> sent = inserted(Uri.parse("content://sms/sent"));
        assertEquals(1, sent.size());
        assertEquals("5550002", sent.get(0).getAsString("address"));
        assertEquals(typed, sent.get(0).getAsString("body"));
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550002", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        // The parts joined together give back the whole text, so the split loses nothing.
        assertEquals(typed, String.join("", sms.getParts()));
    }

    @Test
    public void aCancelledRecognitionOpensNoDialog() throws Exception {
        VoiceActivity activity = launch(true);
        longPress(activity.findViewById(R.id.contactNames), 0);
        // A cancelled recognizer returns no data intent at all.
        shadowOf(activity).receiveResult(nextRecognizerRequest(activity), Activity.RESULT_CANCELED, null);
        // No dialog at all, not even one that was opened and closed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notTheDefaultSmsAppAsksToBecomeIt() {
        // Launched with permissions granted but without being the default SMS app.
        VoiceActivity activity = launch(false);
        assertEquals("Vosms - v1.6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Besides the dialog, the app asks the system to make it the default SMS app.
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(phone.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void smsIsStoredAndNotifiedWithTheSendersName() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.getPackageName());
        // Two PDUs of one message must become a single inbox row and a single notification.
        receiveSms("5550001", "lunch at ", "one?");

        List<ContentValues> inbox = inserted(Telephony.Sms.CONTENT_URI);
        assertEquals(1, inbox.size());
        assertEquals("5550001", inbox.get(0).getAsString(Telephony.Sms.ADDRESS));
        assertEquals("lunch at one?", inbox.get(0).getAsString(Telephony.Sms.BODY));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        // The title is the contact name found for 5550001, not the number.
        assertEquals("Alice", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("lunch at one?", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void whenNotTheDefaultSmsAppItOnlyStoresTheSms() {
        // Receiving works without a default-SMS setting, but then nothing is notified or kept for
        // the screen.
        receiveSms("5550001", "lunch at one?");
        assertEquals(1, inserted(Telephony.Sms.CONTENT_URI).size());
        assertTrue(notifications().isEmpty());
        assertNull(SmsBroadcastReceiver.cellMessage);
    }

    @Test
    public void aVisibleScreenIsRestartedInsteadOfNotifying() {
        // The launched screen marks itself visible, so the receiver restarts it instead of posting
        // a notification.
        launch(true);
        receiveSms("5550001", "lunch at one?");
        Intent restart = shadowOf(phone).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), restart.getComponent().getClassName());
        // The flag is needed because the receiver starts the activity from outside an activity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // started from outside an activity
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void contactLookUpGivesTheNameOrElseTheNumber() {
        // A known number gives the contact's name through the phone-lookup URI of PhoneContacts.
        assertEquals("Bob", VoiceActivity.contactExists(phone, "5550002"));
        // An unknown number comes back unchanged.
        assertEquals("5550777", VoiceActivity.contactExists(phone, "5550777"));
    }

    @Test
    public void lastSmsIsShownAndReadAloud() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.getPackageName());
        // The message arrives before the screen opens; launching then shows it in a dialog.
        receiveSms("5550001", "lunch at one?");
        launch(true);

        Dialog received = ShadowDialog.getLatestDialog();
        assertEquals("From: Alice", ((TextView) received.findViewById(R.id.textFrom)).getText().toString());
        assertEquals("lunch at one?", ((TextView) received.findViewById(R.id.textReceive)).getText().toString());
        received.findViewById(R.id.playImageButton).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit on its own, so the test reports the engine ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("lunch at one?", shadowOf(tts).getLastSpokenText());

        received.findViewById(R.id.closeRImageButton).performClick();
        assertFalse(received.isShowing());
    }

    @Test
    public void longClickOnTheSenderRepliesToTheirNumber() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(phone.getPackageName());
        receiveSms("5550001", "lunch at one?");
        VoiceActivity activity = launch(true);

        // A long click on the sender line starts a reply to that sender.
        ShadowDialog.getLatestDialog().findViewById(R.id.textFrom).performLongClick();
        Intent request = nextRecognizerRequest(activity);
        assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_PROMPT).startsWith("To: Alice\n"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, recognized("yes"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sendImageButton).performClick();
        // The reply goes to the sender's number, not to the name shown in the prompt.
        assertEquals("5550001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void theManifestMakesItEligibleAsDefaultSmsApp() {
        PackageManager pm = phone.getPackageManager();
        // The first receiver for SMS_DELIVER must be this app's, guarded by the permission only
        // the system holds.
        ResolveInfo deliver = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).get(0);
        assertEquals(SmsReceiver.class.getName(), deliver.activityInfo.name);
        assertEquals(Manifest.permission.BROADCAST_SMS, deliver.activityInfo.permission);

        // MMS delivery arrives as a WAP push with this MIME type.
        Intent wapPush = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        ResolveInfo mms = pm.queryBroadcastReceivers(wapPush, 0).get(0);
        assertEquals(MmsReceiver.class.getName(), mms.activityInfo.name);
        assertEquals(Manifest.permission.BROADCAST_WAP_PUSH, mms.activityInfo.permission);

        // Each scheme must reach both the compose screen and the headless respond-via-message
        // service.
        for (String scheme : new String[]{"sms", "smsto", "mms", "mmsto"}) {
            Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":5550001"));
            assertEquals(ComposeSmsActivity.class.getName(), pm.resolveActivity(compose, 0).activityInfo.name);
            Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse(scheme + ":5550001"));
            ResolveInfo headless = pm.resolveService(respond, 0);
            assertEquals(HeadlessSmsSendService.class.getName(), headless.serviceInfo.name);
            assertEquals(Manifest.permission.SEND_RESPOND_VIA_MESSAGE, headless.serviceInfo.permission);
        }
        // ACTION_SEND with an sms URI must open the compose screen too.
        assertEquals(ComposeSmsActivity.class.getName(),
                pm.resolveActivity(new Intent(Intent.ACTION_SEND, Uri.parse("sms:5550001")), 0).activityInfo.name);
    }
}
