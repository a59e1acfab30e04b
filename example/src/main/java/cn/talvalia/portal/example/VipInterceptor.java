package cn.talvalia.portal.example;

import android.content.Context;

import cn.talvalia.portal.BaseInterceptor;

/**
 * Passes once the session preferences say the user is a VIP.
 */
public class VipInterceptor extends BaseInterceptor {
    @Override
    public boolean onInterceptor(Context context, String path) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("vip", false);
    }
}
