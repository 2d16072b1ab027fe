/*
 * Describes a label-sign work item whose subtype picks one of five categories offered in iconSet.
 * Only the labeling and nature subtypes get a second option list, which getMarkerSet builds on
 * demand and hands on through the superclass, and only these two report progress.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.signs.work.OptionListAdapter.OptionList;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class LabelSign extends WorkItem
{
	public LabelSign(TrackPoint position) {
		super(2, position);
		Context ctx = AppBase.getContext();
		OptionList list = OptionList.create();
		list.add(0, ctx.getString(R.string.label_sign_network));
		list.add(1, ctx.getString(R.string.label_sign_areal));
		list.add(2, ctx.getString(R.string.label_sign_route));
		// The labeling and nature entries sit at positions 3 and 4, the same values that
		// getMarkerSet, hasRail and hasProgress compare getSubType against.
		list.add(3, ctx.getString(R.string.label_sign_labeling));
		list.add(4, ctx.getString(R.string.label_sign_nature));
		iconSet = new OptionListAdapter(ctx, list);
	}
	
	@Override
	public int getKind() {
		return R.string.sign_add_sign;
	}
	
	@Override
	public OptionListAdapter getMarkerSet(Context ctx) {
		// A non-empty cached set is reused as is, so a later change of subtype does not rebuild
		// it.
		if (markerSet == null || markerSet.getCount() == 0) {
			int index = getSubType();
			if (index == 3) {
				markerSet = new OptionListAdapter(ctx, OptionList.create());
				OptionList list = OptionList.create();
				list.add(0, ctx.getString(R.string.label_sign_labeling_exposed_portion));
				list.add(1, ctx.getString(R.string.label_sign_labeling_high_slope));
				list.add(2, ctx.getString(R.string.label_sign_labeling_loose_soil));
				list.add(3, ctx.getString(R.string.label_sign_labeling_stone_falls));
				list.add(4, ctx.getString(R.string.label_sign_labeling_via_ferrata));
				markerSet = new OptionListAdapter(ctx, list);
			} else if (index == 4) {
				markerSet = new OptionListAdapter(ctx, OptionList.create());
				OptionList list = OptionList.create();
				list.add(0, ctx.getString(R.string.label_sign_nature_vegetation));
				list.add(1, ctx.getString(R.string.label_sign_nature_flora));
				list.add(2, ctx.getString(R.string.label_sign_nature_fauna));
				list.add(3, ctx.getString(R.string.label_sign_nature_geology));
				list.add(4, ctx.getString(R.string.label_sign_nature_landscape));
				list.add(5, ctx.getString(R.string.label_sign_nature_architecture));
				list.add(6, ctx.getString(R.string.label_sign_nature_traditional_economy));
				markerSet = new OptionListAdapter(ctx, list);
			} else {
				// For subtypes other than 3 and 4, markerSet is left null before
				// super.getMarkerSet is called.
				markerSet = null;
			}
		}
		return super.getMarkerSet(ctx);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getTypeId() {
		// Offsets the subtype by 91, so subtype 3 yields type id 94.
		return super.getSubType() + 91;
	}

	@Override
	public boolean hasLength() {
		return false;
	}

	@Override
	public boolean hasWidth() {
		return false;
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
		// Only the labeling subtype, position 3 in iconSet, reports a rail.
		return super.getSubType() == 3;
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
		int index = super.getSubType();
		return (index == 3 || index == 4);
	}
	
	@Override
	public int getThirdType() {
		return super.getThirdType();
	}
	
	@Override
	public int getTypeLabel() {
		return R.string.label_sign_post;
	}
}
