/*
 * Describes a bridge work item whose extra data is a start and an end abutment type, each from 1
 * to 3. The types travel as a comma-joined string through setAddData and getAddData, and as
 * START_TYPE and END_TYPE tags through writeXml. bindStub builds two spinners that share one
 * option adapter. isDeletable copies the stored types into those spinners and isDeletableUpdate
 * reads them back, so bindStub has to run before either of them.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.signs.work.OptionListAdapter.OptionList;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.Spinner;

import org.xmlpull.v1.XmlSerializer;

public class BridgeWorkItem extends WorkItem {

	// additional data: type for start and end abutment, delimiter = ,
	// type 1 = soil, type 2 = rock, type 3 = wall

	private int startType;
	private int endType;
	private Spinner startSpinner;
	private Spinner endSpinner;

	public BridgeWorkItem(TrackPoint point) {
		super(13, point);
		// Both abutment types default to 1 until setAddData supplies stored values.
		startType = 1;
		endType = 1;
		Context con = AppBase.getContext();
		// This option list, keyed 0, 1 and 5, becomes the item's icon set; it is separate from the
		// abutment list built in bindStub.
		OptionList list = OptionList.create();
		list.add(0, con.getString(R.string.sign_type_bridge_wood));
		list.add(1, con.getString(R.string.sign_type_metal));
		list.add(5, con.getString(R.string.sign_type_wipe_rope));
		iconSet = new OptionListAdapter(con, list);
	}

	@Override
	public int getKind() {
		return R.string.sign_add_work_bridge;
	}

	/**
	 * Reads parts[index] as an int and falls back to def when the index is out of range or the
	 * text does not parse; for {"2"} and index 1 it returns def.
	 */
	private int parseOr(String[] parts, int index, int def) {
		if (index < 0 || index >= parts.length)
			return def;
		try {
			return Integer.parseInt(parts[index]);
		} catch (Exception ex) {
			return def;
		}
	}

	@Override
	public void bindStub(ViewStub stub) {
		if (stub == null)
			return;
		stub.setLayoutResource(R.layout.workitem_bridge);
		View view = stub.inflate();
		Context con = stub.getContext();
		OptionList adapter = OptionList.create();
		adapter.add(1, con.getString(R.string.bridge_abutment_soil));
		adapter.add(2, con.getString(R.string.bridge_abutment_rock));
		adapter.add(3, con.getString(R.string.bridge_abutment_wall));
		// One adapter serves both spinners, and the code maps spinner position p to abutment type
		// p + 1.
		OptionListAdapter spinnerAdapter = new OptionListAdapter(stub.getContext(), adapter);
		startSpinner = (Spinner) view.findViewById(R.id.spinStart);
		startSpinner.setAdapter(spinnerAdapter);
		endSpinner = (Spinner) view.findViewById(R.id.spinEnd);
		endSpinner.setAdapter(spinnerAdapter);
	}

	@Override
	protected void setAddData(String addData) {
		// Null or empty data leaves the current types unchanged.
		if (addData == null || addData.length() == 0)
			return;
		// For "2,3" this sets start 2 and end 3; for "2" the end falls back to 1, and a
		// non-numeric part also becomes 1.
		String[] parts = addData.split(",");
		startType = parseOr(parts, 0, 1);
		endType = parseOr(parts, 1, 1);
	}

	@Override
	public void writeXml(XmlSerializer s) {
		try {
			super.writeTag(s, "START_TYPE", Integer.toString(startType));
			super.writeTag(s, "END_TYPE", Integer.toString(endType));
		} catch (Exception ex) {
			// Serializer failures are rethrown unchecked, because this override declares no
			// checked exception.
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasLength() {
		return true;
	}

	@Override
	public boolean hasWidth() {
		return true;
	}

	@Override
	public boolean hasDepth() {
		return false;
	}

	@Override
	public boolean hasSlope() {
		return false;
	}

	@Override
	public boolean hasSize() {
		return false;
	}

	@Override
	public boolean hasRail() {
		return false;
	}

	@Override
	public boolean isRestricted() {
		return false;
	}

	@Override
	public boolean hasProgress() {
		return false;
	}

	@Override
	public boolean hasPhoto() {
		return true;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isDeletable() {
		// Spinner position is type minus one, so type 3 selects position 2. The spinners exist
		// only after bindStub has run.
		startSpinner.setSelection(startType - 1);
		endSpinner.setSelection(endType - 1);
		return true;
	}

	@Override
	public boolean isDeletableUpdate() {
		// Inverse of isDeletable: position 0 is stored as type 1.
		startType = startSpinner.getSelectedItemPosition() + 1;
		endType = endSpinner.getSelectedItemPosition() + 1;
		return true;
	}

	@Override
	protected String getAddData() {
		// Produces the form that setAddData parses, for example "1,3".
		return startType + "," + endType;
	}

}
