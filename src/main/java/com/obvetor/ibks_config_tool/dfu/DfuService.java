/*
 * Extends the library's DfuBaseService so that tapping its notification opens
 * NotificationActivity.
 */
package com.obvetor.ibks_config_tool.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NotificationActivity.class;
	}

}
