/*
 * Writes crash and error reports as text files into reportDir, each headed by a timestamp, app
 * version fields and device build fields, followed by the message and stack trace.
 * uncaughtException logs the error and then passes it to the handler that was the default when
 * this reporter was built. logException can also store a heap dump after an OutOfMemoryError.
 */
package sollerix.lib.crash;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import org.oscim.utils.IOUtils;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean dumpHeap;
    private String reportDir;

    /**
     *
     * @param reportDir path to store report files
     * @param dumpHeap if true, a heap dump (memory) is stored to a file when an OutOfMemoryError is logged
     */
    public CrashReporter(Context context, String reportDir, boolean dumpHeap) {
        this.context = context;
        this.reportDir = reportDir;
        this.dumpHeap = dumpHeap;
        // The handler that is default at construction receives every uncaught exception after it
        // has been logged here.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private String formatTimestamp(Context context) {
        try {
            Date date = new Date();
            // Uses the device's date and time formats; any failure yields an empty timestamp so
            // the report is still written.
            return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    private String resolvePath(String path, String fileName) {
        File dir = new File(path);
        // Creates the report directory on first use; the returned path may name a file that does
        // not exist yet.
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
        return file.getAbsolutePath();
    }

    private void deleteQuietly(File file) {
        if (!file.exists()) return;
        try { file.delete(); } catch (Exception e) {}
    }

    private void dumpHeap(Throwable throwable) {
        if (reportDir == null) return;
        File file = new File(resolvePath(reportDir, "dump.hprof"));

        // The previous dump.hprof is deleted on every logged exception, even when heap dumps are
        // off, so only the most recent OutOfMemoryError can leave a dump.
        deleteQuietly(file);

        if (!dumpHeap) return;
        // Compares the exact class, so subclasses of OutOfMemoryError do not trigger a dump; IO
        // errors while dumping are ignored.
        if (throwable.getClass().equals(OutOfMemoryError.class)) {
            try {
                Debug.dumpHprofData(file.getAbsolutePath());
            } catch (IOException ex) {}
        }
    }

    public void writeReport(String error, String stackTrace, String filename) {
        File file = new File(resolvePath(reportDir, filename));
        // The file is deleted first, so despite append mode each report replaces the previous one
        // with the same name.
        deleteQuietly(file);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file.getAbsolutePath(), true);

            writer.append(formatTimestamp(context) + "\n");
            writer.append("---------------------------------------------------\n");
            writer.append(Shared.AppConfig.getAppName() + "\n");
            writer.append(context.getPackageName() + "\n");
            writer.append("Version: " + Shared.AppConfig.getVersionName() + "\n");
            writer.append("Base Version: " + Shared.AppConfig.getLibVersion() + "\n");
            writer.append("Build: " + Shared.AppConfig.getBuild() + "\n");
            writer.append("VTM Version: " + Shared.AppConfig.getVtmVersion() + "\n");
            writer.append("---------------------------------------------------\n");
            writer.append("Android Version: " + Build.VERSION.RELEASE + "\n");
            writer.append("Android SDK: " + Build.VERSION.SDK_INT + "\n");
            writer.append("Manufacturer: " + Build.MANUFACTURER + "\n");
            writer.append("Model: " + Build.MODEL + "\n");
            writer.append("Brand: " + Build.BRAND + "\n");
            writer.append("Product: " + Build.PRODUCT + "\n");
            writer.append("ID: " + Build.ID + "\n");
            writer.append("Device: " + Build.DEVICE + "\n");
            writer.append("Display: " + Build.DISPLAY + "\n");
            writer.append("---------------------------------------------------\n\n");
            writer.append(error + "\n\nStacktrace:\n\n");
            writer.append(stackTrace + "\n");
            writer.flush();
            writer.close();
        } catch (Exception ex) { ex.printStackTrace(); } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    public void logException(Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);

        throwable.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        printWriter.close();

        if (reportDir != null) {
            // Uncaught and logged exceptions share errors.txt, and the heap dump step runs only
            // after that report is written.
            writeReport(throwable.getMessage(), stackTrace, "errors.txt");
            dumpHeap(throwable);
        }
    }

    public void logError(Throwable e, Class<?> component) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);

        e.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        printWriter.close();

        if (reportDir != null)
            writeReport(e.getMessage(), stackTrace, component.getSimpleName() + "_error.txt");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs first so the report is on disk before the default handler runs.
        logException(e);
        defaultHandler.uncaughtException(t, e);
    }
}
