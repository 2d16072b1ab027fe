// Binds an AutoCompleteView to the remembered names of one SearchType and reports edits and picks.
package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class AutoCompleteWatcher implements TextWatcher {

	public interface AutoCompleteListener {
		/**
		 * The text of the field changed.
		 */
		void onChanged();

		/**
		 * A suggestion was picked; name is the other-language name remembered with it.
		 */
		void onTextSet(String name);
	}

	private AutoCompleteListener listener;

	public AutoCompleteWatcher(final SearchData.SearchType type, Context context, final AutoCompleteView view, AutoCompleteListener listener) {
		this.listener = listener;
		view.setThreshold(1);
		view.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, SearchData.getValues(type)));
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Only a pick with a remembered partner name is passed on.
				String partner = SearchData.getPartner(type, parent.getItemAtPosition(position).toString());
				if (partner.length() > 0)
					AutoCompleteWatcher.this.listener.onTextSet(partner);
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		listener.onChanged();
	}
}
