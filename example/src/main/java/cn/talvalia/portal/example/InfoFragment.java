/*
 * Framework Fragment that path "info" opens inside HostActivity.
 */
package cn.talvalia.portal.example;

import android.app.Fragment;

import cn.talvalia.portal.annotation.FragmentActivity;
import cn.talvalia.portal.annotation.PortalPath;

@PortalPath("info")
@FragmentActivity(HostActivity.class)
public class InfoFragment extends Fragment {
}
