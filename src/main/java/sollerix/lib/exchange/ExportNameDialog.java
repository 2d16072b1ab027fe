/*
 * Asks the user for an export file type, a file name and whether to share, then passes the choice
 * to an ExportListener. The spinner selection sets selectedType and a name hint made of a
 * timestamp plus the type's extension. Pressing OK runs saveFile, which falls back to the hint for
 * an empty name and asks before overwriting an existing file. It then notifies the listener. The
 * orientation is locked while the dialog is open and unlocked by closeDialog, which both the
 * cancel and save paths go through.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportNameDialog extends DialogFragment
{
	private Activity activity;
	private Spinner typeSpinner;
	private EditText nameInput;
	private CheckBox shareCheck;
	/**
	 * When null, pressing OK just closes the dialog without exporting anything.
	 */
	private ExportListener listener;
	/**
	 * Time formatted in onCreateDialog as year_month_day_hour_minute; onTypeSelected appends an
	 * extension to it to form the hint.
	 */
	private String defaultName;
	private ExchangeFile selectedType;

	public interface ExportListener
	{
		void onExport(ExchangeFile type, String fileName, boolean share);
	}

	public void setListener(ExportListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Releases the orientation lock taken in onCreateDialog before dismissing.
	 */
	private void closeDialog()
	{
		Shared.unlockOrientation(activity);
		super.dismiss();
	}

	/**
	 * Supplies the spinner rows, each showing a type's name and description strings.
	 */
	private class FileTypeAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private class ItemHolder
		{
			int index;
			TextView nameView, descriptionView;
		}

		private Context context;
		private LayoutInflater inflater;
		private ExchangeFile[] types;

		private FileTypeAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			// The array from getExportTypes fixes the row count. Each slot is then filled with
			// fromCode(i + 1), so row 0 holds code 1, matching the mapping in onTypeSelected.
			types = ExchangeFile.getExportTypes();
			for (int i = 0; i < types.length; i++)
				types[i] = ExchangeFile.fromCode(i + 1);
		}

		@Override
		public int getCount() { return types.length; }

		@Override
		public Object getItem(int i) { return types[i]; }

		@Override public long getItemId(int i) { return 0; }

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ExchangeFile type = types[position];
			ItemHolder holder = null;

			// A recycled row is kept only if its holder was built for this same position;
			// otherwise a new row is inflated.
			if (view != null)
			{
				holder = (ItemHolder)view.getTag();
				if (holder == null || holder.index != position)
					view = null;
			}

			if (view == null)
			{
				view = inflater.inflate(R.layout.list_item_export, null);
				holder = new ItemHolder();
				holder.index = position;
				holder.nameView = (TextView)view.findViewById(R.id.txtName);
				holder.descriptionView = (TextView)view.findViewById(R.id.txtDescription);
				view.setTag(holder);
			}

			holder.nameView.setText(context.getString(type.getNameRes()));
			holder.descriptionView.setText(context.getString(type.getDescriptionRes()));

			return view;
		}
	}

	/**
	 * Spinner position p maps to code p + 1, so position 0 gives code 1. The hint becomes
	 * defaultName plus that type's extension.
	 */
	private void onTypeSelected(int position)
	{
		selectedType = ExchangeFile.fromCode(position + 1);
		nameInput.setHint(defaultName + selectedType.getExtension());
	}

	/**
	 * promptedForOverwrite is true only when called back from the overwrite confirmation, so the
	 * second pass skips the existence check.
	 */
	private void saveFile(boolean promptedForOverwrite)
	{
		if (listener != null)
		{
			String name = nameInput.getText().toString().trim();

			// An empty entry takes the hint, which is the timestamp name with its extension. If
			// that is also empty, the method returns and the dialog stays open.
			if (name.length() == 0)
				name = nameInput.getHint().toString();
			if (name.length() == 0)
				return;

			String fileName = selectedType.toSafeFileName(name);
			if (!promptedForOverwrite)
			{
				// Looks for a file with the same safe name in the export directory for the
				// selected type.
				File file = new File(ExchangeFormat.getFile(selectedType), fileName);
				if (file.exists())
				{
					View titleView =
						DialogTitles.createTitleView(activity.getLayoutInflater(),
						R.drawable.ic_launcher, getString(R.string.app_name));

					new AlertDialog.Builder(activity).
							setMessage("\n" + getString(R.string.msg_file_exists, fileName) + "\n").
							setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) { saveFile(true); }
							}).
							setNegativeButton(R.string.label_no, null).
							setCustomTitle(titleView).
							show();
					// Leaves this dialog open: Yes calls saveFile(true), and No returns the user
					// to editing.
					return;
				}
			}

			listener.onExport(selectedType, fileName, shareCheck.isChecked());
		}

		closeDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		// Starting value only; onTypeSelected(0) below replaces it.
		selectedType = ExchangeFile.KML;

		Shared.lockOrientation(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_export_name, null);
		nameInput = (EditText)view.findViewById(R.id.txtName);
		shareCheck = (CheckBox)view.findViewById(R.id.chkShare);
		typeSpinner = (Spinner)view.findViewById(R.id.cboType);
		typeSpinner.setAdapter(new FileTypeAdapter(activity));
		typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onTypeSelected(position); }
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		DateTime dateTime = new DateTime();
		defaultName = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(dateTime.getTimeInMillis());

		// Runs after defaultName is set, so the initial hint is not built from null.
		onTypeSelected(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater,
			R.drawable.ic_launcher, getString(R.string.action_data_exporting)));
		// No listener here; onStart attaches the real handler so that an OK click does not close
		// the dialog on its own.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { closeDialog(); }
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	/**
	 * Replacing the positive button's own click listener stops AlertDialog from dismissing on OK.
	 * This lets saveFile keep the dialog open for an empty name or an overwrite prompt. The button
	 * exists only once the dialog is shown, which is why this is done in onStart.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		AlertDialog dialog = (AlertDialog)super.getDialog();
		if (dialog == null)
			return;

		Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { saveFile(false); }
		});
	}
}
