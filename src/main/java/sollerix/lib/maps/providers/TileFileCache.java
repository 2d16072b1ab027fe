/*
 * Keeps map tiles in files under the map path, in two layouts. Block files group tiles into 16 by
 * 16 squares. Each square has a data file, with tile bytes appended one after another, and an
 * index file of 256 eight-byte entries, each an int offset followed by an int length. storeTile
 * writes only this layout. readTile looks there first and falls back to a single-tile file that
 * starts with a header. Directory and file names come from formatHex applied to the zoom, x, y and
 * tile size.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.oscim.core.Tile;

public class TileFileCache {

    /**
     * Only this array's length is used, as the number of bytes skipped at the start of a
     * single-tile file.
     */
    private final byte[] fileHeader = {(byte) 0xef, 0x3e, (byte) 0xe3, (byte) 0xfe};

    private ByteArrayInputStream readTileStream(int tileSize, int tileZoom, int tileX, int tileY) {

        ByteArrayInputStream result = readFromIndex(tileSize, tileZoom, tileX, tileY);

        if (result != null)
            return result;

        return readFromTileFile(tileSize, tileZoom, tileX, tileY);

    }

    /**
     * With createAllowed false, a missing directory gives null instead of being created, so reads
     * never create directories.
     */
    private File ensureFile(String filePath, String fileName, boolean createAllowed) {

        if (!TileFileCache.ensureDirectory(filePath + "/", createAllowed))
            return null;

        return new File(filePath, fileName);
    }

    private RandomAccessFile openFileRetry(File file, String mode) {

        // Makes three attempts with a 10 ms pause after each failure and returns null after the
        // third. A null file from ensureFile also ends up as null here.
        int tries = 3;
        while (tries-- > 0) {

            try {
                return new RandomAccessFile(file, mode);
            } catch (Exception e) {
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
            }
        }
        return null;
    }

    private static String tileDirectory(int tilez, int tilex) {
        return Preferences.getMapPath() + Preferences.getTileSource() + "/"
                + formatHex(tilez,2) + "/" + formatHex(tilex,3);
    }

    /**
     * Static and synchronized, so directory checks and creation run one at a time across all
     * instances.
     */
    private static synchronized boolean ensureDirectory(String dirPath, boolean createdAllowed) {
        File dirFile = new File(dirPath);
        if (!dirFile.isDirectory())
        {
            return createdAllowed && dirFile.mkdirs();
        }
        else
        {
            return true;
        }
    }

    private ByteArrayInputStream readFromIndex(int tileSize, int tileZoom, int tileX, int tileY) {
        ByteArrayInputStream result = null;
        RandomAccessFile dataFile = null;
        RandomAccessFile indexFile = null;
        boolean isOpen  = false;

        // Negative coordinates are rejected before the remainders below, which would otherwise
        // come out negative.
        if(tileX < 0 || tileY < 0)
            return null;

        try {
            File index = ensureFile(blockDirectory(tileZoom, tileX), blockFileName(tileSize, tileY) + ".idx", false);
            File data = ensureFile(blockDirectory(tileZoom, tileX), blockFileName(tileSize, tileY), false);

            isOpen = (index != null && data != null );

            if(isOpen)
            {
                indexFile = openFileRetry(index, "r");
                dataFile = openFileRetry(data, "r");

                isOpen = indexFile != null && dataFile != null;
            }
        } catch (Exception ex) {
            isOpen = false;
        }
        if (isOpen) {
            try {

                long fileSize = dataFile.length();

                // An index shorter than 256 entries of 8 bytes (2048 bytes) counts as invalid and
                // gives null.
                if (indexFile.length() < 16*16*8) {
                    System.out.print("invalid Index size");
                } else {
                    // The entry number is (tileX % 16) * 16 + tileY % 16, times 8 bytes. For tileX
                    // 37 and tileY 18 this is 5 * 16 + 2 = 82, so the entry starts at byte 656.
                    long idxPos = ((tileX % 16) * 16) + (tileY % 16);
                    idxPos *= 8;
                    indexFile.seek(idxPos);

                    int pos = indexFile.readInt();
                    int blockSize = indexFile.readInt();

                    // An all-zero entry, as written for tiles not yet stored, fails the blockSize
                    // <= 0 test and gives null. An entry that points past the end of the data file
                    // gives null too.
                    if (pos < 0 || blockSize <= 0 || pos + blockSize > fileSize) {

                        System.out.print("invalid position");
                    } else {

                        dataFile.seek(pos);
                        byte[] buffer = new byte[blockSize];

                        dataFile.read(buffer);

                        result = new ByteArrayInputStream(buffer);
                    }
                }
            } catch (IOException ex) {

            }
        }
        try {
            if(dataFile != null)
            {
                dataFile.close();
            }
            if(indexFile != null)
                indexFile.close();
        } catch (IOException e) {

        }

        return result;
    }

    private static String tileFileName(int tileSize, int tileY) {
        return "" + formatHex(tileSize, 4) + formatHex(tileY, 4) + ".cti";
    }

    private ByteArrayInputStream readFromTileFile(int tileSize, int tileZoom, int tileX, int tileY) {
        // Unlike block files, this directory uses the exact tileX and the file name uses the exact
        // tileY.
        File path = new File(tileDirectory(tileZoom, tileX), tileFileName(tileSize, tileY));
        ByteArrayInputStream tileIn = null;
        try {
            if(!path.exists())
            {
                return null;
            }

            InputStream in = new FileInputStream(path);
            try {

            // Skips the header bytes and returns everything after them; a missing file or a read
            // error gives null.
            in.skip(this.fileHeader.length);//skip header
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[16 * 1024];
            int bytesRead;
            while((bytesRead = in.read(readBuffer, 0, readBuffer.length)) != -1) {
                baos.write(readBuffer, 0, bytesRead);
            }
            baos.flush();

            return new ByteArrayInputStream(baos.toByteArray());
            } finally {
                in.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tileIn;
    }

    private static String blockDirectory(int zoom, int tileX) {

        // tileX is rounded down to a multiple of 16, so all 16 columns of a block share a
        // directory; for example, 37 becomes 32.
        return Preferences.getMapPath() + Preferences.getTileSource() + "/"
                + formatHex(zoom, 2) + "/" + formatHex(tileX - (tileX % 16), 3);
    }

    private static String blockFileName(int tileSize, int tileY) {
        // tileY is rounded down the same way, giving one data file per 16 rows; the index file's
        // name is this name plus ".idx".
        return "" + formatHex(tileSize, 4) + formatHex(tileY - (tileY % 16), 4) + ".ctb";
    }

    private static String formatHex(int col, int pad) {
        // Produces eight uppercase hex digits from the four bytes of col, lowest byte first, with
        // each byte XORed with a fixed mask.
        return String.format("%02X%02X%02X%02X", ((col & 0xFF) ^ 0xAA), ((col >> 8 & 0xFF) ^ 0xBB), ((col >> 16 & 0xFF) ^ 0xCC), ((col >> 24 & 0xFF) ^ 0xAA));
    }

    public ByteArrayInputStream readTile(MapTileSource mapConfig, Tile tile) {
        return readTileStream(mapConfig.getTileSize(), tile.zoomLevel, tile.tileX, tile.tileY);
    }

    public boolean writeTile(MapTileSource mapConfig, Tile tile, ByteArrayOutputStream baos) {
        return storeTile(baos.toByteArray(), mapConfig.getTileSize(), tile.zoomLevel, tile.tileX, tile.tileY);
    }

    public boolean storeTile(byte[] data, int tileSize, int tileZoom, int tileX, int tileY) {
        boolean isValidTile = false;

        // Null or empty data stores nothing and returns false.
        if(data == null || data.length == 0)
            return false;

        // The lock covers only this instance; two TileFileCache objects can still write the same
        // block at the same time.
        synchronized (this)
        {
            RandomAccessFile indexFile = openFileRetry(ensureFile(blockDirectory(tileZoom, tileX), blockFileName(tileSize, tileY) + ".idx", true), "rw");
            RandomAccessFile blockFile = openFileRetry(ensureFile(blockDirectory(tileZoom, tileX), blockFileName(tileSize, tileY), true), "rw");

            if (indexFile != null && blockFile != null) {
                try {

                    // New bytes always go at the end of the block file. Storing a tile again
                    // appends a fresh copy and points its entry at it, and the old bytes stay in
                    // the file.
                    int dataPos = (int) blockFile.length();
                    int idxFileLen = (int) indexFile.length();

                    long idxPos = ((tileX % 16) * 16) + (tileY % 16);
                    idxPos *= 8;
                    int pos = (int) idxPos;
                    int blockSize = data.length;

                    //Seek to entry and write the null position
                    if (idxFileLen < 16*16*8) {
                        // A new or short index is written out whole as 256 entries. Only this
                        // tile's entry gets a size, with the current end of the block file as its
                        // position. Every other entry is zeroed.
                        for (int i = 0; i < 16 * 16; i++) {
                            if (i == (idxPos / 8)) {
                                indexFile.writeInt(dataPos);
                                indexFile.writeInt(blockSize);
                            } else {
                                indexFile.writeInt(0);
                                indexFile.writeInt(0);
                            }
                        }
                    }
                    else
                    {
                        indexFile.seek(pos);
                        indexFile.seek(pos);
                        indexFile.writeInt(dataPos);
                        indexFile.writeInt(blockSize);
                    }
                    // The index is synced before the data is written. If the data write then
                    // fails, the entry points past the end of the file and readFromIndex rejects
                    // it.
                    indexFile.getFD().sync();
                    indexFile.close();

                    //Write the tile data to the cache
                    blockFile.seek(dataPos);
                    blockFile.write(data, 0, blockSize);
                    blockFile.getFD().sync();
                    blockFile.close();

                    // Set to true only after both files have been synced.
                    isValidTile = true;

                } catch (IOException ex) {
                }
            }
            try {
                if (indexFile != null)
                    indexFile.close();
                if (blockFile != null)
                    blockFile.close();
            } catch (IOException e) {
            }
        }

        return isValidTile;
    }
}
