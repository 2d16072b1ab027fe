/*
 * Fetches a remote image once into a local cache file and reads cached files back. The constructor
 * works out a source URL, a lowercase key and a local path. download() does nothing if the file
 * already exists; otherwise it streams the HTTP body to that path, optionally behind a four-byte
 * signature. readCachedFile() strips that signature when present, so files written with or without
 * it read the same.
 */
package sollerix.lib.imagecache;

import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleDefaults;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CachedImage
{
    // Header written in front of downloaded data to mark cached files
    public static final byte[] signature = { 0x0f, 0x14, 0x19, 0x1e };


    private String address = "";
    private String fragment = "";
    private String sourceUrl = "";
    /**
     * Lowercased address; CachedImageList compares it to keep one entry per address regardless of
     * case.
     */
    private String key = "";
    /**
     * Set once the file is known to exist locally, so later download() calls return at once.
     */
    private boolean downloaded = false;
    private boolean withHeader;
    private String localPath = "";



    public CachedImage(String address, String sourceUrl, boolean withHeader)
    {
        // A null address leaves every field at its default: empty strings and no header.
        if (address == null)
            return;

        this.withHeader = withHeader;

        int pos = address.indexOf("#");

        // Only a '#' after the first character splits off a fragment, so a leading '#' stays in
        // the address; the raw fragment is kept if decoding yields an empty string.
        if (pos > 0)
        {
            fragment = address.substring(pos + 1);
            address = address.substring(0, pos);

            String decoded = WebClient.urlDecode(fragment);

            if (decoded.length() > 0)
                fragment = decoded;
        }

        this.sourceUrl = sourceUrl;
        this.address = address;

        // A source URL ending in "/" acts as a base: address "img/a.jpg#x" with base "base/" gives
        // source "base/img/a.jpg" and fragment "x".
        if (this.sourceUrl != null && this.sourceUrl.endsWith("/"))
            this.sourceUrl = sourceUrl + address;

        key = address.toLowerCase(LocaleDefaults.getDefaultLocale());
        localPath = StorageDirs.getCacheFile(address).getAbsolutePath();
    }

    public CachedImage(String address, String sourceUrl)
    {
        this(address, sourceUrl, true);
    }

    public CachedImage(String absoluteUrl)
    {
        // The source URL is null here, so download() cannot fetch until setSourceUrl() is called,
        // unless the file is already cached.
        this(absoluteUrl, null);
    }

    public CachedImage(AdventurePhoto photo)
    {
        // Photos use their address as the source URL and the adventure's photo file as the local
        // path; withHeader stays false, so no signature is written.
        address = photo.getAddress();
        this.sourceUrl = address;
        key = address.toLowerCase(LocaleDefaults.getDefaultLocale());

        File f = Adventure.getAdventurePhoto(photo, false);
        this.localPath = f.getAbsolutePath();
    }

    public static byte[] readCachedFile(File file)
    {
        if (!file.exists())
            return null;

        // Get the content as byte array:
        int length = (int)file.length();
        byte[] bytes = new byte[length];
        FileInputStream in = null;
        BufferedInputStream bi = null;

        try
        {
            in = new FileInputStream(file);
            bi = new BufferedInputStream(in);
            bi.read(bytes, 0, length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (bi != null)
            {
                try { bi.close(); } catch (IOException e) {}
            }
            if (in != null)
            {
                try { in.close(); } catch (IOException e) {}
            }
        }

        // A missing or empty file gives null.
        if (bytes.length == 0)
            return null;

        boolean sign = true;

        for (int i = 0 ; i < signature.length ; i += 1)
        {
            if (i >= bytes.length || bytes[i] != signature[i])
            {
                sign = false;
                break;
            }
        }

        // A file that starts with the signature loses those four bytes: a 10-byte cached file
        // yields 6 bytes.
        if (sign)
        {
            byte[] newBytes = new byte[bytes.length - signature.length];

            for (int i = 0 ; i < newBytes.length ; i += 1)
            {
                newBytes[i] = bytes[i + signature.length];
            }

            return newBytes;
        }

        return bytes;
    }

    public String getFragment()
    {
        return fragment;
    }

    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    public String getKey()
    {
        return key;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public void download()
    {
        if (downloaded)
            return;

        File file = new File(localPath);

        if (file.exists())
        {
            // An existing SVG is deleted and fetched again; any other existing file counts as
            // downloaded.
            if (address.toLowerCase().endsWith(".svg"))
            {
                file.delete();
            }
            else
            {
                downloaded = true;
                return;
            }
        }

        Preferences preferences = Preferences.getInstance();

        if (!preferences.canUseNetwork() || sourceUrl == null)
            return;

        // Only spaces are escaped before the URL is built.
        String url = sourceUrl.replaceAll(" ", "%20");
        HttpURLConnection ucon = null;
        OutputStream os = null;
        InputStream is = null;

        try
        {
            ucon = WebClient.openConnection(
                new URL(url),
                preferences.getConnectionTimeOut(),
                preferences.getScriptTimeOut(),
                WebClient.ActionType.None);

            ucon.connect();

            // A non-OK status returns before the file is opened, so no file is created; finally
            // still disconnects.
            if (ucon.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;

            is = ucon.getInputStream();
            // Addresses may name a sub folder, e.g. "img/a.jpg".
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);

            if (withHeader)
                os.write(signature, 0, signature.length);

            byte[] buffer = new byte[2048];
            int array = 0;

            while ((array = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, array);
            }

            FileUtils.scanFile(file);

            downloaded = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (os != null)
                    os.close();

                if (is != null)
                    is.close();
            }
            catch (IOException e) {}

            // A failure after the output file was opened removes the partial file, so a later
            // exists() check cannot take it for a finished download.
            if (!downloaded && os != null)
                file.delete();

            if (ucon != null)
                ucon.disconnect();
        }
    }
}
