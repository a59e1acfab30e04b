package cn.talvalia.portal.example;

import android.app.Activity;

/**
 * Hosts the Fragments: Portal opens it with the Fragment's class name and hash code.
 */
public class HostActivity extends Activity {
}
