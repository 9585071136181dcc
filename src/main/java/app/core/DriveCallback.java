/*
 * Receives successful results from Drive and sign-in tasks for one DriveMirrorManager, with mode
 * fixing how each result is read. A file listing (mode 0) rebuilds the manager's name list and
 * name-to-id map and then may queue a LogSyncTask on the manager's executor. Modes 1 and 3 request
 * the listing again, mode 2 switches the app to Drive storage first, and any other mode stores the
 * signed-in account and starts syncLogs.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

public final class DriveCallback implements OnSuccessListener {
	public final int mode;
	public final DriveMirrorManager owner;

	public DriveCallback(DriveMirrorManager file, int accessor) {
		this.mode = accessor;
		this.owner = file;
	}

	@Override
	public final void onSuccess(Object result) {
		DriveMirrorManager storage = this.owner;
		switch (mode) {
			case 0:
				FileList fileList = (FileList) result;

				Executor exec = storage.executor;
				ArrayList<String> list = (ArrayList<String>) storage.fileNames;
				// fileNames and fileIds are cleared and refilled together, so both describe the
				// same listing; a file whose name fails parseFileDate goes into neither.
				list.clear();
				storage.fileIds.clear();

				for (File file : fileList.getFiles()) {
					// Keep only files whose names parse as track log names.
					if (TrackLogManager.parseFileDate(file.getName()) != null) {
						list.add(file.getName());
						storage.fileIds.put(file.getName(), file.getId());
					}
				}

				storage.lastSync = new Date();

				if (ResortApp.loaded) {
					Handler handler = new Handler(Looper.getMainLooper());
					ArrayList<String> localLogs = TrackLogManager.listTrackLogFiles();
					String todayString = TrackLogManager.fileNameFor(new Date());
					ResortApp.showSpinner("Updating Tracking Logs\u2026");

					// Drop local logs that are already on Google Drive,
					// except today's log.
					for (String name : list) {
						// After this loop, localLogs holds the local logs that Drive lacks, plus
						// today's log even when Drive has it.
						int index = localLogs.indexOf(name);

						// Example: with Drive logs A, B and today's T, and local logs A, C and T,
						// localLogs ends as C and T.
						if ((index >= 0) && !name.equals(todayString)) {
							localLogs.remove(index);
						}
					}

					// The task gets a Handler bound to the main looper and task mode 0 with the
					// filtered local list.
					exec.execute(new LogSyncTask(storage, localLogs, handler, 0));
				} else if (DriveMirrorManager.ready) {
					Handler handler = new Handler(Looper.getMainLooper());
					ArrayList<String> downloadList = new ArrayList<>(list.size());
					ArrayList<String> localLogs = TrackLogManager.listTrackLogFiles();
					ResortApp.showSpinner("Updating Tracking Logs\u2026");

					// Collect the Google Drive logs that have no local copy.
					for (String name : list) {
						if (!localLogs.contains(name)) {
							downloadList.add(name);
						}
					}

					exec.execute(new LogSyncTask(storage, downloadList, handler, 1));
				}

				break;

			case 1:
				storage.listFiles();
				return;

			case 2:
				ResortApp.storageMode = DriveMirrorManager.instance;

				AppPreferences.prefs.edit().putString("pref_useCloud",
						Integer.toString(1)).apply();

				// ready and loaded are set before listFiles is called, so a listing that comes
				// back through mode 0 takes the loaded branch.
				DriveMirrorManager.ready = true;
				ResortApp.loaded = true;
				storage.listFiles();
				storage.loggedIn = true;
				break;

			case 3:
				storage.listFiles();
				return;

			default:
				// Every mode above 3 reads the result as a GoogleSignInAccount.
				storage.account = (GoogleSignInAccount) result;
				storage.syncLogs();
		}
	}
}
