package com.symbol.tool.stagenow.common;

import android.content.Intent;

import com.symbol.tool.stagenow.main.HomeScreen;

/** Hands a staging result to the running HomeScreen, as if the staging screen had returned it. */
public class SendStagingResult {
	public void sendResult(int resultCode, Intent result) {
		HomeScreen home = HomeScreen.mHomeScreen;
		if (home != null) {
			home.onActivityResult(resultCode, resultCode, result);
		}
	}
}
