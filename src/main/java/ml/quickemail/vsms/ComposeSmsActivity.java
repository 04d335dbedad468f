/*
 * An activity with no members of its own; it only inherits Activity's behaviour.
 */
package ml.quickemail.vsms;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {
}
