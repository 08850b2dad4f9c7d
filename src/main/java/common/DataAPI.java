/*
 * Tasks keep an ordered list of Callback steps and an optional worker thread; start() gives the
 * Query the service's resolver and then runs the steps. Threads starts a "db" HandlerThread as the
 * service is built, for callers to pass to runOn().
 */
package common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The "__DataAPI" system service: runs queries of the program's content providers as tasks. A
 * task's steps run in order on the thread that runOn() names (else on the caller's); its last
 * step runs on the thread that started it, so it may touch the UI.
 */
public class DataAPI {
	private final ContentResolver resolver;
	public final Threads threads = new Threads();

	public DataAPI(Context context) {
		resolver = context.getContentResolver();
	}

	public static class Threads {
		public final HandlerThread dbThread = new HandlerThread("db");

		Threads() {
			dbThread.start();
		}
	}

	public Task newTask() {
		return new Task();
	}

	/** A content query; cursor() runs it. */
	public static class Query {
		public final String[] projection;
		public final Uri uri;
		public final boolean distinct;
		public final String selection;
		public final int limit;
		ContentResolver resolver;

		/** @param limit the most rows to read, or -1 for all */
		public Query(String[] projection, Uri uri, boolean distinct, String selection, int limit) {
			this.projection = projection;
			this.uri = uri;
			this.distinct = distinct;
			this.selection = selection;
			this.limit = limit;
		}

		/**
		 * Limit 20 adds limit=20 to the uri, while -1 adds nothing, and so does distinct false;
		 * resolver stays null until start() sets it.
		 */
		public Cursor cursor() {
			Uri.Builder builder = uri.buildUpon();
			if (distinct) {
				builder.appendQueryParameter("distinct", "true");
			}
			if (limit >= 0) {
				builder.appendQueryParameter("limit", Integer.toString(limit));
			}
			return resolver.query(builder.build(), projection, selection, null, null);
		}
	}

	public class Task {
		private final ArrayList<Callback> steps = new ArrayList<>();
		private HandlerThread thread;

		public Task then(Callback step) {
			steps.add(step);
			return this;
		}

		public Task runOn(HandlerThread thread) {
			this.thread = thread;
			return this;
		}

		@SuppressWarnings("unchecked")
		public void start(final Query query) {
			query.resolver = resolver;
			// Read on the starting thread before anything is posted; it is null when that thread
			// has no looper, and then the last step runs on the worker.
			final Looper caller = Looper.myLooper();
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// With steps A, B and C started from the main thread with runOn(dbThread), A
					// and B run on db and C on main; a false from A or B drops C.
					for (int i = 0; i < steps.size() - 1; i++) {
						if (!steps.get(i).apply(query)) {
							return;
						}
					}
					if (!steps.isEmpty()) {
						final Callback last = steps.get(steps.size() - 1);
						// No hop is needed when already on the starter's looper; the last step's
						// return value is ignored.
						if (caller == null || caller == Looper.myLooper()) {
							last.apply(query);
						} else {
							new Handler(caller).post(new Runnable() {
								@Override
								public void run() {
									last.apply(query);
								}
							});
						}
					}
				}
			};
			if (thread != null) {
				new Handler(thread.getLooper()).post(run);
			} else {
				// Without runOn() the whole task runs synchronously before start() returns.
				run.run();
			}
		}
	}
}
