// Signs of one container (adventure, track or standalone); a tap opens the sign in ActivitySign.
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the signs by their getNameNat names; a tap opens the chosen sign in ActivitySign and waits
 * for its result.
 */
public class ActivitySignsList extends BaseActivity {

	/**
	 * Marks the ActivitySign request so onActivityResult can tell its result apart from others.
	 */
	private final int requestCode = 1002;
	private ListView listView;
	private SignList signs;

	/**
	 * Reads the signs of the container named by the "args_type" and "args_id" extras.
	 */
	private void loadSigns() {
		Intent intent = super.getIntent();
		// A missing extra reads as 0 for both the container type and the id.
		SignContainer.ContainerType type = SignContainer.ContainerType.fromId(intent.getLongExtra("args_type", 0));
		signs = SignList.loadForContainer(type, intent.getLongExtra("args_id", 0));
		// The names array follows the order of signs, so a row position is also the index into
		// signs.
		String[] names = new String[signs.size()];
		for (int i = 0; i < names.length; i++) names[i] = signs.get(i).getNameNat();
		// Each reload installs a fresh adapter over the newly read list.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list view has to exist before loadSigns runs, because loadSigns sets its adapter.
		listView = new ListView(this);
		setContentView(listView);
		super.setTitle(R.string.app_name);
		super.setSubtitleRes(R.string.action_signs);
		super.setHomeButtonEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivitySignsList.this, ActivitySign.class);
				// The click reads the signs field at click time, so after a reload it uses the
				// current list.
				intent.putExtra("args_sign_id", signs.get(position).getId());
				startActivityForResult(intent, requestCode);
			}
		});
		loadSigns();
	}

	/**
	 * A changed sign reloads the list and is passed on to the caller as RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			// Setting the result first means the caller receives RESULT_OK whenever any sign was
			// changed during this visit.
			super.setResult(RESULT_OK);
			loadSigns();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			return finishActivity();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean interceptBackPressed() {
		return false;
	}
}
