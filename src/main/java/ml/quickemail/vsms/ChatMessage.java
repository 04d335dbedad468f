package ml.quickemail.vsms;

/**
 * One SMS, received or sent: built by SmsBroadcastReceiver and VoiceActivity.sendSMS.
 */
public class ChatMessage {

    private int id;
    private String address;
    private String message;
    private String date;
    // True for a message this phone sent.
    private boolean me;

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
}
