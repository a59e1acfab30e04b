/*
 * Forwards result and lifecycle callbacks from a headless fragment to an ActivityDelegate. Portal
 * adds a new instance of this fragment to the calling Activity's FragmentManager and attaches the
 * delegate to it. It then calls startActivityForResult on the fragment, so the launched screen's
 * result arrives in this fragment's onActivityResult and is passed on. Each callback first runs
 * the framework's own handling through super and forwards only when a delegate is set.
 */
package cn.talvalia.portal;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 用于处理 startForResult后的回调,配合ActivityDelegate使用
 */
public class ActivityCallbackFragment extends Fragment {

    /**
     * May be null, so every callback checks it before forwarding.
     */
    private ActivityDelegate activityDelegate;

    public ActivityCallbackFragment() {
    }

    /**
     * Can be set after the fragment is attached, and only callbacks that run after this call reach
     * the delegate.
     */
    public void setActivityDelegate(@Nullable ActivityDelegate activityDelegate) {
        this.activityDelegate = activityDelegate;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no delegate the result is simply dropped after the framework's handling.
        if (activityDelegate != null) {
            activityDelegate.onActivityResult(requestCode, resultCode, data);
        }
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
}
