package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Ελέγχει τα πεδία της συλλογής διαδρομής στην οθόνη.
 */
public class PathWorksControl extends LinearLayout
{
    private LinearLayout controlsFrame;
    private RelativeLayout row1;
    private RelativeLayout row2;
    private RelativeLayout row3;
    private RelativeLayout row4;
    private RelativeLayout row5;
    private RelativeLayout row6;
    private RelativeLayout row7;
    private StateButton button1;
    private StateButton button2;
    private StateButton button3;
    private StateButton button4;
    private StateButton button5;
    private StateButton button6;
    private StateButton button7;

    /**
     * Καλείται μέσα από κώδικα.
     * @param context το context του πεδίου
     */
    public PathWorksControl(Context context)
    {
        super(context);
        this.inflateLayout(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή.
     * @param context το context του πεδίου
     * @param attrs τα χαρακτηριστικά του πεδίου
     */
    public PathWorksControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.inflateLayout(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή.
     * @param context το context του πεδίου
     * @param attrs τα χαρακτηριστικά του πεδίου
     * @param defStyle το στυλ ορισμού του πεδίου
     */
    public PathWorksControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.inflateLayout(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή.
     * @param context το context του πεδίου
     * @param attrs τα χαρακτηριστικά του πεδίου
     * @param defStyleAttr το στυλ ορισμού του πεδίου
     * @param defStyleRes ο πόρος στυλ του πεδίου
     */
    @SuppressLint("NewApi")
    public PathWorksControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.inflateLayout(context);
    }


    /**
     * Ενεργοποιεί ή απενεργοποίει τα πεδία με βάση τον τύπο εργασίας που ορίστηκε
     */
    public void updateWeights()
    {
        // The sum is the number of visible rows, since each row adds 1 or 0. For example, with two
        // of the seven work types hidden the sum is 5.
        int totalWeight = 0;
        // Each row and button must stay paired with the same work type as in inflateLayout, where
        // button n is bound to work id n.
        totalWeight += this.applyWorkType(row1, button1, TrackWorkType.Bush);
        totalWeight += this.applyWorkType(row2, button2, TrackWorkType.Prunning);
        totalWeight += this.applyWorkType(row3, button3, TrackWorkType.Broaching);
        totalWeight += this.applyWorkType(row4, button4, TrackWorkType.Widening);
        totalWeight += this.applyWorkType(row5, button5, TrackWorkType.Leveling);
        totalWeight += this.applyWorkType(row6, button6, TrackWorkType.Formation);
        totalWeight += this.applyWorkType(row7, button7, TrackWorkType.Cobble);
        controlsFrame.setWeightSum(totalWeight);
    }

    /**
     * Εκκαθαρίζει τις τρέχουσες τιμές στα πεδία.
     */
    public void clearSelection()
    {
        // Only the buttons and icons are reset here. Values already stored through Tracker are
        // left unchanged.
        button1.setChecked(false);
        button2.setChecked(false);
        button3.setChecked(false);
        button4.setChecked(false);
        button5.setChecked(false);
        button6.setChecked(false);
        button7.setChecked(false);
        resetImage(R.id.img1);
        resetImage(R.id.img2);
        resetImage(R.id.img3);
        resetImage(R.id.img4);
        resetImage(R.id.img5);
        resetImage(R.id.img6);
        resetImage(R.id.img7);
    }

    /**
     * Ελέγχει αν αν η εργασία είναι ενεργή με τις τρέχουσες ρυθμίσεις και ενημερώνει το πεδίο στην
     * οθόνη. Επιστρέφει 0 όταν εργασία δεν είναι ενεργή, 1 όταν είναι. Ο υπολογισμός του βάρους
     * και επιστροφή τιμής έχει σκοπό να χρησιμοποιηθεί στον υπολογισμό βάρους των πεδίων στην
     * απεικόνιση του control.
     * @param row το σχετικό πεδίο στη διάταξη
     * @param button το κουμπί εργασίας
     * @param workType ο τύπος της εργασίας
     * @return 1 όταν η εργασία είναι ενεργή 0 διαφορετικά
     */
    private int applyWorkType(RelativeLayout row, StateButton button, TrackWorkType workType)
    {
        // Ορισμός ορατών πεδίων απο τον χρήστη.
        boolean isVisible = workType.isVisible();
        // GONE rather than INVISIBLE, so a hidden row takes no space. This matches its 0 share of
        // the weight sum.
        row.setVisibility((isVisible) ? VISIBLE : GONE);

        // Ορισμός κατάστασης.
        int id = workType.getId();
        // The checked state is refreshed from the stored value even for hidden rows. Any nonzero
        // value, including intensity 1 to 3, shows as checked.
        int value = Tracker.pathWorksValue(id);
        button.setChecked(value != 0);
        // The weight depends on visibility only, not on the checked state.
        return (isVisible) ? 1 : 0;
    }

    /**
     * Αρχικοποιεί το αντικείμενο με το κουμπί εργασίας από τη διάταξη.
     * @param buttonId το id του κουμπιού
     * @param imageId  το id της εικόνας στο κουμπί
     * @param id το id του τύπου εργασία
     * @return το στιγμιότυπο στο κουμπί
     */
    private StateButton bindButton(int buttonId, final int imageId, final int id)
    {
        // Lookups search inside controlsFrame. If a button is missing, null is returned and no
        // listener is attached.
        final StateButton button = (StateButton)controlsFrame.findViewById(buttonId);
        final ImageView icon = (ImageView)controlsFrame.findViewById(imageId);
        if(button != null) {
            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The work id is fixed when the button is bound, not looked up on each click.
                    PathWorksControl.this.onButtonClick(button, id, icon);
                }

            });
        }
        return button;
    }

