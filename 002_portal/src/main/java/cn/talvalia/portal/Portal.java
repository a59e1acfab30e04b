/*
 * Routes a string path to an activity or fragment class listed by a reflectively loaded
 * cn.talvalia.portal.AnnotatedClasses, and launches it with extras gathered through a chained
 * builder. Each with() call makes a fresh instance holding one Intent and one Bundle, which the
 * put, flag and transition methods fill. A start overload then rewrites the path, scans every
 * listed class, checks its PortalPath value and its PortalInterceptor chain, and launches each
 * match. Fragments are reached through the activity named by their FragmentActivity annotation,
 * and the fragment's class name and hash code go into the intent. Result-returning starts add a
 * headless ActivityCallbackFragment so the reply reaches the supplied ActivityDelegate, while the
 * class list and path rewrites are static and shared by all instances.
 */
package cn.talvalia.portal;

import android.app.Activity;
import android.app.Fragment;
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
     * Tag under which each ActivityCallbackFragment is added; getFragment adds a new one for every
     * result launch, so several fragments can carry this tag at once.
     */
    private static final String TAG = "PortalActivityCallbackFragment";

    /**
     * Keys read by the launched activity; the two fragment keys are written only on fragment
     * routes.
     */
    public static final String INTENT_KEY_FRAGMENT_NAME = "PORTAL_INTENT_KEY_FRAGMENT_NAME";
    public static final String INTENT_KEY_FRAGMENT_HASHCODE = "PORTAL_INTENT_KEY_FRAGMENT_HASHCODE";
    public static final String INTENT_KEY_COME_PATH = "PORTAL_INTENT_KEY_COME_PATH";
    public static final int DEFAULT_REQUEST_CODE = 100;

    /**
     * Filled by the first constructor that finds it empty; if loading fails it stays empty, and
     * every later construction tries again.
     */
    private static final ArrayList<Class> ANNOTATED_CLASSES = new ArrayList<>();
    /**
     * Maps one path to its replacement; addPathTransform overwrites an existing key.
     */
    private static final HashMap<String, String> PATH_TRANSFORM_MAP = new HashMap<>();

    private Context context;
    private Intent intent;

    private Bundle bundle;
    private ActivityDelegate activityDelegate;
    /**
     * -1 means no override; both ids must be above zero before overridePendingTransition is
     * applied after a launch.
     */
    private int enterAnim = -1;
    private int exitAnim = -1;

    private Portal(Context context) {
        this.context = context;

        // The generated class must extend BaseAnnotatedClasses and have a no-argument constructor.
        // On any of the three caught errors the trace is printed and the list stays empty, so
        // start finds no target.
        if (ANNOTATED_CLASSES.size() == 0) {
            try {
                Class c = Class.forName("cn.talvalia.portal.AnnotatedClasses");
                BaseAnnotatedClasses baseAnnotatedClasses = (BaseAnnotatedClasses) c.newInstance();
                ANNOTATED_CLASSES.addAll(baseAnnotatedClasses.get());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        intent = new Intent();
        bundle = new Bundle();

        // When the caller is an Activity annotated with PortalPath, its path is stored under
        // INTENT_KEY_COME_PATH so the target can read where it came from. A later putString with
        // the same key replaces it.
        if (isActivityContext(context)) {
            if (context.getClass().isAnnotationPresent(PortalPath.class)) {
                bundle.putString(INTENT_KEY_COME_PATH, context.getClass().getAnnotation(PortalPath.class).value());
            }
        }
    }

    public static Portal with(Context context) {
        return new Portal(context);
    }

    public static void addPathTransform(@NonNull String oldPath, @NonNull String newPath) {
        PATH_TRANSFORM_MAP.put(oldPath, newPath);
    }

    /**
     * Only one lookup is done, with no chaining: given "a" to "b" and "b" to "c", "a" becomes "b".
     * Unmapped paths, and every path while the map is empty, come back unchanged.
     */
    private String transform(String oldPath) {
        if (PATH_TRANSFORM_MAP.size() > 0) {
            if (PATH_TRANSFORM_MAP.containsKey(oldPath)) {
                return PATH_TRANSFORM_MAP.get(oldPath);
            } else {
                return oldPath;
            }
        } else {
            return oldPath;
        }

    }

    /**
     * The put methods write to the bundle, not to the intent. getIntent copies the bundle into the
     * intent at launch, so the last value put for a key wins.
     */
    public Portal putString(@NonNull String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Portal putLong(@NonNull String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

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

    public Portal putParcelableArrayList(@Nullable String key, @Nullable ArrayList<? extends Parcelable> value) {
        bundle.putParcelableArrayList(key, value);
        return this;
    }

    public Portal putSparseParcelableArray(@Nullable String key, @Nullable SparseArray<? extends Parcelable> value) {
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

    public Portal putCharSequenceArrayList(@Nullable String key, @Nullable ArrayList<CharSequence> value) {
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

    /**
     * Takes effect only when both ids are above zero, and for start(path) only when the context is
     * an Activity.
     */
    public Portal overridePendingTransition(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        return this;
    }

    /**
     * setFlags replaces all flags on the intent, while addFlags ORs more into the existing ones.
     */
    public Portal setFlags(int flags) {
        intent.setFlags(flags);
        return this;
    }

    public Portal addFlags(int flags) {
        intent.addFlags(flags);
        return this;
    }

    /**
     * Every listed class whose path matches is launched, so two classes that share a path start
     * two activities. With no match, nothing happens and no error is reported. Fragment classes
     * are tested first because they launch their host activity rather than themselves.
     */
    public void start(String path) {
        path = transform(path);

        for (Class target : ANNOTATED_CLASSES) {
            if (isFragment(target)) {
                startFragment(path, target);
            } else if (isFragmentV4(target)) {
                startFragmentV4(path, target);
            } else {
                if (isPathMatch(path, target)) {
                    if (interceptorPass(path, target)) {
                        start(target);
                    }
                }
            }
        }
    }

    /**
     * Uses DEFAULT_REQUEST_CODE, 100, as the request code.
     */
    public void start(String path, ActivityDelegate activityDelegate) {
        start(path, DEFAULT_REQUEST_CODE, activityDelegate);
    }

    public void start(String path, int requestCode, ActivityDelegate activityDelegate) {
        // Results come back through a fragment added to the caller's FragmentManager, which needs
        // an Activity context, so other contexts are refused before any lookup.
        if (!isActivityContext(this.context)) {
            throw new RuntimeException("Only Activity can have ActivityDelegate");
        }
        path = transform(path);
        // Kept so that getFragment can hand it to each callback fragment it creates.
        this.activityDelegate = activityDelegate;
        for (Class target : ANNOTATED_CLASSES) {
            if (isFragment(target)) {
                startFragmentForResult(path, requestCode, target);
            } else if (isFragmentV4(target)) {
                startFragmentV4ForResult(path, requestCode, target);
            } else {
                if (isPathMatch(path, target)) {
                    if (interceptorPass(path, target)) {
                        startForResult(target, requestCode);
                    }
                }
            }
        }
    }

    private boolean isFragment(Class clazz) {
        return Fragment.class.isAssignableFrom(clazz);
    }

    private boolean isFragmentV4(Class clazz) {
        return android.support.v4.app.Fragment.class.isAssignableFrom(clazz);
    }

    /**
     * Writes the fragment's class name and hashCode into the shared intent when its host is
     * started. The class needs a no-argument constructor; if instantiation fails, the error is
     * printed and the class is skipped.
     */
    private void startFragment(String path, Class clazz) {
        try {
            // Every fragment class is instantiated on each start, even when its path does not
            // match. The instance is used only for its class name and hash code and is not passed
            // on.
            Fragment fragment = (Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz)) {
                if (interceptorPass(path, clazz)) {
                    // A matching fragment without FragmentActivity is skipped with no error, since
                    // there is no host activity to launch.
                    if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                        Class target = ((FragmentActivity) clazz.getAnnotation(FragmentActivity.class)).value();
                        intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                        intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                        start(target);
                    }
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as startFragment, for support-library fragments; a class without an accessible
     * no-argument constructor is skipped after its error is printed.
     */
    private void startFragmentV4(String path, Class clazz) {
        try {
            android.support.v4.app.Fragment fragmentV4 = (android.support.v4.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz)) {
                if (interceptorPass(path, clazz)) {
                    if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                        Class target = ((FragmentActivity) clazz.getAnnotation(FragmentActivity.class)).value();
                        intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragmentV4.getClass().getName());
                        intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragmentV4.hashCode());
                        start(target);
                    }
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as startFragment, but the host is launched through startForResult so the reply
     * reaches the delegate.
     */
    private void startFragmentForResult(String path, int requestCode, @NonNull Class clazz) {
        try {
            Fragment fragment = (Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz)) {
                if (interceptorPass(path, clazz)) {
                    if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                        Class target = ((FragmentActivity) clazz.getAnnotation(FragmentActivity.class)).value();
                        intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragment.getClass().getName());
                        intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragment.hashCode());
                        startForResult(target, requestCode);
                    }
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Support-library version of startFragmentForResult, with the same skip rules.
     */
    private void startFragmentV4ForResult(String path, int requestCode, @NonNull Class clazz) {
        try {
            android.support.v4.app.Fragment fragmentV4 = (android.support.v4.app.Fragment) clazz.newInstance();
            if (isPathMatch(path, clazz)) {
                if (interceptorPass(path, clazz)) {
                    if (clazz.isAnnotationPresent(FragmentActivity.class)) {
                        Class target = ((FragmentActivity) clazz.getAnnotation(FragmentActivity.class)).value();
                        intent.putExtra(INTENT_KEY_FRAGMENT_NAME, fragmentV4.getClass().getName());
                        intent.putExtra(INTENT_KEY_FRAGMENT_HASHCODE, fragmentV4.hashCode());
                        startForResult(target, requestCode);
                    }
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does an exact, case-sensitive comparison with the PortalPath value, and a class without that
     * annotation never matches. A null path throws NullPointerException when the annotation is
     * present.
     */
    private boolean isPathMatch(String path, Class clazz) {
        boolean isMatch = false;
        if (clazz.isAnnotationPresent(PortalPath.class)) {
            String p = ((PortalPath) clazz.getAnnotation(PortalPath.class)).value();
            isMatch = path.equals(p);
        }

        return isMatch;
    }

    /**
     * Runs the interceptors in their declared order and stops at the first one that returns false.
     * No annotation, or an empty list, passes. Each interceptor is built anew on every check and
     * needs a no-argument constructor. If one cannot be built the loop ends with the last value
     * reached, for example true when the first one fails.
     */
    private boolean interceptorPass(String path, Class clazz) {
        boolean pass = true;

        if (clazz.isAnnotationPresent(PortalInterceptor.class)) {
            Class[] interceptorList = ((PortalInterceptor) clazz.getAnnotation(PortalInterceptor.class)).value();
            try {
                for (Class interceptorClass : interceptorList) {
                    BaseInterceptor interceptor = (BaseInterceptor) interceptorClass.newInstance();
                    pass = interceptor.onInterceptor(context, path);
                    if (pass) {
                        continue;
                    } else {
                        break;
                    }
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
     * A non-Activity context launches without the transition override, because only an Activity
     * has overridePendingTransition.
     */
    private void start(@NonNull Class cls) {
        Intent intent = getIntent(cls);
        context.startActivity(intent);
        if (enterAnim > 0 && exitAnim > 0) {
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
            }
        }
    }

    private void startForResult(@NonNull Class cls, int requestCode) {
        Intent intent = getIntent(cls);
        // The launch goes through a fresh callback fragment, whose onActivityResult receives the
        // reply and forwards it to activityDelegate.
        getFragment().startActivityForResult(intent, requestCode);
        // The context is an Activity here, because only the result-returning start reaches this
        // method, and it checks for that first.
        if (enterAnim > 0 && exitAnim > 0) {
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
        }
    }

    private boolean isActivityContext(Context c) {
        return c instanceof Activity;
    }

    /**
     * executePendingTransactions attaches the fragment at once, since a platform fragment must be
     * attached before it can call startActivityForResult. The delegate is set only after that, so
     * it misses the onCreate that ran during the add but receives later callbacks such as
     * onActivityResult.
     */
    private ActivityCallbackFragment getFragment() {
        Activity activity = (Activity) context;
        ActivityCallbackFragment f = new ActivityCallbackFragment();
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
        fm.executePendingTransactions();
        f.setActivityDelegate(activityDelegate);
        return f;
    }

    /**
     * Reuses the shared intent: each call sets the class and merges the bundle, and extras from
     * earlier calls, such as a fragment's name and hash code, stay on it. Bundle keys override
     * intent extras of the same name.
     */
    private Intent getIntent(@NonNull Class cls) {
        intent.setClass(context, cls);
        intent.putExtras(bundle);
        return intent;
    }
}
