package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.SiteCategory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Πεδίο για την επιλογή της περιοχής και της κατηγορίας.
 */
public class SiteButton extends FrameLayout
{
    /**
     * Καθορισμός διεπαφής για ορισμό event απόκρισης.
     */
    public interface SiteClickListener
    {
        void onSiteClick(SiteButton button, boolean visible);
    }

    /**
     * Το activity απόκρισης των λειτουργιών στο πεδίο.
     */
    private SiteClickListener eventListener;

    /**
     * Η εικόνα της επιλογής.
     */
    private ImageView siteImage;

    /**
     * Η εικόνα για αλλαγή ορατότητας.
     */
    private ImageView viewImage;

    /**
     * Το κείμενο της επιλογής.
     */
    private TextView nameText;

    /**
     * Αν το πεδίο είναι επιλεγμένο.
     */
    private boolean checked;

    /**
     * Ο αριθμός εγγραφής που εμφανίζεται στο πεδίο.
     */
    private long localId;

    /**
     * Αν είναι ορατό.
     */
    private boolean visible;

    /**
     * Χρήση μέσα από κώδικα.
     * @param context το context του πεδίου
     */
    public SiteButton(Context context)
    {
        super(context);
        this.initView(context);
    }

    /**
     * Χρήση μέσα από τον τυπικό κατασκευαστή.
     * @param context το context του πεδίου
     * @param attrs για τον ορισμό των ιδιοτήτων
     */
    public SiteButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * Χρήση μέσα από τον τυπικό κατασκευαστή.
     * @param context το context του πεδίου
     * @param attrs για τον ορισμό των ιδιοτήτων
     * @param defStyle το στυλ του πεδίου
     */
    public SiteButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    /**
     * Αρχικοποίηση του πεδίου.
     * @param context το context του πεδίου
     */
    private void initView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with this view as root makes the layout's views children of this frame.
        View view = inflater.inflate(R.layout.control_site_button, this);
        siteImage = (ImageView)(view.findViewById(R.id.imgSite));
        viewImage = (ImageView)(view.findViewById(R.id.imgView));
        // Only the visibility icon reacts to clicks; the rest of the button has no listener set
        // here.
        viewImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SiteButton.this.notifyClick();
            }
        });
        nameText = (TextView)(view.findViewById(R.id.txtName));
    }

    /**
     * Γνωστοποίηση στο activity απόκρισης μέσα από τα πεδία.
     */
    private void notifyClick()
    {
        if(eventListener == null) {
            return;
        }
        // The listener receives the requested visibility, the opposite of the current one. This
        // view's state changes only when setVisible is called.
        this.eventListener.onSiteClick(this, !this.visible);
    }

    /**
     * Κατάσταση επιλογής στο πεδίο.
     * @return κατάσταση επιλογής στο πεδίο
     */
    public boolean isChecked()
    {
        return this.checked;
    }

    /**
     * Επιστρέφει η τοπική ταυτότητα της εγγραφής στη ρύθμιση.
     * @return η τοπική ταυτότητα της εγγραφής στη ρύθμιση
     */
    public long getLocalId() {
        return localId;
    }

    /**
     * Ορισμός του activity για την απόκριση στα γεγονότα.
     * @param listener το activity απόκρισης των γεγονότων
     */
    public void setSiteButtonEventListener(SiteClickListener listener) {
        this.eventListener = listener;
    }

    /**
     * Ορισμός τιμής στο πεδίο από περιοχή.
     *
     * @param region η επιλεγμένη περιοχή
     */
    public void setValue(Region2 region)
    {
        this.localId = region.getId();
        // Only the region form marks the button as checked. Setting a category leaves checked as
        // it was.
        this.checked = true;
        if(nameText != null) {
            nameText.setText(region.getNameGr());
        }
        if(siteImage != null) {
            siteImage.setImageDrawable(region.getIcon());
        }
    }

    /**
     * Ορισμός τιμής στο πεδίο από κατηγορία.
     *
     * @param category  η επιλεγμένη κατηγορία
     */
    public void setValue(SiteCategory category)
    {
        // localId now holds a category id instead of a region id.
        localId = category.getId();
        if(nameText != null) {
            nameText.setText(category.getLabel());
        }
        if(siteImage != null) {
            siteImage.setImageDrawable(category.getIcon());
        }
    }

    /**
     * Ορισμός ορατότητας.
     * @param value κατάσταση ορατότητας
     */
    public void setVisible(boolean value)
    {
        this.visible = value;
        // This only updates the icon. It does not notify the listener.
        viewImage.setImageResource((visible) ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
    }
}
