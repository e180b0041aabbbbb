package com.symbol.tool.stagenow.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.symbol.tool.stagenow.common.Constants;

/** The app's own preferences, named Constants.STAGE_NOW_PREF. */
public class SettingPreferences {
	private final SharedPreferences mPreferences;

	public SettingPreferences(Context context) {
		mPreferences = context.getSharedPreferences(Constants.STAGE_NOW_PREF, Context.MODE_PRIVATE);
	}

	/** Whether this device was migrated from RD staging to StageNow. */
	public boolean getRDMigrationFlag() {
		return mPreferences.getBoolean(Constants.RD_MIGRATION, false);
	}
}
