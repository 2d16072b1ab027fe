// Edits one side sign (name plate): names, comment, arrow and the paths it points to.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

/**
 * Call setItem before the dialog is created, since onCreateDialog fills every field from item. OK
 * goes through save, which writes the fields back into that same SideSign and reports it as added
 * or changed. Cancel leaves item untouched.
 */
public class SignItemDialog extends DialogFragment {

	public interface Listener {
		void onItemAdded(SideSign item);
		void onItemChanged(SideSign item);
	}

	private SideSign item;
	/**
	 * Chooses between onItemAdded and onItemChanged when the plate is saved.
	 */
	private boolean isNew;
	private Listener listener;

	private AutoCompleteView nameView, nameEnView;
	private EditText commentView;
	private Spinner arrowSpinner;
	private SignPathAdapter pathAdapter;

	/**
	 * A null item makes a new plate on the side given in degrees.
	 */
	public void setItem(SideSign item, int degrees) {
		isNew = item == null;
		// A new plate takes only its direction from degrees; every other field keeps the SideSign
		// defaults: arrow None and empty texts.
		this.item = isNew ? new SideSign(Sign.Direction.fromDegrees(degrees)) : item;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Each name field gets its own watcher, typed by language. When a suggestion is picked, the
	 * watcher fills the field of the other language, so both fields must exist before suggestions
	 * arrive.
	 */
	private AutoCompleteView addNameView(LinearLayout layout, final SearchData.SearchType type, int hintRes) {
		final Context context = layout.getContext();
		AutoCompleteView view = new AutoCompleteView(context);
		view.setHint(hintRes);
		view.setSingleLine();
		view.addTextChangedListener(new AutoCompleteWatcher(type, context, view, new AutoCompleteWatcher.AutoCompleteListener() {
			@Override
			public void onChanged() {
			}

			// a picked name fills the field of the other language
			@Override
			public void onTextSet(String name) {
				(type == SearchData.SearchType.Native ? nameEnView : nameView).setText(name);
			}
		}));
		layout.addView(view);
		return view;
	}

	/**
	 * An empty native name keeps the dialog open.
	 */
	private void save() {
		// The name is trimmed first, so a name of only spaces counts as empty and is refused.
		String name = nameView.getText().toString().trim();
		if (name.length() == 0) {
			nameView.setError(getString(R.string.alert_name));
			return;
		}
		item.setNameNat(name);
		// Only the native name is required; an empty English name is stored as is.
		item.setNameEn(nameEnView.getText().toString().trim());
		item.setComment(commentView.getText().toString());
		// Spinner positions equal Arrow ordinals because the symbol array is indexed by ordinal.
		// For example, position 3 gives Right.
		item.setArrow(SideSign.Arrow.values()[arrowSpinner.getSelectedItemPosition()]);
		item.setPaths(pathAdapter.getCheckedPaths());
		SearchData.remember(item.getNameNat(), item.getNameEn());
		if (listener != null) {
			// For an edit, the listener receives the same object passed to setItem, already
			// changed in place.
			if (isNew) listener.onItemAdded(item); else listener.onItemChanged(item);
		}
		// The dialog is dismissed only after a save that passed the name check.
		super.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = super.getActivity();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		nameView = addNameView(layout, SearchData.SearchType.Native, R.string.sign_item_name);
		nameEnView = addNameView(layout, SearchData.SearchType.English, R.string.sign_item_name_en);
		commentView = new EditText(context);
		commentView.setHint(R.string.sign_item_comment);
		layout.addView(commentView);

		String[] arrows = new String[SideSign.Arrow.values().length];
		// None's symbol is the empty string, so the first spinner row shows blank.
		for (SideSign.Arrow arrow : SideSign.Arrow.values()) arrows[arrow.ordinal()] = arrow.getSymbol();
		arrowSpinner = new Spinner(context);
		arrowSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, arrows));
		layout.addView(arrowSpinner);

		// The stored comma-joined texts are split again so that the adapter can pre-check them.
		// For example, "A,B" becomes {"A","B"}; a null paths value passes null.
		pathAdapter = new SignPathAdapter(context, item.getPaths() == null ? null : item.getPaths().split(","));
		ListView pathList = new ListView(context);
		pathList.setAdapter(pathAdapter);
		pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only flips the row's check; the checked texts are read once, in save.
				pathAdapter.toggleItem(position);
			}
		});
		layout.addView(pathList);

		nameView.setText(item.getNameNat());
		nameEnView.setText(item.getNameEn());
		commentView.setText(item.getComment());
		// The arrow is selected by ordinal, matching how save maps the position back to an Arrow.
		arrowSpinner.setSelection(item.getArrow().ordinal());

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(),
						item.getDirection().getIcon(), getString(R.string.sign_items)))
				.setPositiveButton(R.string.label_ok, null)
				.setNegativeButton(R.string.label_cancel, null)
				.create();
		// OK is wired in onStart, so a refused save keeps the dialog open
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is not shown as a dialog, and then there is no
		// button to wire.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog == null)
			return;
		// getButton returns the button only after the dialog has been shown, which super.onStart
		// does. That is why the click handler is set here.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
}
