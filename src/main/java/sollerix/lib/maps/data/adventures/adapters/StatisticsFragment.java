/*
 * Fills the statistics page with an adventure's figures: difficulty, loop or one-way icon, ascent
 * and descent times, 2D and 3D length, elevation extremes and totals, the elevation graph and, for
 * providers other than Ubicarta, two collapsible legends. setAdventure stores the adventure and
 * fills the views only once onCreateView has inflated them; onCreateView calls it again with the
 * stored value. Each legend header toggles its legend with expandView or collapseView, height
 * animations whose duration grows with the legend's height.
 */
package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.LegentControl;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.tracking.TrackingData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class StatisticsFragment extends BaseAdventureFragment {

    private View rootView;
    private AdventureGraph graph;
    private LegentControl corineLegend, surfaceLegend;
    private ImageView corineArrow, surfaceArrow;
    private View corineSwitch, surfaceSwitch;
    private Adventure adventure;
    /**
     * Set in onCreateView; when false the legend fields stay null, and setAdventure's legend calls
     * are skipped.
     */
    private boolean showLegends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the stored adventure survives activity recreation.
        super.setRetainInstance(true);
    }

    @Override
    public int getTitle() {
        return R.string.label_fragment_statistics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adventure_statistics, container, false);

        // The Ubicarta provider hides both legend frames; any other provider gets legends that
        // start collapsed with the "expand off" arrow.
        showLegends = (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta);
        if (showLegends) {
            corineLegend = (LegentControl) rootView.findViewById(R.id.legendCorine);
            corineLegend.setVisibility(View.GONE);
            corineArrow = (ImageView) rootView.findViewById(R.id.imgSwitchCorine);
            corineArrow.setImageResource(R.drawable.ic_list_expand_off);
            corineSwitch = rootView.findViewById(R.id.switchCorine);
            corineSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCorineLegend();
                }
            });

            surfaceLegend = (LegentControl) rootView.findViewById(R.id.legendSurface);
            surfaceLegend.setVisibility(View.GONE);
            surfaceArrow = (ImageView) rootView.findViewById(R.id.imgSwitchSurface);
            surfaceArrow.setImageResource(R.drawable.ic_list_expand_off);
            surfaceSwitch = rootView.findViewById(R.id.switchSurface);
            surfaceSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSurfaceLegend();
                }
            });
        } else {
            rootView.findViewById(R.id.frameCorine).setVisibility(View.GONE);
            rootView.findViewById(R.id.frameSurface).setVisibility(View.GONE);
        }

        graph = (AdventureGraph)rootView.findViewById(R.id.adventureGraphBig);
        setAdventure(adventure);
        return rootView;
    }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        if (adventure == null || rootView == null)
            return;

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);

        TextView txtDiff = (TextView) rootView.findViewById(R.id.txtDifficulty);
        // Difficulty is shown on a five-point scale, e.g. 3 becomes "3/5".
        txtDiff.setText(adventure.getDifficulty() + "/5");

        ImageView imgJunt = (ImageView) rootView.findViewById(R.id.imgLoop);
        imgJunt.setImageResource(adventure.getLoop() == Adventure.LoopType.Loop ? R.drawable.ic_path_return_loop_dark : R.drawable.ic_path_return_oneway_dark);

        ImageView img = (ImageView) rootView.findViewById(R.id.imgTime);
        TextView txt = (TextView) rootView.findViewById(R.id.txtAscentTime);

        // A zero ascent time hides both the icon and its label.
        if (adventure.getAscentTime() == 0)
        {
            img.setVisibility(View.GONE);
            txt.setVisibility(View.GONE);
        }
        else
        {

            img.setVisibility(View.VISIBLE);
            txt.setVisibility(View.VISIBLE);
            txt.setText(formatDuration(adventure.getAscentTime()));
        }

        img = (ImageView) rootView.findViewById(R.id.imgTimeBack);
        txt = (TextView) rootView.findViewById(R.id.txtDescentTime);
        // The descent time is shown only when it is non-zero and differs from the ascent time,
        // e.g. 90 and 90 hide it, while 90 and 60 show "1h 00'".
        if (adventure.getAscentTime() == adventure.getDescentTime() || adventure.getDescentTime() == 0)
        {
            img.setVisibility(View.GONE);
            txt.setVisibility(View.GONE);
        }
        else
        {
            img.setVisibility(View.VISIBLE);
            txt.setVisibility(View.VISIBLE);
            txt.setText(formatDuration(adventure.getDescentTime()));
        }



        TextView txtDist2 = (TextView) rootView.findViewById(R.id.txtDist2d);
        txtDist2.setText(TrackingData.formatDistance(adventure.getLength()));

        TextView txtDist3 = (TextView) rootView.findViewById(R.id.txtDist3d);
        // The 3D length is computed from the track points rather than read from the adventure.
        txtDist3.setText(TrackingData.formatDistance(computeLength3d()));

        TextView txtEleMax = (TextView) rootView.findViewById(R.id.txtEleMax);
        txtEleMax.setText(TrackingData.formatAltitude((double) adventure.getMaxElevation()));

        TextView txtEleMin = (TextView) rootView.findViewById(R.id.txtEleMin);
        txtEleMin.setText(TrackingData.formatAltitude((double) adventure.getMinElevation()));

        TextView txtEleAsc = (TextView) rootView.findViewById(R.id.txtEleAsc);
        txtEleAsc.setText(TrackingData.formatAltitude((double) adventure.getAscent()));

        TextView txtEleDesc = (TextView) rootView.findViewById(R.id.txtEleDesc);
        // Descent is shown as a magnitude, since the value may be negative.
        txtEleDesc.setText(TrackingData.formatAltitude((double) Math.abs(adventure.getDescent())));

        TextView txtEleDiff = (TextView) rootView.findViewById(R.id.txtEleDiff);
        // Total elevation change is ascent plus the descent magnitude, e.g. 400 and -350 give 750.
        txtEleDiff.setText(TrackingData.formatAltitude((double) (adventure.getAscent() + Math.abs(adventure.getDescent()))));

        graph.setDrawAll(true);
        graph.updateAdventure(adventure, true);

        if (showLegends) {
            corineLegend.setCorine(adventure);
            surfaceLegend.setSurface(adventure);
        }
    }

    /**
     * Splits minutes into hours and zero-padded minutes, e.g. 125 gives 2 hours and 5 minutes, "2h
     * 05'"; zero gives an empty string.
     */
    private String formatDuration(long totalMins)
    {
        if (totalMins == 0)
            return "";


        long mins  = totalMins % 60;
        long hours = (totalMins - mins) / 60;

        String m = Long.toString(mins);

        if (m.length() < 2)
            m = "0" + m;

        return hours + "h " + m + "'";
    }

    // Sums the slope distance between consecutive points, skipping coincident ones.
    private double computeLength3d() {
        // A point whose horizontal distance is NaN or zero is skipped before prevPt and prevAlt
        // are updated, so the next point is measured from the last kept point.
        Point prevPt = null;
        double len = 0, prevAlt = 0;

        for (Point pt: adventure.getPoints()) {
            if (prevPt != null) {
                double dist = pt.distanceTo(prevPt);
                if (Double.isNaN(dist)) dist = 0;
                if (dist == 0) continue;

                // Side effect: each kept point stores its horizontal distance to the previous kept
                // point.
                pt.setDistance(dist);

                double altDiff = pt.getZ() - prevAlt;
                // Each step is the hypotenuse of horizontal distance and climb, e.g. 30 and 40 add
                // 50.
                len += (float)Math.sqrt(Math.pow(dist, 2) + Math.pow(Math.abs(altDiff), 2));
            }

            // The first point only seeds the previous position and altitude.
            prevAlt = pt.getZ();
            prevPt = pt;
        }

        return len;
    }

    private void toggleCorineLegend() {
        if (!showLegends)
            return;
        // The current visibility decides the direction, and the arrow image is switched with it.
        if (corineLegend.getVisibility() == View.VISIBLE) {
            corineArrow.setImageResource(R.drawable.ic_list_expand_off);
            collapseView(corineLegend);
        } else {
            expandView(corineLegend);
            corineLegend.setVisibility(View.VISIBLE);
            corineArrow.setImageResource(R.drawable.ic_list_expand_on);
        }
    }

    private void toggleSurfaceLegend() {
        if (surfaceLegend.getVisibility() == View.VISIBLE) {
            surfaceArrow.setImageResource(R.drawable.ic_list_expand_off);
            collapseView(surfaceLegend);
        } else {
            expandView(surfaceLegend);
            surfaceLegend.setVisibility(View.VISIBLE);
            surfaceArrow.setImageResource(R.drawable.ic_list_expand_on);
        }
    }

    public void expandView(final View view) {
        // Measuring at the parent's exact width with unbounded height gives the full natural
        // height to grow towards.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int finalHeight = view.getMeasuredHeight();

        // The view becomes visible at 1 px and then grows, instead of appearing at full height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the height becomes WRAP_CONTENT, so later content changes can still
                // resize the view.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(finalHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // About 1 ms per density-independent pixel of height, e.g. 300 px at density 2 gives 150
        // ms.
        animation.setDuration((int)(finalHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public void collapseView(final View view) {
        // The view shrinks linearly from its last measured height and is set to GONE at the end,
        // which is the state the toggles check next time.
        final int originalH = view.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = originalH - (int)(originalH * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int)(originalH / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }
 }