    /**
     * Επαναφορά στο αρχικό εικονίδιο του πεδία.
     * @param imageId το id της εικόνας στο κουμπί
     */
    private void resetImage(int imageId)
    {
        // This searches from the control itself rather than controlsFrame. The image id must exist
        // in the inflated layout.
        ImageView image = (ImageView)super.findViewById(imageId);
        image.setImageResource(R.drawable.ic_status_path_work_0);
    }

    /**
     * Απάντηση στο πάτημα ενός πεδίου και εμφάνιση ανάλογης λίστας με επιλογές αν το επιθυμεί ο
     * χρήστης. Διαφορετικά το κουμπί εναλλάσει την κατάσταση του απλά.
     * @param button το πεδίο που πατήθηκε
     * @param id το id του τύπου εργασίας
     * @param icon το εικονίδιο κατάστασης
     */
    private void onButtonClick(final StateButton button, final int id, final ImageView icon)
    {
        // With intensity enabled, a value from 0 to 3 is picked from a list. Otherwise the work is
        // a plain on/off toggle storing 0 or 1.
        if(Preferences.getInstance().isWorkIntensity()) {
            int value = Tracker.pathWorksValue(id);
            // The current value decides which option is highlighted and disabled, and whether
            // option 0 is offered at all.
            final WorkOptionAdapter adapter = new WorkOptionAdapter(super.getContext(), value);
            final ListPopupWindow popup = new ListPopupWindow(super.getContext());
            popup.setAnchorView(button);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    WorkOption option = (WorkOption)adapter.getItem(position);
                    PathWorksControl.this.applyChoice(button, id, option, icon);
                    popup.dismiss();
                }
            });
            popup.show();
        }
        else {
            // The next value comes from the button state, not the stored value. A checked button
            // holding intensity 2 becomes 0.
            int nextValue = (button.isChecked()) ? 0 : 1;
            Tracker.setPathWorksValue(id, nextValue);
            button.setChecked(nextValue != 0);
        }
    }

    /**
     * Εφαρμογή της επιλογής στη λίστα στο πεδίο στην οθόνη.
     * @param button το πεδίο που πατήθηκε
     * @param id το id του τύπου εργασίας
     * @param option η επιλογή στη λίστα
     * @param icon το εικονίδιο κατάστασης
     */
    private void applyChoice(StateButton button, int id, WorkOption option, ImageView icon)
    {
        // The value is stored before the screen is updated. option.id is between 0 and 3.
        Tracker.setPathWorksValue(id, option.id);
        button.setChecked(option.id != 0);
        // The status icon changes only on this path. The plain toggle leaves the icon as it was.
        icon.setImageResource(option.statusIcon);
    }

    /**
     * Αρχικοποίηση της διάταξη του πεδίου.
     * @param context το context του πεδίου
     */
    private void inflateLayout(Context context)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaching to this view makes the layout its children, so later lookups can start from
        // here.
        layoutInflater.inflate(R.layout.control_path_record, this, true);
        controlsFrame = (LinearLayout)(super.findViewById(R.id.frameControls));
        row1 = (RelativeLayout)controlsFrame.findViewById(R.id.rel1);
        row2 = (RelativeLayout)controlsFrame.findViewById(R.id.rel2);
        row3 = (RelativeLayout)controlsFrame.findViewById(R.id.rel3);
        row4 = (RelativeLayout)controlsFrame.findViewById(R.id.rel4);
        row5 = (RelativeLayout)controlsFrame.findViewById(R.id.rel5);
        row6 = (RelativeLayout)controlsFrame.findViewById(R.id.rel6);
        row7 = (RelativeLayout)controlsFrame.findViewById(R.id.rel7);

        // The third argument is the work id stored through Tracker: 1 to 7 in row order.
        button1 = bindButton(R.id.btn1, R.id.img1, 1);
        button2 = bindButton(R.id.btn2, R.id.img2, 2);
        button3 = bindButton(R.id.btn3, R.id.img3, 3);
        button4 = bindButton(R.id.btn4, R.id.img4, 4);
        button5 = bindButton(R.id.btn5, R.id.img5, 5);
        button6 = bindButton(R.id.btn6, R.id.img6, 6);
        button7 = bindButton(R.id.btn7, R.id.img7, 7);
        // Rows are shown or hidden, and buttons synced, as soon as the layout exists.
        this.updateWeights();
    }

    /**
     * Εγγραφή του πεδίου στη λίστα του μενού.
     */
    private class WorkOption {
        /**
         * The value stored for this option: 0 clears the work, 1 to 3 are intensity levels.
         */
        int id;
        int menuIcon;
        int statusIcon;
        WorkOption(int id, int menuIcon, int statusIcon)
        {
            this.id = id;
            this.menuIcon = menuIcon;
            this.statusIcon = statusIcon;
        }
    }

    /**
     * Απλή λίστα με τις επιλογές τιμών για εργασίες.
     */
    private class WorkOptionList extends ArrayList<WorkOption>
    {
        void addItem(int value, int menuIcon, int statusIcon)
        {
            super.add(new WorkOption(value, menuIcon, statusIcon));
        }
    }

    /**
     * Προσαρμογέας για συγκεκριμένο τύπο εργασίας.
     */
    private class WorkOptionAdapter extends BaseAdapter
    {
        private class ViewHolder
        {
            int position;
            ImageView icon;
        }

        private WorkOptionList items;
        private LayoutInflater inflater;
        private int checkedId;

        WorkOptionAdapter(Context context, int checkedId)
        {
            inflater = LayoutInflater.from(context);
            this.checkedId = checkedId;
            // Options run from highest to lowest. With current value 2 the list is 3, 2, 1, 0.
            items = new WorkOptionList();

            items.addItem(3, R.drawable.ic_mnu_path_work_3, R.drawable.ic_status_path_work_3);
            items.addItem(2, R.drawable.ic_mnu_path_work_2, R.drawable.ic_status_path_work_2);
            items.addItem(1, R.drawable.ic_mnu_path_work_1, R.drawable.ic_status_path_work_1);
            // Option 0 clears a set value, so it is only offered when a value exists. For an unset
            // work the list is 3, 2, 1.
            if(checkedId != 0) {
                items.addItem(0, R.drawable.ic_mnu_path_work_0, R.drawable.ic_status_path_work_0);
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The item id is the option's stored value, not its position.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            WorkOption option = items.get(position);

            ViewHolder holder = null;
            View view = convertView;
            if(view != null) {
                holder = (ViewHolder)view.getTag();
                // A recycled view is reused only for the same position. Otherwise a fresh one is
                // inflated, so a highlight background set for another option is not carried over.
                if(holder.position != position) {
                    view = null;
                    holder = null;
                }
            }

            if(view == null) {
                view = inflater.inflate(R.layout.list_item_work_type_value, null);
                holder = new ViewHolder();
                holder.position = position;
                holder.icon = (ImageView)view.findViewById(R.id.img);
                view.setTag(holder);
            }

            holder.icon.setImageResource(option.menuIcon);
            // Only the option equal to the current value gets the highlight background.
            if(option.id == checkedId) {
                view.setBackgroundResource(R.drawable.state_button_checked_normal);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // The current value cannot be chosen again. This is why areAllItemsEnabled returns
            // false.
            return (items.get(position).id != checkedId);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }
    }
}
