/*
 * Shows one track's editable settings (name, line width, colour style, track type and colour) next
 * to read-only stats, and routes the user's action to a TrackEditListener: save, select, resume,
 * cancel or delete. Callers pass the track and flags through setTrack or setTrackOptions, plus
 * optionally setButtons, setHideResume and setListener, before the dialog is created, because
 * onCreateDialog reads them to fill the view. An activity that implements the listener is picked
 * up in onAttach. Control changes write straight into the Track object, and saveTrack checks the
 * name before passing that same object on. Orientation is locked when the dialog is created and
 * unlocked in onDismiss, which does nothing while the empty-name alert holds canDismiss false.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.RenderTypeAdapter;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.TrackTypeAdapter;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;

public class TrackEditDialog extends DialogFragment implements ColorPickerDialog.ColorPickerCallback {
    /**
     * May be set by setListener or by onAttach. While null, each action just closes the dialog.
     */
    private TrackEditListener listener;

    private Activity activity;
    /**
     * False from the moment the empty-name alert appears until that alert is closed. While false,
     * onDismiss returns early and skips both the orientation unlock and the base dismiss handling.
     */
    private boolean canDismiss = true;

    private Track track;
    /**
     * For a new track, the name goes in as a hint, the select and graph buttons are hidden, the
     * share box is shown, the Resume button may replace Cancel, and back or outside taps cannot
     * cancel.
     */
    private boolean isNewTrack;
    private boolean hideResume;
    /**
     * Only shows the stopped-track notice.
     */
    private boolean isStopped;
    /**
     * Both default to true and can be changed through setButtons before the dialog is created.
     */
    private boolean showResume = true;
    private boolean showDelete = true;

    // layout references
    private TextView nameEdit;
    private TextView sizeText;
    private ImageView colorPreview;
    private FrameLayout colorRangeLayout;
    private FrameLayout typeRangeLayout;
    private Spinner colorSpinner;
    private Spinner typeSpinner;
    private TrackTypeAdapter typeAdapter;
    private CheckBox shareCheck;

    /**
     * Splits a second count into hours, minutes and seconds and passes them to the format as three
     * integers. For example, 3725 gives 1, 2 and 5. Hours are not wrapped at 24.
     */
    private String formatDuration(long seconds, String format) {
        int sec = (int) (seconds % 60);
        long min = seconds / 60;
        int m = (int) (min % 60);
        int h = (int) (min / 60);
        return String.format(format, h, m, sec);
    }

    private void resumeTrack() {
        if (this.listener != null) {
            this.listener.onTrackResumed(this.track);
        }
        // Closes the dialog whether or not a listener heard the resume.
        super.dismiss();
    }

    /**
     * Converts a spinner position to a type id through the adapter. It is only reached from the
     * type spinner, which exists only when typeAdapter was created.
     */
    private void setTrackType(int pos) {
        int type = this.typeAdapter.typeIdAt(pos);
        this.track.setTrackType(type);
    }

    /**
     * Colour-style position 0 shows the colour row, whose tap opens the picker. Any other position
     * shows the track-type row instead.
     */
    private void updateRangeVisibility(int colorPos) {
        boolean colorVisible = colorPos == 0;
        this.colorRangeLayout.setVisibility(colorVisible ? View.VISIBLE : View.GONE);
        this.typeRangeLayout.setVisibility(colorVisible ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("StringFormatMatches")
    private void setTrackWidth(int width) {
        this.track.setWidth(width);
        // The label shows track.getWidth() read back after the set, so it shows whatever value
        // Track ends up storing.
        this.sizeText.setText(String.format(this.activity.getString(R.string.label_width), this.track.getWidth()));
    }

    private void setTrackColor(int color) {
        this.track.setColor(color);
        this.colorPreview.setImageDrawable(new ColorDrawable(color));
        this.colorPreview.invalidate();
    }

    private void cancelEdit() {
        if (this.listener != null) {
            this.listener.onTrackCancelled(this.track);
        }
        super.dismiss();
    }

    /**
     * Shows a yes/no prompt; only "yes" reaches deleteTrack.
     */
    @SuppressLint("StringFormatMatches")
    private boolean confirmDelete() {
        View title = DialogTitles.createTitleView(this.activity.getLayoutInflater(), R.drawable.ic_launcher, this.activity.getString(R.string.app_name));
        AlertDialog dlg = new AlertDialog.Builder(this.activity)
                .setCustomTitle(title)
                .setMessage(this.activity.getString(R.string.msg_delete_track, this.track.getName()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteTrack();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        // Always returns false, so the neutral-button handler installed in onShow leaves the edit
        // dialog open. After confirmation, deleteTrack closes it.
        return false;
    }

    private void showColorDialog() {
        ColorPickerDialog dlg = new ColorPickerDialog();
        dlg.setColorListener(this);
        // Opens the picker at the track's current colour. The result comes back through
        // onColorPicked, and a reset through onColorReset.
        dlg.configure(this.activity, track.getColor());
        dlg.show(this.activity.getFragmentManager(), "ColorChange");
    }

    private void openTrackGraph() {
        // Only a track with a non-zero id opens the graph, which receives the id and name as the
        // "track_id" and "track_name" extras.
        if (this.track != null && this.track.getId() != 0) {
            Intent itn = new Intent(this.activity, ActivityTrackGragh.class);
            itn.putExtra("track_id", this.track.getId());
            itn.putExtra("track_name", this.track.getName());
            super.startActivity(itn);
        }
    }

    private void deleteTrack() {
        if (this.listener != null) {
            // An exception from the listener is swallowed, so the dismiss below still runs.
            try {
                this.listener.onTrackDeleted(track);
            } catch (Exception e) {
            }
        }
        super.dismiss();
    }

    private void selectTrack() {
        // The visible flag is set in memory and written to the tracks row in the secondary
        // database only when it is not already set.
        if (!this.track.isVisible()) {
            this.track.setVisible(true);
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            db.execSql("update tracks set visible = 1 where _id = " + this.track.getId());
            db.close();
        }
        if (this.listener != null) {
            this.listener.onTrackSelected(this.track);
        }
        // A new track returns here without calling dismiss().
        if (this.isNewTrack) {
            return;
        }
        super.dismiss();
    }

    private void saveTrack() {
        String name = this.nameEdit.getText().toString();
        // A new track with a blank field falls back to the hint, which onCreateDialog set to the
        // track's existing name.
        if (this.isNewTrack && name.length() == 0) {
            name = this.nameEdit.getHint().toString();
        }
        // Still empty means no name at all. The alert keeps the edit dialog open, because the
        // positive button's handler was replaced in onShow and so does not auto-close it.
        if (name.length() == 0) {
            View title = DialogTitles.createTitleView(this.activity.getLayoutInflater(), R.drawable.ic_launcher, this.activity.getString(R.string.app_name));
            AlertDialog alert = new AlertDialog.Builder(this.activity)
                    .setCustomTitle(title)
                    .setMessage(R.string.alert_name)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            this.canDismiss = false;
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    canDismiss = true;
                }
            });
            return;
        }
        this.track.setName(name);
        // The colour style comes from the spinner position. This relies on TrackColor values
        // matching the spinner positions, the same mapping used by setSelection in onCreateDialog.
        this.track.setColorStyle(Shared.TrackColor.fromValue(this.colorSpinner.getSelectedItemPosition()));
        // Restored here in case an earlier empty-name alert left it false.
        this.canDismiss = true;
        if (this.listener != null) {
            this.listener.onTrackSaved(this.track, this.shareCheck.isChecked());
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = super.getActivity();
        // Paired with the unlock in onDismiss.
        Shared.lockOrientation(this.activity);

        // Distances and altitudes are shown with no fraction digits. The same formatter is
        // switched to one digit later for speeds.
        NumberFormat df = NumberFormat.getInstance();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);

        // create view and related stuff
        LayoutInflater inf = LayoutInflater.from(this.activity);
        View view = inf.inflate(R.layout.dialog_track, null);

        // set controls values
        this.nameEdit = (TextView) view.findViewById(R.id.txtName);
        if (this.isNewTrack) {
            this.nameEdit.setHint(this.track.getName());
        } else {
            this.nameEdit.setText(this.track.getName());
        }

        if (this.isStopped) {
            view.findViewById(R.id.txtTrackIsStopped).setVisibility(View.VISIBLE);
        }

        SeekBar barSize = (SeekBar) view.findViewById(R.id.progSize);
        // The SeekBar starts at width minus 5 and the listener adds 5 back, so a width of 8 shows
        // as progress 3, and progress 0 means width 5.
        barSize.setProgress(this.track.getWidth() - 5);
        barSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user drags write back; the setProgress call above does not change the
                // track.
                if (fromUser) {
                    setTrackWidth(progressValue + 5);
                }
            }
        });
        this.sizeText = (TextView) view.findViewById(R.id.txtSize);
        // Fills the width label for the first time.
        setTrackWidth(this.track.getWidth());

        // Looked up before the colour spinner, whose selection can be reported at once and shows
        // one of the two rows.
        this.colorRangeLayout = (FrameLayout) view.findViewById(R.id.rangeColors);
        this.typeRangeLayout = (FrameLayout) view.findViewById(R.id.rangeType);
        this.colorSpinner = (Spinner) view.findViewById(R.id.spinnerColor);
        this.colorSpinner.setAdapter(new RenderTypeAdapter(this.activity));
        this.colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                updateRangeVisibility(position);
            }
        });
        // Selects the spinner position equal to the stored style value. The spinner listener then
        // shows the matching row.
        this.colorSpinner.setSelection(this.track.getColorStyle().getValue());

        this.typeSpinner = (Spinner) view.findViewById(R.id.spinTrackType);
        // Without sign support the type spinner is hidden, typeAdapter stays null and the track
        // type is never changed.
        if (Shared.AppConfig.isSupportsSigns()) {
            this.typeAdapter = new TrackTypeAdapter(this.activity);
            this.typeSpinner.setAdapter(this.typeAdapter);
            this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                    setTrackType(position);
                }
            });
            // A new track starts at the default type. Selecting it can report through the listener
            // and write that type into the track.
            int type = this.isNewTrack
                    ? TrackType.getDefaultTypeId()
                    : this.track.getTrackType();
            this.typeSpinner.setSelection(this.typeAdapter.indexOfType(type));
        } else {
            this.typeSpinner.setVisibility(View.GONE);
        }

        this.colorPreview = (ImageView) view.findViewById(R.id.imgColor);
        // Shows the stored colour before any pick.
        setTrackColor(this.track.getColor());
        this.colorRangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });

        // The distance format string is reused for the altitude fields. The altitude difference
        // shown is ascent plus descent.
        String dist = this.activity.getString(R.string.label_distance);
        ((TextView) view.findViewById(R.id.txtDist2d)).setText(
                String.format(dist, df.format(this.track.getDistance())));
        ((TextView) view.findViewById(R.id.txtPoints)).setText(
                Integer.toString(this.track.getPointsCount()));
        ((TextView) view.findViewById(R.id.txtAltMax)).setText(
                String.format(dist, df.format(this.track.getMaxAltitude())));
        ((TextView) view.findViewById(R.id.txtAltMin)).setText(
                String.format(dist, df.format(this.track.getMinAltitude())));
        ((TextView) view.findViewById(R.id.txtAltAsc)).setText(
                String.format(dist, df.format(this.track.getAscent())));
        ((TextView) view.findViewById(R.id.txtAltDiff)).setText(
                String.format(dist, df.format(this.track.getAscent() + this.track.getDescent())));
        ((TextView) view.findViewById(R.id.txtAltDesc)).setText(
                String.format(dist, df.format(this.track.getDescent())));

        // speed precision up to 0.1 km-h
        df.setMinimumFractionDigits(1);
        // Speeds are shown with one fraction digit.
        df.setMaximumFractionDigits(1);

        // Speeds are multiplied by 3.6, converting metres per second to km/h. For example, 2.5 is
        // shown as 9.0.
        String speedDescription = this.activity.getString(R.string.label_speed);
        ((TextView) view.findViewById(R.id.txtSpeedMin)).setText(
                String.format(speedDescription, df.format(track.getMinSpeed() * 3.6)));
        ((TextView) view.findViewById(R.id.txtSpeedAvg)).setText(
                String.format(speedDescription, df.format(track.getAvgSpeed() * 3.6)));
        ((TextView) view.findViewById(R.id.txtSpeedMax)).setText(
                String.format(speedDescription, df.format(track.getMaxSpeed() * 3.6)));

        ((TextView) view.findViewById(R.id.txtTimeStart)).setText(
                new DateTime(this.track.getTimeStamp()).formatDateTimeMedium(this.activity));
        // The duration format must accept three integers: hours, minutes and seconds.
        String dur = this.activity.getString(R.string.label_duration_time);
        ((TextView) view.findViewById(R.id.txtTimeDur)).setText(formatDuration(this.track.getDuration(), dur));

        // set buttons
        ImageView button = (ImageView) view.findViewById(R.id.imgSelectTrack);
        // The select and graph buttons are available only for existing tracks.
        if (this.isNewTrack) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTrack();
                }
            });
        }

        button = (ImageView) view.findViewById(R.id.imgGragh);
        if (this.isNewTrack) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTrackGraph();
                }
            });
        }

        this.shareCheck = (CheckBox) view.findViewById(R.id.chkShare);
        // Shown only for new tracks. Its state is passed to onTrackSaved as the share flag.
        this.shareCheck.setVisibility(this.isNewTrack ? View.VISIBLE : View.GONE);

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(view);
        // The builder is set non-cancelable, but the created dialog's cancel flags are set again
        // below based on isNewTrack.
        builder.setCancelable(false);
        // No listener here, because onShow installs saveTrack so that a failed check does not
        // close the dialog.
        builder.setPositiveButton(R.string.label_ok, null);
        // A new track with showResume gets Resume, or no negative button at all when hideResume is
        // set. Every other case, including a new track with showResume false, gets Cancel.
        if (this.isNewTrack && this.showResume) {
            if (!this.hideResume) {
                builder.setNegativeButton(R.string.label_resume, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resumeTrack();
                    }
                });
            }
        } else {
            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    cancelEdit();
                }
            });
        }
        // The neutral button's listener here is replaced in onShow.
        if (this.showDelete) {
            builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    confirmDelete();
                }
            });
        }
        if (this.isNewTrack) {
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    // For new tracks, returning true consumes the back key's release.
                    return keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP;
                }
            });
        }

        // set dialog icon and title
        int adv = track.getAdvType();
        if (adv == 0) {
            adv = track.getActType();
        }
        String iconName = "activity_" + adv + "_" + track.getTrackTypeDif() + "_adv_loc";
        int icon = this.activity.getResources().getIdentifier(iconName, "drawable", this.activity.getPackageName());
        View title = DialogTitles.createTitleView(inf, icon, track.getName());
        builder.setCustomTitle(title);

        final AlertDialog dialog = builder.create();
        // New tracks cannot be closed by back or by a touch outside the dialog.
        dialog.setCancelable(!this.isNewTrack);
        dialog.setCanceledOnTouchOutside(!this.isNewTrack);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d1) {
                // replace the save button handler so the dialog stays open on invalid input
                final AlertDialog dlg = (AlertDialog) d1;
                // Buttons exist only once the dialog is shown, which is why they are rewired here.
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        saveTrack();
                    }
                });
                // keep the dialog open while the delete confirmation is shown
                b = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (confirmDelete()) {
                            d1.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onColorReset() {
    }

    @Override
    public void onColorPicked(int newColor) {
        // Updates both the track and the preview.
        setTrackColor(newColor);
    }

    public void setListener(TrackEditListener listener) {
        this.listener = listener;
    }

    public void setTrack(Track track, boolean isNewTrack) {
        // Leaves isStopped false.
        this.setTrackOptions(track, isNewTrack, false);
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog reads track straight
     * away.
     */
    public void setTrackOptions(Track track, boolean isNewTrack, boolean isStopped) {
        this.track = track;
        this.isNewTrack = isNewTrack;
        this.isStopped = isStopped;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity implements the listener, it replaces any listener set earlier
            // through setListener, since attach happens when the dialog is shown.
            if (activity instanceof TrackEditListener) {
                this.listener = (TrackEditListener) activity;
            }
        } catch (ClassCastException e) {
        }
    }

    public void setHideResume(boolean hide) {
        this.hideResume = hide;
    }

    //<editor-fold desc="public void setButtons(boolean showResume, boolean showDelete)">
    public void setButtons(boolean showResume, boolean showDelete) {
        this.showResume = showResume;
        this.showDelete = showDelete;
    }
//</editor-fold>

    //<editor-fold desc="public void onDismiss(DialogInterface dialog)">
    @Override
    public void onDismiss(DialogInterface dialog) {
        // This keeps orientation locked and the fragment attached until the empty-name alert is
        // closed.
        if (!this.canDismiss) {
            return;
        }
        Shared.unlockOrientation(this.activity);
        super.onDismiss(dialog);
    }
    //</editor-fold>

    public interface TrackEditListener {
        /**
         * Each callback gets the same Track instance, already changed by the dialog's controls.
         */
        public abstract void onTrackSelected(Track track);

        public abstract void onTrackSaved(Track track, boolean share);

        public abstract void onTrackDeleted(Track track);

        public abstract void onTrackResumed(Track track);

        public abstract void onTrackCancelled(Track track);
    }
}
