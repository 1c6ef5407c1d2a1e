/*
 * Builds the alert shown when a puzzle is finished, giving the elapsed time and move count. The
 * two-argument constructor stores both values in the fragment's arguments bundle, and
 * onCreateDialog reads them back, so a fragment recreated through the empty constructor shows the
 * same text.
 */
package com.tallario.puzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class PuzzleCompleteDialog extends DialogFragment {

	private final static long minute = 60 * 1000L;
	private final static long second = 1000L;

	private int moves;
	private long time;

	// A dialog rebuilt after the phone turns is made with this constructor and keeps its
	// arguments.
	public PuzzleCompleteDialog() {
	}

	public PuzzleCompleteDialog(int moves, long time) {
		Bundle arguments = new Bundle();
		arguments.putInt("moves", moves);
		arguments.putLong("time", time);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		moves = getArguments().getInt("moves");
		time = getArguments().getLong("time");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Time is in milliseconds and the division rounds down, so 125000 shows 2 minutes and
		// 45000 shows 45 seconds.
		if (time >= minute)
			builder.setMessage(getString(R.string.completed_puzzle_minutes,
					time / minute, moves));
		else
			builder.setMessage(getString(R.string.completed_puzzle_seconds,
					time / second, moves));

		builder.setPositiveButton(R.string.confirm, null);
		return builder.create();
	}
}
