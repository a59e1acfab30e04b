/*
 * A headless platform Fragment that passes its lifecycle callbacks and onActivityResult to an
 * optional ActivityDelegate, each one after its super call. With no delegate set, each callback
 * does only what the superclass does.
 */
package cn.talvalia.portal;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ActivityCallbackFragment extends Fragment {
    private ActivityDelegate activityDelegate;

    /**
     * Callbacks that ran before this is set are not forwarded, and passing null stops further
     * forwarding.
     */
    public void setActivityDelegate(@Nullable ActivityDelegate activityDelegate) {
        this.activityDelegate = activityDelegate;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityDelegate != null) {
            activityDelegate.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityDelegate != null) {
            activityDelegate.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityDelegate != null) {
            activityDelegate.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activityDelegate != null) {
            activityDelegate.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activityDelegate != null) {
            activityDelegate.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activityDelegate != null) {
            activityDelegate.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityDelegate != null) {
            activityDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }
}
