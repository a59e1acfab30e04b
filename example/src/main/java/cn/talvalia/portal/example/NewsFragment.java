/*
 * Support-library Fragment that path "news" opens inside HostActivity.
 */
package cn.talvalia.portal.example;

import android.support.v4.app.Fragment;

import cn.talvalia.portal.annotation.FragmentActivity;
import cn.talvalia.portal.annotation.PortalPath;

@PortalPath("news")
@FragmentActivity(HostActivity.class)
public class NewsFragment extends Fragment {
}
