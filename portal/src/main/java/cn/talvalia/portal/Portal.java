/*
 * Builds an Intent and launches the screen registered under a string path. The first Portal loads
 * the annotated target classes by reflection from a generated class into a static list. Path
 * rewrite rules also sit in a static map, and both are shared by every instance. Each with() call
 * returns a fresh builder: the put methods fill a Bundle, the flag methods edit the Intent, and
 * start rewrites the path, scans the classes for a matching PortalPath, runs their interceptors
 * and launches. Fragment targets launch the Activity named by their FragmentActivity annotation
 * instead. The result variants launch through a headless ActivityCallbackFragment so that the
 * ActivityDelegate receives the result.
 */
package cn.talvalia.portal;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import cn.talvalia.portal.annotation.FragmentActivity;
import cn.talvalia.portal.annotation.PortalInterceptor;
import cn.talvalia.portal.annotation.PortalPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Portal {
    /**
     * Tag used by getFragment for every callback fragment it adds, so several added fragments can
     * share it.
     */
    private static final String TAG = "PortalActivityCallbackFragment";

    /**
     * Request code used by start(path, delegate).
     */
    public static final int DEFAULT_REQUEST_CODE = 100;
    /**
     * Bundle key under which the constructor stores the calling Activity's own PortalPath value,
     * so the target receives the caller's path in its extras.
     */
    public static final String INTENT_KEY_COME_PATH = "PORTAL_INTENT_KEY_COME_PATH";
    /**
     * Extras that carry the matched fragment's class name and the hash code of the instance built
     * during matching.
     */
    public static final String INTENT_KEY_FRAGMENT_NAME = "PORTAL_INTENT_KEY_FRAGMENT_NAME";
    public static final String INTENT_KEY_FRAGMENT_HASHCODE = "PORTAL_INTENT_KEY_FRAGMENT_HASHCODE";

    /**
     * Filled once, by the first constructor that finds it empty. If loading fails it stays empty,
     * start then matches nothing, and the next Portal retries the load.
     */
    private static final ArrayList<Class> ANNOTATED_CLASSES = new ArrayList<>();

    /**
     * Static and unsynchronized, so a rule added anywhere applies to every later start call.
     */
    private static final HashMap<String, String> PATH_TRANSFORM_MAP = new HashMap<>();

    private Context context;
    private Intent intent;
    private Bundle bundle;
    /**
     * A value of -1 means unset. The transition is overridden only when both values are above
     * zero.
     */
    private int enterAnim = -1;
    private int exitAnim = -1;
    /**
     * Set only by the result variant of start, then handed to each callback fragment that
     * getFragment creates.
     */
    private ActivityDelegate activityDelegate;

    private Portal(Context context) {
        this.context = context;
        // 反射获取生成的需要注册的类
        if (ANNOTATED_CLASSES.size() == 0) {
            try {
                //noinspection unchecked
                Class clazz = Class.forName("cn.talvalia.portal.AnnotatedClasses");
                BaseAnnotatedClasses annotatedClasses = (BaseAnnotatedClasses) clazz.newInstance();
                ANNOTATED_CLASSES.addAll(annotatedClasses.get());
            } catch (ClassNotFoundException e) {
                // Load failures are printed and swallowed, so construction never fails here.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        // Each Portal owns one Intent and one Bundle. Reusing an instance for a second start
        // carries over the earlier extras and flags.
        this.intent = new Intent();
        this.bundle = new Bundle();
        // put come path
        if (isActivityContext(context) && context.getClass().isAnnotationPresent(PortalPath.class)) {
            bundle.putString(INTENT_KEY_COME_PATH, context.getClass().getAnnotation(PortalPath.class).value());
        }
    }

    /**
     * Creates a new builder on every call, and that builder holds no state from earlier calls
     * apart from the static class list and rules.
     */
    public static Portal with(Context context) {
        return new Portal(context);
    }

    /**
     * 设置path的转换规则
     *
     * @param oldPath
     * @param newPath
     */
    public static void addPathTransform(@NonNull String oldPath, @NonNull String newPath) {
        // There is one rule per old path, so adding the same old path again replaces its target.
        PATH_TRANSFORM_MAP.put(oldPath, newPath);
    }

    /**
     * 移除path的转换规则
     *
     * @param oldPath
     */
    public static void removePathTransform(@NonNull String oldPath) {
        PATH_TRANSFORM_MAP.remove(oldPath);
    }

    public static void clearPathTransform() {
        PATH_TRANSFORM_MAP.clear();
    }

    /**
     * Applies at most one rule, with no chaining: given rules A to B and B to C, start("A")
     * resolves to B. A path without a rule is returned unchanged.
     */
    private String transform(String oldPath) {
        if (PATH_TRANSFORM_MAP.size() > 0 && PATH_TRANSFORM_MAP.containsKey(oldPath)) {
            return PATH_TRANSFORM_MAP.get(oldPath);
        }
        return oldPath;
    }

    /**
     * Every put writes into the Bundle, which is copied onto the Intent only in getIntent at
     * launch. A repeated key overwrites the earlier value.
     */
    public Portal putByte(@Nullable String key, byte value) {
        bundle.putByte(key, value);
        return this;
    }

    public Portal putChar(@Nullable String key, char value) {
        bundle.putChar(key, value);
        return this;
    }

    public Portal putShort(@Nullable String key, short value) {
        bundle.putShort(key, value);
        return this;
    }

    public Portal putFloat(@Nullable String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    public Portal putCharSequence(@Nullable String key, @Nullable CharSequence value) {
        bundle.putCharSequence(key, value);
        return this;
    }

    public Portal putParcelable(@Nullable String key, @Nullable Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public Portal putParcelableArray(@Nullable String key, @Nullable Parcelable[] value) {
        bundle.putParcelableArray(key, value);
        return this;
    }

    public Portal putParcelableArrayList(@Nullable String key,
                                         @Nullable ArrayList<? extends Parcelable> value) {
        bundle.putParcelableArrayList(key, value);
        return this;
    }

    public Portal putSparseParcelableArray(@Nullable String key,
                                           @Nullable SparseArray<? extends Parcelable> value) {
        bundle.putSparseParcelableArray(key, value);
        return this;
    }

    public Portal putIntegerArrayList(@Nullable String key, @Nullable ArrayList<Integer> value) {
        bundle.putIntegerArrayList(key, value);
        return this;
    }

    public Portal putStringArrayList(@Nullable String key, @Nullable ArrayList<String> value) {
        bundle.putStringArrayList(key, value);
        return this;
    }

    public Portal putCharSequenceArrayList(@Nullable String key,
                                           @Nullable ArrayList<CharSequence> value) {
        bundle.putCharSequenceArrayList(key, value);
        return this;
    }

    public Portal putSerializable(@Nullable String key, @Nullable Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public Portal putByteArray(@Nullable String key, @Nullable byte[] value) {
        bundle.putByteArray(key, value);
        return this;
    }

    public Portal putShortArray(@Nullable String key, @Nullable short[] value) {
        bundle.putShortArray(key, value);
        return this;
    }

    public Portal putCharArray(@Nullable String key, @Nullable char[] value) {
        bundle.putCharArray(key, value);
        return this;
    }

    public Portal putFloatArray(@Nullable String key, @Nullable float[] value) {
        bundle.putFloatArray(key, value);
        return this;
    }

    public Portal putCharSequenceArray(@Nullable String key, @Nullable CharSequence[] value) {
        bundle.putCharSequenceArray(key, value);
        return this;
    }

    public Portal putBoolean(@Nullable String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Portal putInt(@Nullable String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public Portal putLong(@Nullable String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public Portal putDouble(@Nullable String key, double value) {
        bundle.putDouble(key, value);
        return this;
    }

    public Portal putString(@Nullable String key, @Nullable String value) {
        bundle.putString(key, value);
        return this;
    }

    public Portal putBooleanArray(@Nullable String key, @Nullable boolean[] value) {
        bundle.putBooleanArray(key, value);
        return this;
    }

    public Portal putIntArray(@Nullable String key, @Nullable int[] value) {
        bundle.putIntArray(key, value);
        return this;
    }

    public Portal putLongArray(@Nullable String key, @Nullable long[] value) {
        bundle.putLongArray(key, value);
        return this;
    }

    public Portal putDoubleArray(@Nullable String key, @Nullable double[] value) {
        bundle.putDoubleArray(key, value);
        return this;
    }

    public Portal putStringArray(@Nullable String key, @Nullable String[] value) {
        bundle.putStringArray(key, value);
        return this;
    }

    /**
     * The arguments are animation resource ids, and passing 0 or less for either one disables the
     * override.
     */
    public Portal overridePendingTransition(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        return this;
    }

    /**
     * Replaces all flags set so far, including any from addFlags, so call it before addFlags.
     */
    public Portal setFlags(int flags) {
        intent.setFlags(flags);
        return this;
    }

    /**
     * Same as {@link Intent#addFlags(int)}
     *
     * @param flags
     * @return
     */
    public Portal addFlags(int flags) {
        intent.addFlags(flags);
        return this;
    }

    /**
     * Every registered class is checked rather than stopping at the first match. If two classes
     * declare the same path, both are launched in list order.
     */
    public void start(String path) {
        path = transform(path);
        // load注解生成的类
        for (Class clazz : ANNOTATED_CLASSES) {
            // Framework fragments are tested before support fragments. A class is launched only
            // after its path matches and every interceptor passes.
            if (isFragment(clazz)) {
                startFragment(path, clazz);
            } else if (isFragmentV4(clazz)) {
                startFragmentV4(path, clazz);
            } else if(isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                start(clazz);
            }
        }
    }

    public void start(String path, ActivityDelegate activityDelegate) {
        start(path, DEFAULT_REQUEST_CODE, activityDelegate);
    }

    /**
     * Throws before any work when the context is not an Activity, because getFragment and the
     * transition both cast it to Activity.
     */
    public void start(String path, int requestCode, ActivityDelegate activityDelegate) {
        if (!isActivityContext(context)) throw new RuntimeException("Only Activity can have ActivityDelegate");
        path = transform(path);
        // Stored before the loop so that each callback fragment created during the launch receives
        // it.
        this.activityDelegate = activityDelegate;
        for (Class clazz : ANNOTATED_CLASSES) {
            if (isFragment(clazz)) {
                startFragmentForResult(path, requestCode, clazz);
            } else if (isFragmentV4(clazz)) {
                startFragmentV4ForResult(path, requestCode, clazz);
            } else if(isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                startForResult(clazz, requestCode);
            }
        }
    }

    /**
     * Subclasses count too, since isAssignableFrom accepts any class that extends Fragment.
     */
    private boolean isFragment(Class<?> clazz) {
        return android.app.Fragment.class.isAssignableFrom(clazz);
    }

    private boolean isFragmentV4(Class<?> clazz) {
        return android.support.v4.app.Fragment.class.isAssignableFrom(clazz);
    }

    private void startFragment(String path, Class<?> clazz) {
        try {
            // An instance is created for every fragment class on every start, even when its path
            // does not match, and it is used only for its class name and hash code. A class that
            // cannot be instantiated is printed and skipped.
            android.app.Fragment fragment = (android.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                // A fragment whose path matches but which lacks FragmentActivity is not launched
                // at all.
                if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                    Class fragmentActivity = clazz.getAnnotation(FragmentActivity.class).value();
                    intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                    intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                    start(fragmentActivity);
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as startFragment, for support library fragments.
     */
    private void startFragmentV4(String path, Class<?> clazz) {
        try {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                    Class fragmentActivity = clazz.getAnnotation(FragmentActivity.class).value();
                    intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                    intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                    start(fragmentActivity);
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as startFragment, but it launches the host Activity for a result with the given
     * request code.
     */
    private void startFragmentForResult(String path, int requestCode, @NonNull Class<?> clazz) {
        try {
            android.app.Fragment fragment = (android.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                    Class fragmentActivity = clazz.getAnnotation(FragmentActivity.class).value();
                    intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                    intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                    startForResult(fragmentActivity, requestCode);
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as startFragmentForResult, for support library fragments.
     */
    private void startFragmentV4ForResult(String path, int requestCode, @NonNull Class<?> clazz) {
        try {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz) && interceptorPass(path, clazz)) {
                if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                    Class fragmentActivity = clazz.getAnnotation(FragmentActivity.class).value();
                    intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                    intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                    startForResult(fragmentActivity, requestCode);
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires exact, case-sensitive equality, so "/home" does not match "/home/", and a class
     * without PortalPath never matches.
     */
    private boolean isPathMatch(String path, Class<?> clazz) {
        boolean isMatch = false;
        if (clazz.isAnnotationPresent(PortalPath.class)) {
            String p = clazz.getAnnotation(PortalPath.class).value();
            isMatch = path.equals(p);
        }
        return isMatch;
    }

    /**
     * Interceptors run in annotation order, and each one is instantiated fresh. The first that
     * returns false blocks the launch and skips the rest. A class without the annotation always
     * passes.
     */
    private boolean interceptorPass(String path, Class<?> clazz) {
        boolean pass = true;
        if (clazz.isAnnotationPresent(PortalInterceptor.class)) {
            Class[] interceptorList = clazz.getAnnotation(PortalInterceptor.class).value();
            try {
                for (Class interceptorClass : interceptorList) {
                    BaseInterceptor interceptor = (BaseInterceptor) interceptorClass.newInstance();
                    pass = interceptor.onInterceptor(context, path);
                    if (!pass) return pass;
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return pass;
    }

    /**
     * Starts from the stored context, which may be any Context. The transition is applied only
     * when that context is an Activity.
     */
    private void start(@NonNull Class<?> cls) {
        Intent intent = getIntent(cls);
        context.startActivity(intent);
        if (enterAnim > 0 && exitAnim > 0 && context instanceof Activity) {
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Each call adds a new callback fragment and launches from it, so the result returns to that
     * fragment and its delegate rather than to the Activity directly.
     */
    private void startForResult(@NonNull Class<?> cls, int requestCode) {
        Intent intent = getIntent(cls);
        getFragment().startActivityForResult(intent, requestCode);
        if (enterAnim > 0 && exitAnim > 0) {
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
        }
    }

    //-------------------------------- private -----------------------------------------------------
    private boolean isActivityContext(Context c) {
        return c instanceof Activity;
    }

    /**
     * The pending transactions are executed immediately so that the fragment is attached before
     * startActivityForResult is called on it. The commit allows state loss so that adding the
     * fragment does not throw after the Activity has saved its state.
     */
    private ActivityCallbackFragment getFragment() {
        Activity activity = (Activity) context;
        ActivityCallbackFragment fragment = new ActivityCallbackFragment();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        fragment.setActivityDelegate(activityDelegate);

        return fragment;
    }

    /**
     * Sets the target on the shared Intent and merges in the Bundle. Extras from an earlier match
     * in the same start call remain on the Intent.
     */
    private Intent getIntent(@NonNull Class<?> cls) {
        intent.setClass(context, cls);
        intent.putExtras(bundle);
        return intent;
    }
}
