/*
 * Describes a work item offering three materials in iconSet: wood, stone and metal. It asks for
 * length, width, depth and a rail but no slope, size, photo or progress, is never restricted, and
 * labels its unit with label_number.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.signs.work.OptionListAdapter.OptionList;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class MaterialSign extends WorkItem
{
	
	public MaterialSign(TrackPoint point) {
		super(9, point);
		// Option texts come from AppBase.getContext() rather than from a Context passed in by the
		// caller.
		Context ctx = AppBase.getContext();
		OptionList list = OptionList.create();
		list.add(0, ctx.getString(R.string.sign_type_wood));
		list.add(1, ctx.getString(R.string.sign_type_stone));
		list.add(2, ctx.getString(R.string.sign_type_metal_o));
		iconSet = new OptionListAdapter(ctx, list);
	}
	
	@Override
	public int getKind() {
		return R.string.sign_add_work_seats;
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
		return true;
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
		return true;
	}

	@Override
	public boolean isRestricted() {
		return false;
	}

	@Override
	public boolean hasPhoto() {
		return false;
	}
	
	@Override
	public boolean hasProgress() {
		return false;
	}
	
	@Override
	public int getUnitLabel() {
		return R.string.label_number;
	}
}
