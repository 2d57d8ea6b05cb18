/*
 * Keeps one shared list guarded by the instance's lock. Callers register each task they start with
 * addTaks, and closeAllTasks cancels whatever is still listed.
 */
package at.evterel.baudeal.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the running AsyncTasks so that they can all be cancelled when the app closes.
 */
public class AsyncTaskManager {

	private static AsyncTaskManager instance;
	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

	public static synchronized AsyncTaskManager getInstance() {
		if (instance == null)
			instance = new AsyncTaskManager();
		return instance;
	}

	/**
	 * Adds the task and forgets those that have finished.
	 */
	public synchronized void addTaks(AsyncTask<?, ?, ?> task) {
		// Finished tasks are pruned on every add, so the list grows only with tasks that are
		// pending or running.
		Iterator<AsyncTask<?, ?, ?>> it = tasks.iterator();
		while (it.hasNext()) {
			if (it.next().getStatus() == AsyncTask.Status.FINISHED)
				it.remove();
		}
		tasks.add(task);
	}

	public synchronized void closeAllTasks() {
		DebugLog.log("tasks", "cancel " + tasks.size() + " tasks");
		for (AsyncTask<?, ?, ?> task : tasks) {
			// cancel(true) may interrupt a running task's thread; tasks that have already finished
			// ignore it.
			task.cancel(true);
		}
		tasks.clear();
	}
}
