/*
 * Downloads a list of remote file entries into a local folder through a TransferAPI, showing a
 * horizontal progress dialog and reporting the outcome to a listener. execute picks one of two
 * ways from the API's download model. Synchronous APIs run downloadEntry for each entry in turn on
 * an AsyncTask. Asynchronous APIs keep a queue and start the next entry each time
 * onDownloadSingleFileCompleted is called. Each target path is downloadPath/name and is rejected
 * unless its canonical form stays inside the folder.
 */
package com.belrazo.binder.ui.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrazo.sdk.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;

public class TransferDownloadFileTask implements DialogInterface.OnCancelListener, TransferDownloadProgressInterface {

	/**
	 * In the asynchronous case, completion passes null. In the synchronous case it passes
	 * downloadedPaths.
	 */
	public interface OnTransferDownloadFileListener {
		/**
		 * Invoked after file downloaded from API.
		 * @param	results		List of download paths. Null means all files are downloaded.
		 */
		void onDownloadFileComplete(List<String> results);
		/**
		 * Invoked while failed to download any file from API.
		 */
		void onDownloadFileFailed(String error);
	}
	
	private TransferAPI api = null;
	private String downloadPath = null;
	private List<TransferFileEntry> entries = null;
	private OnTransferDownloadFileListener listener = null;
	/**
	 * Each target path is added before its download starts, so the list also holds the path of an
	 * entry whose downloadFile call threw.
	 */
	private List<String> downloadedPaths = null;
	
	private ProgressDialog progressDialog = null;
	/**
	 * totalFiles and remainingFiles only feed the "Downloading k/n" title in the synchronous case.
	 */
	private int totalFiles = 0;
	private int remainingFiles = 0;
	private long lastProgress = 0;
	private long currentProgress = 0;
	private String errorMessage = "";
	private boolean cancelled = false;
	
	private DownloadTask downloadTask = null;
	/**
	 * Used only in the asynchronous case: entries not yet started, taken one at a time with poll.
	 */
	private Queue<TransferFileEntry> pendingFiles = null;
	private Context context = null;

    /**
     * Passed unchanged to every downloadFile call; may be null.
     */
    private final Bundle extras;

	private boolean indeterminate = false;
	
	private class DownloadTask extends AsyncTask<Void, Long, Boolean> {

