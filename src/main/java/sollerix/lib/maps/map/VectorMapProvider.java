/*
 * Finds offline vector map files in a configured directory and offers each readable .map file as a
 * layer. It also tracks one named default map and its installed version in static state.
 * initialize() sets the directory, the enabled flag and the map name from the app's map filter,
 * and on first use scans the directory so the named map gets selected. checkForUpdate() asks a web
 * service for the latest version of that map, promptMapUpdate() compares it with the stored
 * version and asks the user, and startDownload() hands the work to a download service.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.source.LayerList;
import sollerix.lib.maps.map.source.MapProvider;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

public class VectorMapProvider extends MapProvider {
    /**
     * Display name from resources; only the public constructor sets it, so the instance made
     * inside initialize() has none.
     */
    private String label;
    /**
     * Static state shared by all instances and set by initialize(); loadLayers() builds its
     * directory from mapDirectory, and the version and update methods key off mapName.
     */
    private static boolean vectorEnabled;
    private static String mapName;
    static String mapDirectory;

    /**
     * Swaps a .map or .adm extension for .adc, for example /maps/alps.adm becomes /maps/alps.adc;
     * both suffixes have the length of .map, so one substring cut works for either. Returns null
     * for a null path, any other extension, or when the .adc file does not exist.
     */
    public static File getAdcFile(String mapPath) {
        if (mapPath == null)
            return null;
        if (!mapPath.endsWith(".map") && !mapPath.endsWith(".adm"))
            return null;
        mapPath = mapPath.substring(0, mapPath.length() - ".map".length()) + ".adc";
        File file = new File(mapPath);
        if (file.exists())
            return file;
        return null;
    }

    /**
     * Same lookup for the .ads companion, but only from a .map path: /maps/alps.map becomes
     * /maps/alps.ads, returned only if that file exists.
     */
    public static File getAdsFile(String mapPath) {
        if (mapPath == null)
            return null;
        if (!mapPath.endsWith(".map"))
            return null;
        mapPath = mapPath.substring(0, mapPath.length() - ".map".length()) + ".ads";
        File file = new File(mapPath);
        if (file.exists())
            return file;
        return null;
    }

    public static String getMapDirectory() {
        return mapDirectory;
    }

    public static boolean getVectorEnabled() {
        return vectorEnabled;
    }

    public static String getMapName() {
        return mapName;
    }

    /**
     * The version is stored per map under mapName + "_vector_map_version", so each map keeps its
     * own; 0 means no map name or nothing stored, which promptMapUpdate treats as a fresh install.
     */
    public static int getMapVersion() {
        if (mapName == null)
            return 0;
        return Preferences.getInstance().getInt(mapName + "_vector_map_version", 0);
    }

    /**
     * Ignored while no map name is set, since there is no key to write under.
     */
    public static void setMapVersion(int version) {
        if (mapName == null)
            return;
        Preferences.getInstance().putInt(mapName + "_vector_map_version", version);
    }

    /**
     * Stops early, leaving all static state untouched, when no vector map path is configured.
     */
    public static void initialize() {
        String mapDir = Preferences.getVectorMapPath();
        if (mapDir == null)
            return;
        mapDirectory = mapDir;
        // A plain "vector" filter entry enables vector maps without naming a default map.
        if (Shared.AppConfig.matchesMapFilter("vector"))
            vectorEnabled = true;

        String mapVectorName = null;
        // Takes the first entry of the form vector:<name>; for vector:topo-alps the
        // seven-character prefix is cut and the name is topo-alps.
        for (String mapFilter : Shared.AppConfig.getMapFilter()) {
            if (mapFilter.startsWith("vector:")) {
                mapVectorName = mapFilter.substring(7);
                break;
            }
        }

        if (mapVectorName == null)
            return;

        vectorEnabled = true;
        mapName = mapVectorName;
        // An empty cached tile source means nothing is selected yet; a throwaway scan lets
        // selectIfDefault pick the named map and record version 1.
        if (Preferences.getInstance().getCachedTileSource("").length() == 0) {
            VectorMapProvider provider = new VectorMapProvider();
            provider.loadLayers();
        }
    }

    private VectorMapProvider() {
    }

    public VectorMapProvider(Context context) {
        this.label = context.getString(R.string.label_vector);
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Needs a name with at least two dash-separated parts: topo-alps-v2 gives type topo and region
     * alps, extra parts are ignored, and a name without a dash makes no request.
     */
    public static void checkForUpdate(final ActivityMap map) {
        if (mapName == null)
            return;

        String[] mapParts = mapName.split("-");
        if (mapParts.length < 2)
            return;

        String type = mapParts[0];
        String region = mapParts[1];

        WebClient client = new WebClient();
        // The response is handled asynchronously in promptMapUpdate, which needs the activity to
        // build and show its dialog.
        client.setCallback(new WebClient.ResponseCallback() {
            @Override
            public void onResponse(WebResponse response) {
                promptMapUpdate(map, response);
            }
        });
        client.get(String.format("http://203.0.113.10/wms/mobileApps/maps.php?type=%s&region=%s", type, region));
    }

    /**
     * Gives up without any message on a non-OK status, an empty body, unparsable JSON or a missing
     * file name.
     */
    private static void promptMapUpdate(final ActivityMap map, WebResponse response) {
        if (response.getStatus() != WebResponse.StatusCodeType.OK)
            return;

        String content = response.getBody();
        if (content == null || content.length() == 0)
            return;

        final int curVersion = getMapVersion();
        int version = 0;
        String file = null;
        // If parsing fails, version stays 0, which never exceeds a stored version of 0 or more, so
        // the method returns below.
        try {
            JSONObject json = new JSONObject(content);
            version = json.getInt("version");
            file = json.getString("file");
        }
        catch (Exception ignored) {
        }

        // Only a strictly newer version prompts: with stored 3, a server version of 5 shows the
        // dialog and 3 does not.
        if (version <= curVersion)
            return;

        if (file == null || file.length() == 0)
            return;

        final String fileName = file;
        final int newVersion = version;
        // A stored version of 0 means no map has been recorded yet, so the new-map text is used
        // instead of the update text.
        int message = curVersion == 0 ? R.string.msg_download_map_new : R.string.msg_download_map_update;
        View titleView = DialogTitles.createTitleView(map.getLayoutInflater(), R.drawable.ic_launcher, map.getString(R.string.app_name));
        new AlertDialog.Builder(map)
                .setMessage("\n" + map.getString(message) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured version and file name are passed on; the stored version is
                        // not changed here.
                        startDownload(map, newVersion, fileName);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Passes the version, remote file name and current map name to VectorMapDownloader as intent
     * extras.
     */
    private static void startDownload(ActivityMap map, int version, String remoteFile) {
        Intent intent = new Intent(map, VectorMapDownloader.class);
        intent.putExtra("args_version", version);
        intent.putExtra("args_remote_file", remoteFile);
        intent.putExtra("args_map_name", mapName);

        // From Android 8.0 the service is started as a foreground service, which the platform
        // expects to call startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            map.startForegroundService(intent);
        else
            map.startService(intent);
    }

    /**
     * Only regular files ending in .map become layers; missing files and directories are skipped,
     * so subdirectories are not scanned.
     */
    private void scanFile(LayerList layers, File file) {
        if (!file.exists())
            return;

        if (file.isDirectory())
            return;

        if (file.getName().endsWith(".map")) {
            addMapLayer(layers, file);
        }
        else if (file.getName().endsWith(".adm")) {
            // not loaded as a layer
        }
        else if (file.getName().endsWith(".adc")) {
            // not loaded as a layer
        }
    }

    /**
     * The static map name is checked first; the local variable below shadows it, hence the
     * qualified VectorMapProvider.mapName in the comparison.
     */
    private void selectIfDefault(File file) {
        if (mapName == null)
            return;

        String mapName = file.getName();
        // Strips the last extension, so topo-alps.map gives topo-alps; a name whose only dot is
        // its first character keeps the dot.
        int idx = mapName.lastIndexOf(".");
        if (idx > 0)
            mapName = mapName.substring(0, idx);

        if (mapName.equals(VectorMapProvider.mapName)) {
            Preferences prefs = Preferences.getInstance();
            // Selects the file and sets version 1 only when no tile source is chosen yet, so an
            // existing choice is never overwritten.
            if (prefs.getCachedTileSource("").length() == 0) {
                prefs.setTileSourceValue(file.getName());
                VectorMapProvider.setMapVersion(1);
            }
        }
    }

    /**
     * Opens the file only to read its zoom range; files that fail to open are left out, and the
     * source is closed in both cases because the layer keeps only the path.
     */
    private void addMapLayer(LayerList layers, File file) {
        org.oscim.tiling.source.mapfile.MapFileTileSource tileSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
        tileSource.setMapFile(file.getAbsolutePath());

        if (tileSource.open().isSuccess()) {
            layers.add(new VectorMapLayer(AppBase.getContext(), file.getName(), file.getAbsolutePath(), tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax()));
            selectIfDefault(file);
        }

        tileSource.close();
    }

    @Override
    protected LayerList loadLayers() {
        LayerList layers = new LayerList();
        // A regular file at the map path yields no layers; a missing directory is created first,
        // and if it still does not exist or cannot be listed, the list is empty.
        File mapDir = new File(mapDirectory);
        if (mapDir.exists() && !mapDir.isDirectory())
            return layers;

        if (!mapDir.exists()) {
            mapDir.mkdirs();
            mapDir.mkdir();
        }

        if (!mapDir.exists())
            return layers;

        File[] mapFiles = mapDir.listFiles();
        if (mapFiles == null)
            return layers;
        for (File mapFile : mapFiles) {
            scanFile(layers, mapFile);
        }
        return layers;
    }

    /**
     * Rescans the directory through loadLayers() rather than the cached getLayers(), so a newly
     * added file is found; returns the file name whose base name equals the map name, or null.
     */
    public String getCurrentMapFile() {
        for (MapTileSource tileSource : loadLayers()) {
            String mapName = tileSource.getFileName();
            int idx = mapName.lastIndexOf(".");
            if (idx > 0)
                mapName = mapName.substring(0, idx);
            if (mapName.equals(VectorMapProvider.mapName))
                return tileSource.getFileName();
        }
        return null;
    }
}
