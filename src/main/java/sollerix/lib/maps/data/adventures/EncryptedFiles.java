/*
 * Stores text in files masked with a two-byte XOR key placed behind CachedImage.signature, reads
 * such files back, and downloads photos into files that start with the same signature. A masked
 * file holds the signature, one byte 1, key k1, an extra key k3, key k2, and then the UTF-8 bytes
 * each XORed with k1 and k2. readEncrypted and writeEncrypted must keep these offsets in step. A
 * file without the signature is read as plain UTF-8.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import org.oscim.utils.IOUtils;

public class EncryptedFiles {
    private static int randomKey() {
        // Returns a key from 25 to 224, so it always fits in one written byte.
        return (new Random()).nextInt(200) + 25;
    }

    public static String readEncrypted(File path) {
        if (!path.exists()) return "";

        int fileSize = (int)path.length();
        byte[] buffer = new byte[fileSize];
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(path);
            bis = new BufferedInputStream(fis);
            bis.read(buffer, 0, fileSize);

        } catch (Exception e) {
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {}
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }

        // An empty or missing file yields an empty string rather than null.
        if (buffer.length == 0) return "";

        boolean hasSignature = true;
        for (int i = 0; i < CachedImage.signature.length; i++) {
            if (buffer[i] != CachedImage.signature[i]) {
                hasSignature = false;
                break;
            }
        }

        if (hasSignature) {
            // The offsets match writeEncrypted: the byte at +0 holds 1, k3 at +2 is not used here,
            // and the data starts at +4.
            byte k1 = buffer[CachedImage.signature.length + 1];
            byte k2 = buffer[CachedImage.signature.length + 3];
            int start = CachedImage.signature.length + 4;
            byte[] data = new byte[buffer.length - start];
            for (int i = 0; i < data.length; i++) {
                // XOR undoes itself. With k1 = 30 and k2 = 100 the mask is 122, so a stored 59
                // gives back 65 ('A'). Sign extension of the bytes does not change the low eight
                // bits that the cast keeps.
                data[i] = (byte)((int)buffer[start + i] ^ k1 ^ k2);
            }
            buffer = data;
        }

        String text = "";
        try {
            text = new String(buffer, "UTF-8");
        } catch (Exception e) {
            text = "";
        }

        return text;
    }

    public static boolean downloadPhoto(AdventurePhoto photo, File destination,
                                        int connectTimeout, int readTimeout) {
        // No download is tried when network use is off, and an existing destination counts as done
        // without being fetched again.
        if (!Preferences.getInstance().canUseNetwork()) return false;
        if (destination.exists()) return true;

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        // Spaces in the address are escaped by hand; other characters are passed on unchanged.
        String address = photo.getAddress().replace(" ", "%20");

        try {
            connection = WebClient.openConnection(new URL(address), connectTimeout, readTimeout, WebClient.ActionType.None);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[2048];
                int count;

                input = connection.getInputStream();
                output = new FileOutputStream(destination);
                output.write(CachedImage.signature, 0, CachedImage.signature.length);

                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }

                FileUtils.scanFile(destination);
                return true;
            }
            // A response other than OK is reported as handled, not as a failure
            return true;
        } catch (Exception e) {
            // Only a file this method has started writing is deleted. A failure before the file is
            // opened leaves nothing behind and returns false.
            if (output != null) {
                IOUtils.closeQuietly(output);
                destination.delete();
            }
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {}

            if (connection != null) connection.disconnect();
        }

        return false;
    }

    public static boolean writeEncrypted(File path, String text) {
        if (text == null) return false;
        // The text is trimmed first. Blank or null text writes nothing and returns false, and so
        // does an existing file that cannot be deleted.
        text = text.trim();
        if (text.length() == 0) return false;

        if (path.exists()) {
            if (!path.delete()) return false;
        }

        byte[] buffer = null;
        try {
            buffer = text.getBytes("UTF-8");
        } catch (Exception e) {}

        int k1 = randomKey();
        int k2 = randomKey();
        int k3 = randomKey();

        for (int i = 0; i < buffer.length; i++) {
            // The cast keeps the low eight bits. k3 is written to the file but takes no part in
            // the mask.
            buffer[i] = (byte)(buffer[i] ^ k1 ^ k2);
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fos = new FileOutputStream(path);
            bos = new BufferedOutputStream(fos);
            bos.write(CachedImage.signature);
            bos.write(1);
            bos.write(k1);
            bos.write(k3);
            bos.write(k2);
            bos.write(buffer);
            FileUtils.scanFile(path);

        } catch (Exception e) {
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }

        return true;
    }
}
