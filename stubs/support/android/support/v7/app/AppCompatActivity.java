// Stand-in for the support library's AppCompatActivity, which Maven Central does not serve:
// a plain android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * No support action bar here, unlike the library class.
 */
public class AppCompatActivity extends Activity {
}
