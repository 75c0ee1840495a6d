package com.obvetor.ibks_config_tool.dfu.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvetor.ibks_config_tool.dfu.DfuService;

/**
 * Asks whether to cancel the paused upload. Yes aborts it, No or back resumes it.
 */
public class UploadCancelFragment extends DialogFragment {
	private CancelFragmentListener mListener;

	public interface CancelFragmentListener {
		void onCancelUpload();
	}

	public static UploadCancelFragment getInstance() {
		return new UploadCancelFragment();
	}

	/**
	 * The host activity must implement CancelFragmentListener.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		mListener = (CancelFragmentListener) context;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(requireContext())
				.setTitle("Cancel upload?")
				.setMessage("The firmware update is paused. Do you want to cancel it?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendAction(DfuService.ACTION_ABORT);
						mListener.onCancelUpload();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
	}

	/**
	 * Called for No and for back: the upload goes on.
	 */
	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		sendAction(DfuService.ACTION_RESUME);
	}

	private void sendAction(int action) {
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(requireContext());
		final Intent intent = new Intent(DfuService.BROADCAST_ACTION);
		intent.putExtra(DfuService.EXTRA_ACTION, action);
		manager.sendBroadcast(intent);
	}
}
