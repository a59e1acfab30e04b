package cn.talvalia.portal.example;

import android.app.Activity;

import cn.talvalia.portal.annotation.PortalInterceptor;
import cn.talvalia.portal.annotation.PortalPath;

/**
 * Opens only for a signed-in VIP user.
 */
@PortalPath("detail")
@PortalInterceptor({LoginInterceptor.class, VipInterceptor.class})
public class DetailActivity extends Activity {
}
