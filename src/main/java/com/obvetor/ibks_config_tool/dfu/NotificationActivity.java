package com.obvetor.ibks_config_tool.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvetor.ibks_config_tool.ScanActivity;

/**
 * Opened from the DFU notification. It always finishes at once and never stays on screen.
 */
public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * When opened as the root of its task, rebuild the back stack:
		 * ScanActivity at the bottom with DfuActivity on top of it.
		 */
		if (isTaskRoot()) {
			final Intent firstTaskActivity = new Intent(this, ScanActivity.class);
			firstTaskActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final Intent secondTaskActivity = new Intent(this, DfuActivity.class);
			// Passes the notification's extras on, so DfuActivity receives the same data.
			secondTaskActivity.putExtras(getIntent().getExtras());

			startActivities(new Intent[]{firstTaskActivity, secondTaskActivity});
		}
		// Runs on both paths. When this is not the task root, nothing else is started.
		finish();
	}
}
