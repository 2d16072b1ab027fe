/*
 * Keeps two cache files in the storage base directory, one per app type: a text blob of user data
 * and a JSON list of the user's remote files. The JSON is parsed into a DownloadList of
 * DownloadItem entries. Each entry maps a name to a URL and to a local file whose name starts with
 * the app type. Each item downloads its URL into that local file on the calling thread, then calls
 * a CompletionListener whether or not the transfer worked. Reads return null when a file is
 * missing or unreadable, and writes skip empty content and ignore I/O errors.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.utils.IOUtils;

public class DownloadCache {

    /**
     * Read user data from cache
     * @return User data
     */
    public static String readUserData() {
        // Lines are joined with a break marker, so the result carries HTML breaks instead of the
        // file's own newlines.
        return readFile(userDataFile(), true);
    }

    /**
     * Gets text file content as string.
     *
     * @param file Text file to read
     * @return String
     */
    private static String readFile(File file, boolean replaceWithBreak) {
        // A missing file gives null, while an existing empty file gives an empty string, so
        // callers can tell never-cached from empty.
        if (!file.exists()) {
            return null;
        }
        String line = null;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            // readLine drops line terminators, so lines a and b give "a</br>b</br>" with the flag
            // set and "ab" without it; the marker also follows the last line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (replaceWithBreak) {
                    sb.append("</br>");
                }
            }
            fileInputStream.close();
            reader.close();
            return sb.toString();
        } catch (Exception ex) {
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(fileInputStream);
        }
        // Reached only when reading throws, so a read error is reported as null, the same as a
        // missing file.
        return null;
    }

    private static void writeFile(File file, String fileContent) {
        // This check comes before the delete below, so null or empty content leaves any existing
        // file untouched.
        if (fileContent == null || fileContent.length() == 0) {
            return;
        }
        if (file.exists()) {
            file.delete();
        } else {
            // Parent directories are created only for a new file; an existing file's directory is
            // already there.
            file.getParentFile().mkdirs(); // Make sure destination exists
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the platform default charset, the same default that readFile's
            // InputStreamReader decodes with.
            fos.write(fileContent.getBytes());
            fos.close();
        } catch (Exception ex) {
            // ignore exception
        }
    }

    /**
     * Save user data to cache
     * @param data User data
     */
    public static void saveUserData(String data) {
        File file = userDataFile();
        // Deleting here matters for null or empty data: writeFile returns early for those, so the
        // old user data is cleared rather than kept.
        if (file.exists()) {
            file.delete();
        } else {
            file.getParentFile().mkdirs(); // Make sure destination exists
        }
        writeFile(file, data);
    }

    /**
     * Save remote files to cache
     * @param userFiles User files
     */
    public static void saveUserFiles(JSONObject userFiles) {
        File file = userFilesFile();
        // The delete comes before the null check, so passing null clears the cached list.
        if (file.exists()) {
            file.delete();
        }
        if (userFiles == null) {
            return;
        }
        writeFile(file, userFiles.toString());
    }

    /**
     * Load remote files from cache
     * @return User files
     */
    public static DownloadList loadUserFiles() {
        // The list is read without break markers so that the text stays parseable JSON.
        String content = readFile(userFilesFile(), false);
        if (content == null || content.length() == 0) {
            // A missing, unreadable or empty cache gives null rather than an empty list.
            return null;
        }

        return new DownloadList(content);
    }

    private static File userDataFile() {
        return fileFor("user");
    }

    private static File userFilesFile() {
        return fileFor("user_files");
    }

    /**
     * Build storage file.
     *
     * @param baseName Base name of file
     * @return The storage file
     */
    private static File fileFor(String baseName) {
        File base = new File(StorageDirs.getBaseDir());
        // For example, base name user with app type T gives user_T.dat, so each app type keeps its
        // own cache.
        return new File(base, baseName + "_" + Shared.AppConfig.getAppType() + ".dat");
    }

    /**
     * Interface responsible to handle download completion event.
     * Listener must be passed as argument to download action.
     */
    public interface CompletionListener {

        /**
         * Download completion event.
         */
        void onComplete();
    }

    /**
     * Class responsible to handle user remote files list
     */
    public static class DownloadList extends ArrayList<DownloadItem> {

        /**
         * Constructor
         * @param json JSON object to parse
         */
        DownloadList(String json) {
            // Expects an object whose values are objects with name and file strings; the outer
            // keys are only iterated, so entry order follows JsonKeys.
            if (json == null || json.length() == 0) {
                return;
            }

            try {
                JSONObject root = new JSONObject(json);
                for (String rootKey : new JsonKeys(root.keys())) {
                    JSONObject rootObj = root.getJSONObject(rootKey);
                    // The file field is passed as the item's URL; the local file is derived from
                    // name instead.
                    super.add(new DownloadItem(rootObj.getString("name"), rootObj.getString("file")));
                }
            }catch (Exception ex){
                // A parse error stops the loop but keeps the entries added before it, so a partly
                // bad document gives a shorter list.
                ex.printStackTrace();
            }
        }

        /**
         * Checks whether any of the download files exists.
         *
         * @return True or false
         */
        public boolean anyFileExists() {
            // Only existence is checked, not size or completeness; an empty list gives false.
            for (DownloadItem item : this) {
                if (item.file.exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Class responsible to handle remote file data.
     */
    public static class DownloadItem {

        private String name;
        private String url;
        private File file;

        /**
         * Constructor
         *
         * @param name File name
         * @param url  File url
         */
        DownloadItem(String name, String url) {
            this.name = name;
            this.url = url;
            // The local path is the base dir, a separator, the app type, an underscore and the
            // name from the parsed list. Because name may contain separators or .. segments,
            // download checks the resolved path with isInsideBaseDir before writing.
            this.file = new File(StorageDirs.getBaseDir() + File.separator + Shared.AppConfig.getAppType() + "_" + name);
        }

        /**
         * Report completion to caller.
         *
         * @param listener Completion listener.
         */
        private void notifyDone(CompletionListener listener) {

            // The listener is optional; null simply skips the notification.
            if (listener == null) {
                return;
            }
            listener.onComplete();
        }

        public String getName() {
            return this.name;
        }

        /**
         * Checks whether the local file lies within the storage directory.
         *
         * @return True or false
         */
        private boolean isInsideBaseDir() {
            try {
                // Canonical forms resolve .. segments and symbolic links, so the comparison uses
                // real locations on both sides.
                File base = new File(StorageDirs.getBaseDir() + File.separator).getCanonicalFile();
                // Walks up from the file's parent, so a file in any nested subfolder of the base
                // also counts as inside.
                for (File dir = this.file.getCanonicalFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
                    if (dir.equals(base)) {
                        return true;
                    }
                }
            } catch (IOException e) {
            }
            // An I/O error while resolving the paths counts as outside, which stops the download.
            return false;
        }

        /**
         * Executes file download.
         * Must run asynchronously.
         */
        public void download(CompletionListener listener) {
            // Every exit path still calls notifyDone, so the listener is told in each case.
            // Completion does not mean success; callers check the file.
            if (!Preferences.getInstance().canUseNetwork()) {
                this.notifyDone(listener);
                return;
            }
            if (!this.isInsideBaseDir()) {
                this.notifyDone(listener);
                return;
            }
            Preferences preferences = Preferences.getInstance();
            HttpURLConnection conn = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            boolean completed = false;
            try {
                // Open connection
                conn = WebClient.openConnection(new URL(this.url),
                        preferences.getConnectionTimeOut(),
                        preferences.getScriptTimeOut(),
                        WebClient.ActionType.None);
                conn.connect();
                int code = conn.getResponseCode();
                // Any status other than 200 ends before the output file is opened, so an existing
                // local file is kept.
                if (code != HttpURLConnection.HTTP_OK) {
                    this.notifyDone(listener);
                    return;
                }
                inputStream = conn.getInputStream();
                // Opening the stream truncates an existing file, so from here a failed transfer
                // would leave a partial file.
                outputStream = new FileOutputStream(this.file);
                byte[] buf = new byte[2048];
                for (int len; (len = inputStream.read(buf)) != -1; ) {
                    outputStream.write(buf, 0, len);
                }
                // This is set before scanFile, so an error during scanning does not delete a fully
                // written file.
                completed = true;
                FileUtils.scanFile(this.file);
            } catch (Exception ex) {
            } finally {
                // Close input/output stream and disconnect connection
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A non-null outputStream means the file was opened and possibly truncated. An
            // unfinished copy is deleted so that no partial file makes anyFileExists return true.
            if (!completed && outputStream != null) {
                this.file.delete();
            }
            // Called only after streams and connection are closed, so the listener sees the final
            // file state.
            this.notifyDone(listener);
        }

        public File getFile() {
            return this.file;
        }
    }
}
