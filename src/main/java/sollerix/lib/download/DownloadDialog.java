/*
 * Shows a non-cancelable progress dialog that runs a fixed chain of background downloads for one
 * DownloadType: the requested file, then per-language info files, then per-language user manuals,
 * then the site list. Each AsyncTask returns null on success, and its onPostExecute then starts
 * the next task. A non-null result is an error message, which goes to the listener and dismisses
 * the dialog; the last stage calls finishDownload instead. setDownloadType must run before the
 * dialog is created, because onCreateDialog reads the type and starts the chain, and the
 * VersionChecker flags it stores decide whether the later stages fetch anything. The Cancel button
 * stops every task still referenced and tells the listener.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonWrapper;
import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.imagecache.CachedImageList;
import sollerix.lib.maps.data.adventures.HtmlPoiList;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.RegionList;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteXmlParser;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleDefaults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadDialog extends DialogFragment
{
    /**
     * Language codes that getDownloadLanguages matches against the default locale's language.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"en", "el", "fr"};

    private DownloadListener listener;
    /**
     * Version checker taken in setDownloadType. Its flags decide whether the info, manual and site
     * stages download anything; while it is null, those stages run unconditionally.
     */
    private VersionChecker appSession;
    /**
     * Type being downloaded. It must be set through setDownloadType before onCreateDialog runs,
     * since the dialog title and the first task read it.
     */
    private DownloadType downloadType;
    private FileTask fileTask;
    private InfoTask infoTask;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private View contentView;
    private SiteTask siteTask;
    private ManualTask manualTask;
    /**
     * Checked at the start of the info, manual and site tasks, which return null at once when it
     * is true and so pass straight on to the next stage.
     */
    private boolean cancelled;
    private Activity activity;

    /**
     * Implemented by the host activity; onAttach picks it up by casting, and all callbacks are
     * skipped when the activity does not implement it.
     */
    public interface DownloadListener
    {
        void onDownloadComplete(DownloadType downloadType);
        void onDownloadError(String error);
        void disablePermanentMenuKey();
    }

    /**
     * Notifies listener of error and destroys the fragment
     */
    private void notifyError(String error)
    {
        // Listener is null when the host activity does not implement DownloadListener, so the
        // error is then only closed out by dismissing.
        if (listener != null)
            listener.onDownloadError(error);
        dismiss();
    }

    /**
     * Returns languages to download for
     */
    private String[] getDownloadLanguages()
    {
        // Always yields two languages, English first. For example, a default locale of "fr" gives
        // {"en", "fr"}. Both "el" and an unsupported language such as "de" give {"en", "el"},
        // because an unmatched language falls back to "en" and "en" is paired with "el".
        Locale locale = LocaleDefaults.getDefaultLocale();
        String language = locale.getLanguage().toLowerCase(locale);
        String result = "";
        for (String lang : SUPPORTED_LANGUAGES)
        {
            // Entries longer than two characters are compared by their first two letters only, to
            // match the two-letter locale language.
            if (lang.length() > 2)
                lang = lang.substring(0, 2);
            if (lang.equals(language))
                result = lang;
        }
        // No supported language matched the locale.
        if (result.length() == 0)
            result = "en";
        if (result.equals("en"))
            return new String[] {"en", "el"};
        else
            return new String[] {"en", result};
    }

    /**
     * Called when cancel is clicked
     */
    private void cancelTasks()
    {
        // Every task field that is still non-null is cancelled, including a task that has already
        // finished. Calling cancel on a finished AsyncTask has no effect, so this step is
        // harmless.
        if (fileTask != null)
        {
            fileTask.cancelDownload();
            fileTask = null;
        }
        if (infoTask != null)
        {
            infoTask.cancelDownload();
            infoTask = null;
        }
        if (manualTask != null)
        {
            manualTask.cancelDownload();
            manualTask = null;
        }
        if (siteTask != null)
        {
            siteTask.cancelDownload();
            siteTask = null;
        }
        // Dismisses before the listener is told, so the dialog is gone whatever the listener does.
        dismiss();
        notifyCancelled();
    }

    /**
     * Starts InfoTask
     */
    private void startInfoDownload(DownloadType downloadType)
    {
        // Each stage switches the bar to indeterminate and changes the label; the task's own
        // progress updates make it determinate again.
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_info);
        infoTask = new InfoTask(activity, downloadType);
        infoTask.execute();
    }

    /**
     * Starts ManualTask
     */
    private void startHelpDownload(DownloadType downloadType)
    {
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_help);
        manualTask = new ManualTask(activity, downloadType);
        manualTask.execute();
    }

    /**
     * Starts SiteTask
     */
    @SuppressWarnings("unchecked")
    private void startSiteDownload(DownloadType downloadType)
    {
        progressBar.setIndeterminate(true);
        descriptionView.setText(R.string.label_wait_server_site);
        siteTask = new SiteTask(activity, downloadType);
        siteTask.execute();
    }

    /**
     * Notifies listener of completing download and destroys the fragment
     */
    private void finishDownload(DownloadType downloadType)
    {
        // Reached only from SiteTask, the last stage of the chain.
        if (listener != null)
            listener.onDownloadComplete(downloadType);
        dismiss();
        // Reloads the POI list after the dialog is dismissed, so that it picks up the newly
        // downloaded info files.
        HtmlPoiList.reload();
    }

    /**
     * Notifies listener about cancellation
     */
    private void notifyCancelled()
    {
        // Cancellation is reported through disablePermanentMenuKey rather than through
        // onDownloadError.
        if (listener != null)
            listener.disablePermanentMenuKey();
        dismiss();
    }

    /**
     * Class for downloading help files from the web
     */
    private class ManualTask extends AsyncTask<Void, Integer, String>
    {
        private DownloadType downloadType;
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        /**
         * Both timeouts are read from Preferences once, when the task is built; a change made
         * during the download does not affect it.
         */
        private int connectTimeout;
        private int readTimeout;

        public ManualTask(Activity activity, DownloadType downloadType)
        {
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Runs only when no version checker is set or its help-update flag is on. Otherwise
            // the task returns null and the chain moves straight on to the site stage.
            if (appSession == null || appSession.getFlags().getHelpUpdate())
            {
                if (cancelled)
                    return null;

                // Downloads one manual per language, so progress moves in steps: with two
                // languages it goes to 50, then 100.
                String[] languages = getDownloadLanguages();
                OutputStream output = null;
                InputStream input = null;
                try
                {
                    int i = 0;
                    boolean failed = false;
                    for (String language : languages)
                    {
                        // The same file name is used for the local copy in the download directory.
                        String filename = "user_manual_" + language + ".dat";
                        URL url = new URL("http://maps-server.example/topoguide_apps/user_manual/" + filename);
                        if (appSession != null)
                        {
                            // A non-empty path pattern from the version checker replaces the
                            // default location.
                            String remoteFile = appSession.getRemote().getPathPattern();
                            if (remoteFile != null && remoteFile.length() > 0)
                            {
                                // The pattern receives the language code through String.format; a
                                // pattern such as "manual_%s.dat" with "fr" becomes
                                // "manual_fr.dat".
                                remoteFile = String.format(remoteFile, language);
                                url = new URL("http://maps-server.example/" + remoteFile);
                            }
                        }

                        try
                        {
                            // Opened again for each language; the field always holds the latest
                            // connection, which is what cancelDownload and the finally block act
                            // on.
                            connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                            connection.connect();

                            // expect HTTP 200 OK, otherwise skip this language
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                                continue;

                            // Any earlier copy is deleted and rewritten, so an interrupted
                            // download leaves a partial file at this path.
                            File sdLocation = new File(StorageDirs.getDownloadDir() + File.separator + filename);
                            FileUtils.ensureDirectory(sdLocation);

                            // delete existing file if present
                            if (sdLocation.exists())
                                sdLocation.delete();

                            // download the file
                            if (input != null)
                                input.close();
                            // Streams from the previous language are closed before new ones are
                            // opened, because only the last pair is closed by the finally block.
                            if (output != null)
                                output.close();
                            input = connection.getInputStream();
                            output = new FileOutputStream(sdLocation);

                            byte data[] = new byte[2048];
                            int count;
                            while ((count = input.read(data)) != -1)
                            {
                                // A cancel while reading returns null without reaching
                                // onPostExecute, since AsyncTask calls onCancelled instead. The
                                // finally block still closes the output stream.
                                if (isCancelled())
                                {
                                    input.close();
                                    return null;
                                }
                                output.write(data, 0, count);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A failure affects only this language: the loop carries on, but the
                            // help version is not recorded at the end.
                            failed = true;
                        }

                        // A non-200 response goes through the continue above and skips this
                        // increment, so the bar then never reaches 100 for that run.
                        ++i;
                        publishProgress((i * 100) / languages.length);
                    }

                    // The version is recorded only if no language threw; a skipped non-200
                    // language does not count as a failure.
                    if (!failed)
                        VersionChecker.pushHelpVersion();
                }
                catch (Exception e)
                {
                    return e.getMessage();
                }
                finally
                {
                    // Closing errors are ignored, so a failure here never replaces a successful
                    // null result.
                    try
                    {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The partial wake lock keeps the CPU running while the screen is off. It is taken on
            // the UI thread before doInBackground starts, and released in onPostExecute or
            // onCancelled.
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // onPostExecute runs only for tasks that were not cancelled, so the lock taken in
            // onPreExecute is always still held here.
            wakeLock.release();
            wakeLock = null;

            // On success the chain continues with the site stage.
            if (result != null)
                notifyError(result);
            else
                startSiteDownload(downloadType);
        }

        @Override
        protected void onCancelled()
        {
            // Guarded because a cancel can arrive after onPostExecute has already released the
            // lock.
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }

        /**
         * Disconnects first so that a read blocked on the socket fails instead of waiting out the
         * read timeout, then requests cancellation with interruption.
         */
        public void cancelDownload()
        {
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception ignored)
                {
                }
            }
            super.cancel(true);
        }
    }

    /**
     * Class for downloading sites from the web
     */
    private class SiteTask extends AsyncTask
    {
        /**
         * Raw AsyncTask: the result comes back as Object and is cast to String in onPostExecute,
         * and progress values arrive as Integer inside Object[].
         */
        private DownloadType downloadType;
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        private int connectTimeout;
        private int readTimeout;

        public SiteTask(Activity activity, DownloadType downloadType)
        {
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(Object... params)
        {
            // Gated on the book-update flag, not a site-specific flag; with no version checker
            // set, the task always runs.
            if (appSession == null || appSession.getFlags().getBookUpdate())
            {
                if (cancelled)
                    return null;

                // Only the Sites application type has a site list. For any other type, the task
                // returns null and the dialog finishes at once.
                Shared.AppType appType = Shared.AppConfig.getAppType();
                if (appType != Shared.AppType.Sites)
                    return null;

                OutputStream output = null;
                InputStream input = null;
                try
                {
                    // The default map name supplies the server base. If it is null or empty,
                    // nothing is downloaded or parsed and the task succeeds with null.
                    String server = AppBase.getInstance().getDefaultMapName();
                    if (server != null && server.length() != 0)
                    {
                        String tag = Shared.AppConfig.getApplicationTag();
                        String filename = tag + ".xml";
                        // Base folder on the server for this application tag; the XML file and the
                        // img/ folder both sit under it.
                        String url = server + tag + "/";
                        // The local copy goes in the download directory and is deleted again after
                        // parsing.
                        File file = new File(StorageDirs.getDownloadDir() + File.separator + filename);
                        FileUtils.ensureDirectory(file);

                        // delete file if exists
                        if (file.exists())
                            file.delete();

                        // download errors fall through to parsing
                        try
                        {
                            // Any failure inside this inner try is swallowed, and parsing then
                            // reads whatever file is present, which may be missing or partial.
                            URL location = new URL(url + filename);
                            connection = WebClient.openConnection(location, connectTimeout, readTimeout, WebClient.ActionType.None);
                            connection.connect();

                            // A non-200 response ends the task with success and no parsing, so the
                            // existing sites stay in the database.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                                return null;

                            // A zero or unknown (-1) length both leave fileLength at or below
                            // zero, which turns off percent updates during the download.
                            int fileLength = connection.getContentLength();
                            if (fileLength == 0)
                                fileLength = -1;

                            // download file
                            input = connection.getInputStream();
                            output = new FileOutputStream(file);

                            byte data[] = new byte[2048];
                            int total = 0;
                            int count;
                            while ((count = input.read(data)) != -1)
                            {
                                if (isCancelled())
                                {
                                    input.close();
                                    return null;
                                }
                                output.write(data, 0, count);
                                // Example: 1000 bytes read of a 4000-byte file publishes 25.
                                if (fileLength > 0)
                                {
                                    total += count;
                                    publishProgress(total * 100 / fileLength);
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }

                        // start parsing
                        publishProgress(-2);
                        // An exception thrown by the parser is caught by the outer catch and
                        // returned as the error message.
                        RegionList regions = SiteXmlParser.parse(file);
                        // The XML is needed only for parsing, so it is removed right away.
                        if (file.exists())
                            file.delete();
                        // -2 and -3 are label codes for onProgressUpdate; the negative value also
                        // makes the bar indeterminate.
                        publishProgress(-3);

                        int regionCount = regions.size();
                        // With zero regions the old tables are left as they are; they are cleared
                        // only when new data is ready to replace them.
                        if (regionCount != 0)
                        {
                            CachedImageList loader = AppBase.getInstance().getLoader();
                            // Photo names in the site list are resolved against this img/ folder
                            // on the server.
                            String imageFolder = url + "img/";
                            RetryingDatabase database = DatabaseManager.getSitesSecondary();
                            // Both tables are emptied before the regions are saved, so the stored
                            // list is a full replacement rather than a merge.
                            database.execSql("delete from regions");
                            database.execSql("delete from sites");

                            int currentRegion = 0;
                            for (Region2 region : regions)
                            {
                                region.save(database);
                                // Photos are only queued on the image loader here; nothing is
                                // fetched inside this loop.
                                for (Site site : region.getSites())
                                {
                                    for (String photo : site.getPhotos())
                                        loader.addFromUrl(photo, imageFolder);
                                }
                                ++currentRegion;
                                // Progress is counted in regions: with 4 regions it publishes 25,
                                // 50, 75 and 100.
                                int progress = (currentRegion * 100) / regionCount;
                                publishProgress(progress);
                            }
                            // Closed only on the normal path; when an exception is thrown during
                            // saving, this line and the refresh are skipped.
                            database.close();
                            ActivitySites.refreshSites();
                        }
                    }
                }
                catch (Exception e)
                {
                    // The message goes to onPostExecute, which passes it to notifyError.
                    return e.getMessage();
                }
                finally
                {
                    try
                    {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            // Negative values are the stage codes published by doInBackground; other values are
            // percentages.
            int progress = (Integer) values[0];

            if (progress == -2)
                setLabel(R.string.label_wait_read_site);
            else if (progress == -3)
                setLabel(R.string.label_wait_save_site);

            // update progress
            setProgress(progress);
        }

        @Override
        protected void onPostExecute(Object resultObj)
        {
            // Null means success, which ends the chain through finishDownload.
            String result = (String) resultObj;
            wakeLock.release();
            wakeLock = null;

            if (result != null)
                notifyError(result);
            else
                finishDownload(downloadType);
        }

        @Override
        protected void onCancelled()
        {
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }

        public void cancelDownload()
        {
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception ignored)
                {
                }
            }
            super.cancel(true);
        }
    }

    /**
     * Class for downloading info files from the web
     */
    private class InfoTask extends AsyncTask<Void, Integer, String>
    {
        private DownloadType downloadType;
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        private int connectTimeout;
        private int readTimeout;

        public InfoTask(Activity activity, DownloadType downloadType)
        {
            this.activity = activity;
            this.downloadType = downloadType;
            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Gated on the map-update flag; with no version checker set, the info files are always
            // fetched.
            if (appSession == null || appSession.getFlags().getMapUpdate())
            {
                if (cancelled)
                    return null;

                // Server folder for this application tag, used both for the info files and as the
                // base for the image URLs found in them.
                String serverPath = "http://maps-server.example/topoguide_apps/" + Shared.AppConfig.getApplicationTag() + "/";
                CachedImageList loader = AppBase.getInstance().getLoader();

                // Clears any image URLs queued earlier; the URLs found after the separator below,
                // and later the site photos, refill it.
                loader.clear();
                // The size part of the file name comes from a string resource, so it can differ
                // between resource configurations.
                String size = activity.getString(R.string.info_size);
                // Only the remote name carries the version; the local file name below leaves it
                // out, so each new version overwrites the same local file.
                int version = Shared.AppConfig.getInfoVersion();

                String[] languages = getDownloadLanguages();

                OutputStream output = null;
                OutputStream fileOutput = null;
                InputStream input = null;
                try
                {
                    boolean failed = false;
                    for (String language : languages)
                    {
                        // Example: tag "app", version 3, size "large", language "en" gives
                        // "app_3_large_en.dat".
                        String filename = Shared.AppConfig.getApplicationTag() + "_" + version + "_" + size + "_" + language + ".dat";
                        try
                        {
                            URL url = new URL(serverPath + filename);
                            connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                            connection.connect();

                            // expect HTTP 200 OK, otherwise skip this language
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                                continue;

                            // published file size
                            int fileLength = connection.getContentLength();
                            // Zero is treated like an unknown length, so no percent is computed
                            // from it.
                            if (fileLength == 0)
                                fileLength = -1;

                            // download the file to memory
                            output = new ByteArrayOutputStream();
                            // Closes the previous language's input before this one's replaces it.
                            if (input != null)
                                input.close();
                            input = connection.getInputStream();

                            byte data[] = new byte[2048];
                            int total = 0;
                            int count;
                            while ((count = input.read(data)) != -1)
                            {
                                if (isCancelled())
                                {
                                    input.close();
                                    return null;
                                }
                                else if (fileLength > 0)
                                {
                                    total += count;
                                    publishProgress(total * 100 / fileLength);
                                }
                                output.write(data, 0, count);
                            }

                            // find the "-----" separator between the info data and the image urls
                            data = ((ByteArrayOutputStream) output).toByteArray();
                            // index stays -1 when there is no separator; the whole body is then
                            // saved and no image URLs are added.
                            int index = -1;
                            int len = data.length;
                            // Stopping at len - 5 keeps data[i + 4] inside the array; a body
                            // shorter than five bytes never matches.
                            for (int i = 0; i < len - 4; i++)
                            {
                                // Finds the first run of five '-' bytes; a longer run still
                                // matches at its first dash.
                                if (data[i] == '-' && (data[i + 1] == '-' && data[i + 2] == '-') && (data[i + 3] == '-' && data[i + 4] == '-'))
                                {
                                    index = i;
                                    break;
                                }
                            }

                            // save local file
                            String finalFile = Shared.AppConfig.getApplicationTag() + "_" + size + "_" + language + ".dat";
                            // Local name without the version, for example "app_large_en.dat", in
                            // the info directory.
                            File infoFile = new File(StorageDirs.getInfoDir() + File.separator + finalFile);
                            FileUtils.ensureDirectory(infoFile);

                            // delete local file if it exists
                            if (infoFile.exists())
                                infoFile.delete();

                            try
                            {
                                if (fileOutput != null)
                                    fileOutput.close();
                                fileOutput = new FileOutputStream(infoFile);
                                int size1;
                                // Only the bytes before the separator are written: for
                                // "ABC-----a.jpg" the file holds "ABC".
                                if (index < 0)
                                    size1 = len;
                                else
                                    size1 = index;
                                // A write failure marks the run as failed but still goes on to
                                // extract the image URLs.
                                fileOutput.write(data, 0, size1);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                failed = true;
                            }

                            // Example: "ABC-----a.jpg-----b.jpg" has index 3. The text after it,
                            // "a.jpg-----b.jpg", splits into "a.jpg" and "b.jpg", each queued
                            // relative to serverPath.
                            if (index >= 0)
                            {
                                // extract image urls after the separator
                                String text = new String(data, index + 5, len - index - 5, "UTF-8");
                                // Text is decoded as UTF-8 before splitting; an empty piece from a
                                // trailing separator is passed to the loader as well.
                                String[] urls = text.split("-----");
                                for (String photo : urls)
                                    loader.addFromUrl(photo, serverPath);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            failed = true;
                        }
                        // Reached after success or a caught failure, but not after a non-200 skip,
                        // which jumps back through the continue.
                        publishProgress(100);
                    }
                    // All languages must succeed for the book version to be recorded.
                    if (!failed)
                        VersionChecker.pushBookVersion();
                }
                catch (Exception e)
                {
                    // Reached only for errors outside the per-language try, which otherwise
                    // catches and logs failures.
                    return e.getMessage();
                }
                finally
                {
                    try
                    {
                        if (output != null)
                            output.close();
                        if (fileOutput != null)
                            fileOutput.close();
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            wakeLock.release();
            wakeLock = null;

            if (result != null)
                notifyError(result);
            else
                startHelpDownload(downloadType);
        }

        @Override
        protected void onCancelled()
        {
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }

        public void cancelDownload()
        {
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception ignored)
                {
                }
            }
            super.cancel(true);
        }
    }

    /**
     * Class for downloading the requested file from the web
     */
    private class FileTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Its sortKey field is used as the local file path and getUrl as the source.
         */
        private DownloadType downloadType;
        private PowerManager.WakeLock wakeLock;
        /**
         * Localized prefix for the HTTP status message returned on a non-200 response.
         */
        private String errorPrefix;
        private HttpURLConnection connection = null;
        private Activity activity;
        private int connectTimeout;
        private int readTimeout;

        public FileTask(Activity activity, DownloadType downloadType)
        {
            this.activity = activity;
            this.downloadType = downloadType;
            // The resource is read on the constructing thread, before the task runs.
            errorPrefix = activity.getString(R.string.msg_http_error);
            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String url;
            FileOutputStream output = null;
            InputStream input = null;
            UserAccount account = UserAccount.load();
            // Only a valid account with a non-empty display name asks the server for a key. All
            // other users download from the plain URL.
            if (account.isValid() && account.getDisplayName().length() > 0)
            {
                // registered users get a key from the server appended to the download url
                try
                {
                    // The encoded device identifier forms the last path segment of the
                    // registration request.
                    String did = DeviceIdentifier.getEncodedId(AppBase.getContext());
                    String accountUrl = "http://203.0.113.10:15084/api/" + Shared.AppConfig.getApplicationTag() + "/" + account.getDisplayName() + "/ios/register/" + did;
                    URL checkUrl = new URL(accountUrl);
                    connection = WebClient.openConnection(checkUrl, connectTimeout, readTimeout, WebClient.ActionType.None);
                    connection.connect();
                    input = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader;
                    StringBuffer buffer;
                    String line;

                    reader = new BufferedReader(new InputStreamReader(input));
                    buffer = new StringBuffer();
                    while ((line = reader.readLine()) != null)
                        buffer.append(line);
                    String response = buffer.toString();
                    // The key is the "ck" string in the JSON reply; a missing field or bad JSON
                    // ends up in the catch below.
                    String uid = new JsonWrapper(response).getString("ck");
                    connection.getResponseMessage();
                    // The key is added as an extra query parameter after "&". Example: "…?f=1"
                    // becomes "…?f=1&uuid=<key>".
                    url = params[0] + "&uuid=" + uid;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure in the key request falls back to the plain URL instead of
                    // failing the download.
                    url = params[0];
                }
                finally
                {
                    try
                    {
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            else
                url = params[0];

            try
            {
                // Opened with an extra true argument that the other tasks' connections do not
                // pass.
                connection = WebClient.openConnection(new URL(url), connectTimeout, readTimeout, WebClient.ActionType.None, true);
                connection.connect();

                // expect HTTP 200 OK, otherwise report the server's status
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return errorPrefix + " " + connection.getResponseCode() + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // Creates the parent directories for the target path before the file is deleted
                // and rewritten.
                FileUtils.ensureDirectoryForPath(downloadType.sortKey);
                File file = new File(downloadType.sortKey);

                // delete existing file if present
                if (file.exists())
                    file.delete();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(downloadType.sortKey);

                byte data[] = new byte[2048];
                // A long total keeps total * 100 from overflowing on large files; the cast to int
                // happens only after the division.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // Cancelled downloads leave a partial file at the target path.
                    if (isCancelled())
                    {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

            }
            catch (Exception e)
            {
                // The exception message becomes the error shown through notifyError; it may be
                // null, in which case onPostExecute takes it for success.
                return e.getMessage();
            }
            finally
            {
                try
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The wake lock is released before the next stage starts, and that stage acquires its
            // own.
            wakeLock.release();
            wakeLock = null;

            // On success the chain continues with the info files.
            if (result != null)
                notifyError(result);
            else
                startInfoDownload(downloadType);
        }

        @Override
        protected void onCancelled()
        {
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLock = null;
            }
        }

        public void cancelDownload()
        {
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception ignored)
                {
                }
            }
            super.cancel(true);
        }
    }

    /**
     * Called to create the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved for the tasks, which need it for wake locks, string resources and the system
        // service lookup.
        activity = getActivity();

        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.dialog_download, null);
        descriptionView = (TextView) contentView.findViewById(R.id.txtDescription);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        // All tasks publish percentages in the range 0..100, matching this maximum.
        progressBar.setMax(100);

        // Fails with a NullPointerException if setDownloadType was not called first.
        View titleView = DialogTitles.createDefaultTitleView(inflater, downloadType.groupName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        // The only way to close the dialog during a download, since back-press and outside touches
        // are disabled below.
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // cancel the download
                cancelTasks();
            }
        });
        builder.setCustomTitle(titleView);
        builder.setTitle(null);

        AlertDialog dialog = builder.create();

        // Leaves no way to dismiss the dialog that would skip cancelTasks and leave the tasks
        // running.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The chain starts only when all app flags are set. Otherwise the dialog appears with no
        // task running until the user cancels it.
        if (AppBase.getInstance().isAllFlagsSet())
        {
            fileTask = new FileTask(activity, downloadType);
            fileTask.execute(downloadType.getUrl());
        }

        return dialog;
    }

    /**
     * Sets the label on this dialog
     */
    public void setLabel(int label)
    {
        // Called from SiteTask's onProgressUpdate on the UI thread; descriptionView exists only
        // after onCreateDialog.
        descriptionView.setText(label);
    }

    /**
     * Sets the download type and determines if it is pending or complete
     */
    public void setDownloadType(DownloadType downloadType)
    {
        this.downloadType = downloadType;
        // The fetched checker is kept in appSession, so the tasks later check its flags instead of
        // running unconditionally.
        appSession = VersionChecker.getInstance();

        // initial determination of complete status
        downloadType.complete = appSession.getFlags().getBookUpdate();

        // One provider type always marks the download as pending; for all others, pending follows
        // the data-update flag.
        if (Shared.AppConfig.getProvider() == Shared.ProviderType.Ubicarta)
            downloadType.pending = true;
        else
            downloadType.pending = appSession.getFlags().getDataUpdate();
    }

    /**
     * Initial setup when the fragment is attached to an activity
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement DownloadListener leaves listener null, and callbacks
            // are then skipped.
            listener = (DownloadListener) activity;
        }
        catch (ClassCastException ignored)
        {
        }
    }

    /**
     * Sets progress for the internal progress bar
     */
    public void setProgress(int progress)
    {
        // Negative values, such as SiteTask's -2 and -3 stage codes, switch the bar to
        // indeterminate instead of being shown as a percentage.
        if (progress < 0)
            progressBar.setIndeterminate(true);
        else
        {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }
}
