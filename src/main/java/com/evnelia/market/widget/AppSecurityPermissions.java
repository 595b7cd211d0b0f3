/*
 * Resolves each permission name against the package manager, buckets its label by group label into
 * two ordered maps by protection level, and inflates one row per group. A permission whose group
 * cannot be resolved falls under the default group label. getPermissionsView must be called for
 * the lists to exist, and each call inflates a new view.
 */
package com.evnelia.market.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

/**
 * Lists the permissions an app asks for, one row per permission group: the dangerous groups
 * first, the others behind a "show all" switch. Permissions this device does not know are left
 * out.
 */
public class AppSecurityPermissions {
	private final Context mContext;
	private final String[] mPermissions;
	/**
	 * Show-all toggle state; it starts false each time the object is created and flips on every
	 * tap.
	 */
	private boolean mShowAll;

	public AppSecurityPermissions(Context context, String[] permissions, Object unused) {
		mContext = context;
		mPermissions = permissions;
	}

	public View getPermissionsView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.app_perms_summary, null);
		LinearLayout dangerousList = (LinearLayout) view.findViewById(R.id.dangerous_perms_list);
		final LinearLayout normalList = (LinearLayout) view.findViewById(R.id.non_dangerous_perms_list);
		View showMore = view.findViewById(R.id.show_more);
		final TextView showMoreText = (TextView) view.findViewById(R.id.show_more_text);

		// LinkedHashMap keeps groups in the order their first permission appears, which is the
		// order rows are shown.
		Map<String, List<CharSequence>> dangerous = new LinkedHashMap<String, List<CharSequence>>();
		Map<String, List<CharSequence>> normal = new LinkedHashMap<String, List<CharSequence>>();
		PackageManager pm = mContext.getPackageManager();
		if (mPermissions != null) {
			for (String name : mPermissions) {
				PermissionInfo info;
				try {
					// Names unknown to this device throw here and are skipped, so they never reach
					// either list.
					info = pm.getPermissionInfo(name, 0);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				String group = mContext.getString(R.string.default_permission_group);
				if (info.group != null) {
					try {
						// If the group name is unknown, the default label set just above is kept.
						group = pm.getPermissionGroupInfo(info.group, 0).loadLabel(pm).toString();
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				// Only the base bits of the protection level are compared, so added flag bits do
				// not change the bucket.
				boolean isDangerous = (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
						== PermissionInfo.PROTECTION_DANGEROUS;
				Map<String, List<CharSequence>> target = isDangerous ? dangerous : normal;
				// Two permissions with the same group label share one list and therefore one row.
				List<CharSequence> labels = target.get(group);
				if (labels == null) {
					labels = new ArrayList<CharSequence>();
					target.put(group, labels);
				}
				labels.add(info.loadLabel(pm));
			}
		}
		addRows(inflater, dangerousList, dangerous, true);
		addRows(inflater, normalList, normal, false);

		// Only when every name was skipped or none were given.
		if (dangerous.isEmpty() && normal.isEmpty()) {
			view.findViewById(R.id.no_permissions).setVisibility(View.VISIBLE);
		}
		// No normal rows: the switch is hidden. Only normal rows: they are shown outright. Both:
		// normal rows start hidden behind the switch.
		if (normal.isEmpty()) {
			showMore.setVisibility(View.GONE);
		} else if (dangerous.isEmpty()) {
			showMore.setVisibility(View.GONE);
			normalList.setVisibility(View.VISIBLE);
		} else {
			normalList.setVisibility(View.GONE);
			showMoreText.setText(R.string.perms_show_all);
			showMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same field drives visibility and label, so the two always agree.
					mShowAll = !mShowAll;
					normalList.setVisibility(mShowAll ? View.VISIBLE : View.GONE);
					showMoreText.setText(mShowAll ? R.string.perms_hide : R.string.perms_show_all);
				}
			});
		}
		return view;
	}

	private void addRows(LayoutInflater inflater, LinearLayout list,
			Map<String, List<CharSequence>> groups, boolean dangerous) {
		for (Map.Entry<String, List<CharSequence>> entry : groups.entrySet()) {
			// Inflating with the list as parent but without attaching gives the row the list's
			// layout params; addView attaches it below.
			View row = inflater.inflate(R.layout.app_permission_item, list, false);
			TextView groupView = (TextView) row.findViewById(R.id.permission_group);
			groupView.setText(entry.getKey());
			if (dangerous) {
				groupView.setTextColor(mContext.getResources().getColor(R.color.perms_dangerous_perm_color));
			}
			((TextView) row.findViewById(R.id.permission_list)).setText(TextUtils.join(", ", entry.getValue()));
			list.addView(row);
		}
	}
}