		public void reportProgress(long progress) {
			publishProgress(progress);
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before the background loop, so the counters and
			// the dialog are ready before any progress arrives.
			TransferDownloadFileTask.this.totalFiles = TransferDownloadFileTask.this.entries.size();
			TransferDownloadFileTask.this.remainingFiles = TransferDownloadFileTask.this.entries.size();
			TransferDownloadFileTask.this.lastProgress = 0;
			TransferDownloadFileTask.this.currentProgress = 0;
			TransferDownloadFileTask.this.progressDialog = new ProgressDialog(TransferDownloadFileTask.this.context);
			TransferDownloadFileTask.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			TransferDownloadFileTask.this.progressDialog.setTitle(TransferDownloadFileTask.this.context.getString(R.string.Downloading));
			TransferDownloadFileTask.this.progressDialog.setMax(100);
			TransferDownloadFileTask.this.progressDialog.setProgress(0);
			TransferDownloadFileTask.this.progressDialog.setIndeterminate(false);
			TransferDownloadFileTask.this.progressDialog.setCancelable(true);
			TransferDownloadFileTask.this.progressDialog.setOnCancelListener(TransferDownloadFileTask.this);
			TransferDownloadFileTask.this.progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Cancellation is checked before each entry, not during one. The loop stops at the
			// first entry that cannot be started.
			for (int i = 0; i < TransferDownloadFileTask.this.entries.size(); i++) {
				if (this.isCancelled()) {
					TransferDownloadFileTask.this.errorMessage = "Cancel";
					return false;
				}
				
				TransferFileEntry entry = TransferDownloadFileTask.this.entries.get(i);
				if(!TransferDownloadFileTask.this.downloadEntry(entry)) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			if (TransferDownloadFileTask.this.listener != null) {
				if(this.isCancelled()) {
					TransferDownloadFileTask.this.listener.onDownloadFileFailed("Cancel");
				}
				
				// The outcome goes through publishProgress as a sentinel: -2 lets onProgressUpdate
				// complete with downloadedPaths, and -3 only dismisses the dialog, because the
				// failure is reported right here.
				if(ret) {
					this.publishProgress(-2L);
				} else {
					this.publishProgress(-3L);
					TransferDownloadFileTask.this.listener.onDownloadFileFailed(TransferDownloadFileTask.this.errorMessage);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// A percent lower than the last one means a new file has begun. For example, last 90
			// and current 5 with 3 files turns remaining 3 into 2. remainingFiles never drops
			// below 1.
			if(TransferDownloadFileTask.this.lastProgress > TransferDownloadFileTask.this.currentProgress 
					&& TransferDownloadFileTask.this.remainingFiles > 1) {
				TransferDownloadFileTask.this.remainingFiles--;
			}
			// -2 is success, -1 is a cancel from the dialog, -3 is failure; any other value is a
			// percent from onDownloadProgress.
			if(values[0].equals(-2L)) {
				TransferDownloadFileTask.this.progressDialog.setProgress(100);
				TransferDownloadFileTask.this.progressDialog.dismiss();
				TransferDownloadFileTask.this.listener.onDownloadFileComplete(TransferDownloadFileTask.this.downloadedPaths);
			} else if(values[0].equals(-1L) || values[0].equals(-3L)) {
				TransferDownloadFileTask.this.progressDialog.dismiss();
			} else {
				// The title counts the current file: totalFiles 3 and remainingFiles 2 give
				// "Downloading 2/3".
				TransferDownloadFileTask.this.progressDialog.setTitle(TransferDownloadFileTask.this.context.getString(R.string.Downloading) + " " + 
					String.valueOf(TransferDownloadFileTask.this.totalFiles - TransferDownloadFileTask.this.remainingFiles + 1) + 
					"/" + String.valueOf(TransferDownloadFileTask.this.totalFiles));
				TransferDownloadFileTask.this.progressDialog.setProgress((int)TransferDownloadFileTask.this.currentProgress);
				TransferDownloadFileTask.this.lastProgress = TransferDownloadFileTask.this.currentProgress;
			}
		}
		
	}
	
	/**
	 * Constructor.
	 * @param	api				Client chosen API for downloadFile.
	 * @param	downloadPath	Path for downloaded files in local.
	 * @param	entries			The TransferFileEntry objects to describe remote files info.
	 * @param	listener		The instance of OnTransferDownloadFileListener used to handle callbacks from TransferDownloadFileTask. Refers to {@link OnTransferDownloadFileListener}.
     * @param   extras          Extras, could be null
	 */
	public TransferDownloadFileTask(Context context, TransferAPI api, String downloadPath, List<TransferFileEntry> entries, OnTransferDownloadFileListener listener, Bundle extras) {
		this.api = api;
		this.downloadPath = downloadPath;
		this.entries = entries;
		this.listener = listener;
		this.downloadedPaths = new ArrayList<String>();
		this.context = context;
        this.extras = extras;
	}
	
	/**
	 * Sets the flag that stops the asynchronous queue and cancels the background task if one
	 * exists. Unlike onCancel, it does not call the listener.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		this.cancelled = true;
		if (this.downloadTask != null) {
			this.downloadTask.cancel(mayInterruptIfRunning);
		}
	}
	
	public void execute() {
		if (this.api == null)
			return;
		
		// For any other model value, nothing starts and the listener is never called.
		if (this.api.getDownloadFileModel() == TransferAPI.TransferAPIMode.Synchronous) {
			this.downloadTask = new DownloadTask();
			this.downloadTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
		} else if (this.api.getDownloadFileModel() == TransferAPI.TransferAPIMode.Asynchronous) {
			this.pendingFiles = new LinkedList<TransferFileEntry>();
			this.pendingFiles.addAll(this.entries);
			// An empty entry list shows no dialog and never calls the listener.
			if (!this.pendingFiles.isEmpty()) {
				this.lastProgress = 0;
				this.currentProgress = 0;
				this.progressDialog = new ProgressDialog(this.context);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.progressDialog.setIndeterminate(this.indeterminate);
				this.progressDialog.setTitle(this.context.getString(R.string.Downloading));
				this.progressDialog.setMax(100);
				this.progressDialog.setProgress(0);
				this.progressDialog.setCancelable(true);
				this.progressDialog.setOnCancelListener(this);
				this.progressDialog.show();
				
				// If the first entry cannot start, the completion handler runs at once with failed
				// set, which dismisses the dialog and reports errorMessage.
				if (!this.downloadEntry(this.pendingFiles.poll()))
					this.onDownloadSingleFileCompleted(true);
			}
		}
	}

	/*
	 * Implementation of DialogInterface.OnCancelListener
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Resetting lastProgress and sending -1 dismisses the synchronous dialog. The listener is
		// told "Cancel" in both cases.
		this.lastProgress = 0;
		this.cancelled = true;
		if (this.downloadTask != null) {
			this.downloadTask.reportProgress(-1);
			this.downloadTask.cancel(true);
		}
		
		this.listener.onDownloadFileFailed("Cancel");
	}
	
	@Override
	public void onDownloadProgress(long sentBytes, long totalBytes) {
		// Integer percent: 512 of 2048 bytes gives 25.
		this.currentProgress = sentBytes * 100 / totalBytes;
		this.downloadTask.reportProgress(this.currentProgress);
	}

	public void onDownloadSingleFileCompleted(boolean failed) {
		// Progress is the share of entries already taken off the queue, including the one just
		// finished. With 4 entries and 1 pending, it sets 3*100/4 = 75.
		this.progressDialog.setProgress((this.entries.size() - this.pendingFiles.size())*100 / this.entries.size());
		// The next file starts only if one is pending and nothing was cancelled or failed.
		// Otherwise the dialog closes. After a cancel nothing more is reported here, since
		// onCancel already told the listener.
		if(!this.pendingFiles.isEmpty() && !this.cancelled && !failed) {
			if (!this.downloadEntry(this.pendingFiles.poll()))
				this.onDownloadSingleFileCompleted(true);
		} else {
			this.progressDialog.dismiss();
			if (this.cancelled)
				return;
			if (!failed)
				this.listener.onDownloadFileComplete(null);
			else
				this.listener.onDownloadFileFailed(this.errorMessage);
		}
	}

	private boolean downloadEntry(TransferFileEntry entry) {
		String path = this.downloadPath + "/" + entry.mFileName;
		if (!isInsideDownloadPath(path)) {
			// errorMessage carries the name of the entry that could not start, for
			// onDownloadFileFailed.
			this.errorMessage = entry.mFileName;
			return false;
		}
		this.downloadedPaths.add(path);
		try {
			this.api.downloadFile(entry, path, this, this.extras);
		} catch (TransferDownloadFileException e) {
			this.errorMessage = entry.mFileName;
			return false;
		}
		
		return true;
	}
	
	public void setIndeterminateProgress(boolean indeterminate) {
		// Only the asynchronous dialog reads this, so it must be set before execute. The
		// synchronous dialog is always determinate.
		this.indeterminate = indeterminate;
	}

	private boolean isInsideDownloadPath(String path) {
		try {
			// Canonical paths resolve "." and ".." parts. A separator is appended to the base so
			// that a sibling such as "/dl2/x" does not pass as inside "/dl". Any IOException
			// counts as outside.
			String base = new File(this.downloadPath + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
