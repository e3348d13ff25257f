/*
 * Starts an AsyncTask on the shared thread pool, so it runs alongside other tasks instead of
 * queuing behind them on the serial default executor.
 */
package com.alterex.util;

import android.os.AsyncTask;

/**
 * 在线程池中执行 AsyncTask
 */
public class TaskUtil {

	@SafeVarargs
	public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
