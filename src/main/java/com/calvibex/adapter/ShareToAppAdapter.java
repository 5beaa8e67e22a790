/*
 * Backs the share dialog's list: each row shows one AppInfo's icon and label, and row positions
 * are indexes into the caller's list.
 */
package com.calvibex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.activity.R;
import com.calvibex.model.AppInfo;

import java.util.List;

/**
 * 分享对话框列表：图标 + 名称
 */
public class ShareToAppAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AppInfo> list;

	public ShareToAppAdapter(Context context, List<AppInfo> list) {
		this.inflater = LayoutInflater.from(context);
		// The caller's list is kept, not copied, so later changes to it show after the adapter is
		// told the data changed.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a reused view keeps its old contents, so both the icon and the title
		// are rebound for every row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.share_dialog_item, parent, false);
		}
		AppInfo appInfo = list.get(position);
		((ImageView) convertView.findViewById(R.id.intent_icon)).setImageDrawable(appInfo.getAppIcon());
		((TextView) convertView.findViewById(R.id.intent_title)).setText(appInfo.getAppLabel());
		return convertView;
	}
}
