// Progress dialog that writes the selected projects to one databook file (DBX) under TML.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SignExportDialog2 extends DialogFragment {

	public interface SignExportListener {
		void onBegin();
		/**
		 * outputFile is the written file's path, or the writer's log when the export failed.
		 */
		void onFinish(boolean succeeded, String outputFile, boolean silent);
	}

	private SignExportListener listener;
	private String workName;
	private ProgressBar progressBar;

	/**
	 * workName names the file; without one the file is named by the time.
	 */
	public void configure(SignExportListener listener, String workName) {
		this.listener = listener;
		this.workName = workName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system restores was never configured: its export runs in the first one.
		if (listener == null) {
			super.setShowsDialog(false);
			super.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.label_exporting_works)))
				.setView(progressBar)
				.create();
		setCancelable(false);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (progressBar.getTag() != null)
			return;
		// the export runs once, on the first start
		progressBar.setTag(Boolean.TRUE);
		String name = workName;
		if (name == null || name.length() == 0)
			name = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(new DateTime().getTimeInMillis());
		File file = new File(new File(StorageDirs.getRootDir(), "TML"), Shared.ExchangeFile.DBX.toSafeFileName(name));
		listener.onBegin();
		new ExportTask().execute(file);
	}

	private class ExportTask extends AsyncTask<File, Integer, Boolean> implements ExchangeWriter.ProgressListener {

		private String result;

		@Override
		protected Boolean doInBackground(File... params) {
			WorkList works = WorkList.loadSelected();
			for (Work work : works)
				work.loadAll();
			ExchangeWriter writer = new ExchangeWriter(Shared.ExchangeFile.DBX);
			writer.setListener(this);
			boolean exported = writer.exportDatabook(params[0], works);
			result = exported ? params[0].getAbsolutePath() : writer.getLog();
			return exported;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setIndeterminate(values[0] < 0);
			if (values[0] >= 0) {
				progressBar.setMax(values[0]);
				progressBar.setProgress(values[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean exported) {
			// A dialog closed by a restart of its screen has nothing to close or report to.
			if (!isAdded())
				return;
			dismissAllowingStateLoss();
			listener.onFinish(exported, result, false);
		}

		@Override
		public void onStatus(int messageId) {
			publishProgress(-1, 0);
		}

		@Override
		public void onProgress(int totalSteps, int currentStep) {
			publishProgress(totalSteps, currentStep);
		}

		@Override
		public void onError() {
			publishProgress(-1, 0);
		}
	}
}
