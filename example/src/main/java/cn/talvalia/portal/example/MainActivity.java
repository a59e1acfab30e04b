package cn.talvalia.portal.example;

import android.app.Activity;

import cn.talvalia.portal.annotation.PortalPath;

/**
 * The calling page: Portal.with(this) adds "main" as the come path of every page it opens.
 */
@PortalPath("main")
public class MainActivity extends Activity {
}
