package com.symbol.tool.stagenow.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The barcode grid: one cell per barcode of the series, green once scanned, grey until then. The
 * scanned list holds the positions of the scanned cells.
 */
public class ScanStatusBinder extends BaseAdapter {
	private final Context mContext;
	private final List<ScanStatus> mScanStatusList;
	private final List mScannedList;

	public ScanStatusBinder(Context context, List<ScanStatus> scanStatusList, List scannedList) {
		mContext = context;
		mScanStatusList = scanStatusList;
		mScannedList = scannedList;
	}

	@Override
	public int getCount() {
		return mScanStatusList.size();
	}

	@Override
	public Object getItem(int position) {
		return mScanStatusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mScanStatusList.get(position).mScanId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		boolean scanned = mScannedList != null && mScannedList.contains(Integer.valueOf(position));
		cell.setText(mScanStatusList.get(position).mScanId + (scanned ? " scanned" : ""));
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(8, 24, 8, 24);
		cell.setTextColor(Color.WHITE);
		cell.setBackgroundColor(scanned ? Color.rgb(46, 125, 50) : Color.rgb(97, 97, 97));
		return cell;
	}
}
