/*
 * Settings screen that shows the signed-in account and the location-sharing options, and lets the
 * user add or remove that account. setupPreferences looks up the preferences and calls
 * refreshAccountState, which stores the UserAccount singleton in the account field. That field
 * sets the account entry's title, whether the sharing controls are enabled, and what tapping the
 * entry does. With no account, a tap starts the authentication activity, and a successful result
 * refreshes the screen. With an account, a confirmation leads to removeAccount, which deletes the
 * system account, clears the singleton, asks the server to drop this device and refreshes again.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.authentication.AccountConstants;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.PositionUploader;
import sollerix.lib.utils.DialogTitles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONObject;

public class PreferenceAccount extends PreferencesFragment {

    /**
     * Snapshot of UserAccount.getInstance() taken by refreshAccountState; null means no one is
     * signed in, which switches the entry to its add state and disables all sharing controls.
     */
    private UserAccount account;
    /**
     * Preferences singleton read for the share flag, condition and interval; it is assigned at the
     * start of setupPreferences, before any update helper reads it.
     */
    private Preferences preferences2;

    private Preference editAccountPref;
    private CheckBoxPreference shareLocationPref;
    private ListPreference shareLocationConditionPref;
    private ListPreference shareLocationIntervalPref;


    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_account;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Only the changed setting's summary or enabled state is redone, but the uploader reload
        // below runs for every key, including keys not listed here.
        if (key.equals("shareLocation")) {
            updateLocationControls();
        } else if (key.equals("shareLocationCondition")) {
            updateTrackingWhenSummary();
        } else if (key.equals("shareLocationInterval")) {
            updateIntervalSummary();
        }

        PositionUploader.loadSettings();
    }

    @Override
    protected void setupPreferences() {
        preferences2 = Preferences.getInstance();

        editAccountPref = findPreference("edit_account");
        editAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAccountOptions();
                return true;
            }
        });

        shareLocationPref = (CheckBoxPreference) findPreference("shareLocation");
        shareLocationConditionPref = (ListPreference) findPreference("shareLocationCondition");
        shareLocationIntervalPref = (ListPreference) findPreference("shareLocationInterval");

        // Must run after the three sharing preferences are looked up, because it updates all of
        // them.
        refreshAccountState();
    }


    private void refreshAccountState() {
        account = UserAccount.getInstance();

        if (account == null) {
            editAccountPref.setTitle(R.string.prefs_account_add);
            editAccountPref.setSummary(R.string.prefs_account_add_desc);
        } else {
            // Joining and then trimming keeps the title tidy when one name part is empty, e.g.
            // first name "Ann" and an empty last name give "Ann" rather than "Ann ".
            String name = (account.getFirstName() + " " + account.getLastName()).trim();

            editAccountPref.setTitle(name);
            editAccountPref.setSummary(account.getMail());
        }

        updateTrackingWhenSummary();
        updateIntervalSummary();
        updateLocationControls();
    }

    /**
     * Without an account all three controls are disabled. With one, the checkbox is enabled and
     * the condition and interval lists follow the stored share flag, so unticking sharing greys
     * them out.
     */
    private void updateLocationControls() {
        if (account == null) {
            shareLocationPref.setEnabled(false);
            shareLocationConditionPref.setEnabled(false);
            shareLocationIntervalPref.setEnabled(false);

            return;
        }

        shareLocationPref.setEnabled(true);

        boolean enableUpload = preferences2.isShareLocation();

        shareLocationConditionPref.setEnabled(enableUpload);
        shareLocationIntervalPref.setEnabled(enableUpload);
    }


    private void showAccountOptions() {
        if (account == null) {
            Intent intent = new Intent(getActivity(), ActivityAuthentication.class);

            intent.putExtra("args_from_settings", true);

            // Request code 10002 must match the check in onActivityResult, or the screen will not
            // refresh after sign-in.
            startActivityForResult(intent, 10002);
        } else {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            // Yes leads to removeAccount; No has no listener and only closes the dialog.
            new AlertDialog.Builder(getActivity())
                    .setMessage("\n" + getString(R.string.msg_remove_acount) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeAccount();
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
                    .show();
        }
    }

    private void removeAccount() {
        // The token flag is reset first, so it is cleared even when no matching system account is
        // found below.
        Preferences.setFirebaseTokenValidated(false);

        // The name is read from the field here because the local Account variable declared below
        // shadows the field for the rest of the method.
        String accountName = account.getAccountName();

        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccountsByType(AccountConstants.getAccountType());
        Account account = null;

        // Picks the system account of this app's type whose name matches; with no match the method
        // returns and nothing else changes.
        for (Account a : accounts) {
            if (a.name.equals(accountName)) {
                account = a;
                break;
            }
        }

        if (account == null) {
            return;
        }

        // Removal is asynchronous; with a null handler, AccountManager delivers the callback on
        // the main thread, where the preferences can be updated.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                try {
                    // The singleton is cleared, the server is told and the screen is refreshed
                    // only when removal reports true; otherwise the screen stays as it was.
                    if (future.getResult()) {
                        UserAccount.clearInstance();

                        removeDevice(accountName);
                        // Runs after clearInstance, so the refresh reads a null account, puts the
                        // entry back in its add state and disables the sharing controls.
                        refreshAccountState();
                    }
                } catch (Exception e) {
                }
            }

        }, null);
    }

    /**
     * Posts a removeDevice request for the given account name, carrying this device's Android ID,
     * to the account URL from the app config; the callback only parses the reply and prints any
     * exception.
     */
    private void removeDevice(String account) {
        JsonRequest request = new JsonRequest(account, "removeDevice");

        request.put("deviceId", DeviceIdentifier.getAndroidId());

        WebClient client = new WebClient();

        client.setCallback(new WebClient.ResponseCallback() {
            @Override
            public void onResponse(WebResponse response) {
                try {
                    if (response.getStatus() == WebResponse.StatusCodeType.OK) {
                        JSONObject json = new JSONObject(response.getBody());
                        String status = json.getString("response");

                        if (status.equals("ok")) {
                        } else if (status.equals("error")) {
                            int length = json.getString("message").length();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        client.requestWithParams(Shared.AppConfig.getAccountConfig().getUrl(), request);
    }


    /**
     * Maps stored condition 0 or 1 to its label; any other value leaves id at 0, so the summary is
     * formatted with an empty string.
     */
    private void updateTrackingWhenSummary() {
        int id = 0;

        switch (preferences2.getShareLocationCondition()) {
            case 0:
                id = R.string.tracking_upload_when_1;
                break;

            case 1:
                id = R.string.tracking_upload_when_2;
                break;
        }

        String value = id == 0 ? "" : getString(id);

        shareLocationConditionPref.setSummary(formatSummary(R.string.prefs_tracking_when_desc, value));
    }

    /**
     * Stored intervals 1, 5, 10, 15, 30, 60, 300 and 600 each have a label, the last two written
     * as 5 * 60 and 10 * 60. For example, 300 picks the _300 string, while an unlisted value such
     * as 20 puts an empty value into the summary.
     */
    private void updateIntervalSummary() {
        int id = 0;

        switch (preferences2.getShareLocationInterval()) {
            case 1:
                id = R.string.tracking_upload_time_interval_1;
                break;

            case 5:
                id = R.string.tracking_upload_time_interval_5;
                break;

            case 10:
                id = R.string.tracking_upload_time_interval_10;
                break;

            case 15:
                id = R.string.tracking_upload_time_interval_15;
                break;

            case 30:
                id = R.string.tracking_upload_time_interval_30;
                break;

            case 60:
                id = R.string.tracking_upload_time_interval_60;
                break;

            case 5 * 60:
                id = R.string.tracking_upload_time_interval_300;
                break;

            case 10 * 60:
                id = R.string.tracking_upload_time_interval_600;
                break;
        }

        String value = id == 0 ? "" : getString(id);

        shareLocationIntervalPref.setSummary(formatSummary(R.string.prefs_tracking_upload_interval_desc, value));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the sign-in started in showAccountOptions refreshes the
        // screen and reloads the uploader settings; a cancelled sign-in changes nothing.
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            refreshAccountState();
            PositionUploader.loadSettings();
        }
    }
}
