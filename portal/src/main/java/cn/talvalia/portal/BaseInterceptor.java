/*
 * Subclasses, built by no-argument reflection, return false to block a launch.
 */
package cn.talvalia.portal;

import android.content.Context;

public abstract class BaseInterceptor {
    public abstract boolean onInterceptor(Context context, String path);
}
