package cn.talvalia.portal;

import android.content.Intent;
import android.os.Bundle;

/**
 * Handed to Portal.start(path, delegate): receives the result of the opened page and the
 * caller's lifecycle calls from ActivityCallbackFragment.
 */
public interface ActivityDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
