/*
 * Preference entry that lets the user pick a route source and stores the choice in Preferences.
 * init builds parallel arrays of codes and labels from the sources whose region is global or among
 * the app's regions. onPrepareDialogBuilder shows them as a single-choice list with the saved
 * source checked. A tap records the index and confirms the dialog at once, and onDialogClosed then
 * maps the code back to a RouteSource, saves it and notifies the change listener.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.Route.RouteSource;
import sollerix.lib.settings.Preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class RouteSelector extends ListPreference {
    private String[] labels;
    private String[] values;
    /**
     * Position of the tapped entry in values; only the list click handler sets it.
     */
    private int selectedIndex;
    private Context context;
    /**
     * Read from Preferences at construction and replaced on confirmation; it decides which row
     * shows as checked.
     */
    private RouteSource source;

    public RouteSelector(Context context) {
        super(context);
        init(context);
    }

    public RouteSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public RouteSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public RouteSelector(Context context, AttributeSet attrs, int defStyleRes, int defStyleAttr) {
        super(context, attrs, defStyleRes, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.context = context;
        this.source = Preferences.getInstance().getRouteSource();

        // global sources are always offered, regional ones only for the app's regions
        ArrayList<RouteSource> items = new ArrayList<>();
        for(RouteSource source : RouteSource.values()) {
            if (source.getRegion() == MapRegion.Global) {
                items.add(source);
            } else {
                // A regional source is added once for each matching entry in the app's region
                // list.
                for(MapRegion region : AppBase.getInstance().getRegions()) {
                    if (source.getRegion() == region) {
                        items.add(source);
                    }
                }
            }
        }
        // values holds source codes as strings, and labels holds their display names at the same
        // positions.
        this.values = new String[items.size()];
        this.labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            RouteSource value = items.get(i);
            values[i] = Integer.toString(value.getCode());
            labels[i] = value.getLabel();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Ignores a cancelled dialog. A code that fails to parse stays 0, which fromCode maps to
        // the default source.
        if(!positiveResult || this.selectedIndex < 0 || this.values == null) {
            return;
        }
        String value = this.values[selectedIndex].toString();
        int code = 0;
        try {
            code = Integer.parseInt(value);
        } catch (Exception ex) {}
        this.source = RouteSource.fromCode(code);
        Preferences.getInstance().setRouteSource(source);
        callChangeListener(value);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.setEntries(this.labels);
        super.setEntryValues(this.values);
        // The adapter's data is values, but each row shows the label at the same position and
        // checks the row whose code, compared as text, matches the current source.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(context , R.layout.list_item_prefs_route_source, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Each row view is inflated once, and its child views are cached in a ViewHolder
                // tag for reuse.
                if (convertView == null) {
                    LayoutInflater inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inf.inflate(R.layout.list_item_prefs_route_source, null);
                    holder = new ViewHolder();
                    holder.title = (TextView)convertView.findViewById(R.id.txtTitle);
                    holder.checkBox = (RadioButton)convertView.findViewById(R.id.chkMapFolder);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder)convertView.getTag();
                }
                holder.title.setText(labels[position]);
                holder.checkBox.setChecked(Integer.toString(source.getCode()).equalsIgnoreCase(values[position]));
                return convertView;
            }

            class  ViewHolder {TextView title; RadioButton checkBox;}
            } , 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Records the tap, then goes through the preference's positive-button handling
                // before dismissing, so onDialogClosed receives true.
                selectedIndex = item;
                RouteSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }} );
        // No OK button is shown, because a tap on an item already confirms the choice.
        builder.setPositiveButton(null, null);
    }
}
