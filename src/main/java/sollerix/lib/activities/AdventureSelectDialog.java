/*
 * Lets the user pick an adventure from a list sorted by nearness to a given position. setData must
 * be called before the dialog is shown, because onCreateDialog starts an AsyncTask with that list
 * and position while a wait frame covers the list. When the task finishes, showAdventures swaps
 * the frame for the list, or dismisses the dialog if there was no list to sort. Tapping a row
 * hands the matching adventure to the listener and closes the dialog; screen orientation is locked
 * while the dialog is open and unlocked on every way out.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adapters.AdventureAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class AdventureSelectDialog extends DialogFragment {
	public interface OnAdventureSelectedListener {
		void onAdventureSelected(Adventure adventure);
	}

	/**
	 * Raw AsyncTask: sorting runs on a worker thread and the result returns to the owning dialog
	 * on the UI thread.
	 */
	private class AdventureLoadTask extends AsyncTask {
		private AdventureSelectDialog owner;
		private ArrayList<Adventure> adventureList;
		
		public AdventureLoadTask(AdventureSelectDialog owner, ArrayList<Adventure> adventureList) {
			this.owner = owner;
			this.adventureList = adventureList;
		}
		
		/**
		 * Returns null without a source list; otherwise wraps it in an AdventureList and orders it
		 * by distance from the first point passed.
		 */
		protected AdventureList findAdventures (TrackPoint... trackPoints) {
			if (adventureList == null)
				return null;

			TrackPoint tp = trackPoints[0];
			AdventureList l = new AdventureList(adventureList);
			l.sortByProximity(tp);
			return l;
		}
		
		protected void deliverResult(AdventureList adventureList) {
			owner.showAdventures(adventureList);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute receives a TrackPoint[] as its whole varargs array, so params really is a
			// TrackPoint[] and this cast holds.
			return findAdventures((TrackPoint[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((AdventureList)result);
		}
	}
	
	private Activity activity;
	private ListView listView;
	private FrameLayout waitFrame;	
	private OnAdventureSelectedListener listener;
	private ArrayList<Adventure> adventureList;
	private TrackPoint trackPoint;
	private AdventureList adventures;
	private AdventureAdapter adapter;

	/**
	 * The row position indexes the same list the adapter was built from, so it selects the tapped
	 * adventure.
	 */
	private void selectAdventure(int idx) {
		if (listener != null)
			listener.onAdventureSelected(adventures.get(idx));
		dismiss();
	}
	
	/**
	 * A null result, from no source list, closes the dialog instead of showing an empty list.
	 */
	private void showAdventures(AdventureList adventures) {
		if (adventures == null) {
			dismiss();
			return;
		}
		
		this.adventures = adventures;
		adapter = new AdventureAdapter(activity, this.adventures, false);
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		waitFrame.setVisibility(View.GONE);
	}
	
	public void setOnSelectListener(OnAdventureSelectedListener listener) {
		this.listener = listener;
	}
	
	public void setData(ArrayList<Adventure> adventures, TrackPoint position) {
		adventureList = adventures;
		trackPoint = position;
	}
	
	@Override
	public void dismiss() {
		Shared.unlockOrientation(activity);		
		super.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Locked here and unlocked in dismiss and onDismiss.
		Shared.lockOrientation(activity);		

		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);

	    LayoutInflater inflater = LayoutInflater.from(activity);
	    View view = inflater.inflate(R.layout.activity_select_adventures, null);
		waitFrame = (FrameLayout)view.findViewById(R.id.frameWait);
	    listView = (ListView)view.findViewById(R.id.list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View l, int position, long id) {
				selectAdventure(position);
			}
		});

	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    View title = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
				super.getString(R.string.label_select_adventure));
		builder.setView(view);

		builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		builder.setCustomTitle(title);
		builder.setTitle(null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		// Sorting starts as soon as the dialog is built; the list stays hidden behind the wait
		// frame until showAdventures runs.
		new AdventureLoadTask(this, adventureList).execute(new TrackPoint[]{trackPoint});
		return alertDialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Shared.unlockOrientation(activity);
	    super.onDismiss(dialog);
	}
}
