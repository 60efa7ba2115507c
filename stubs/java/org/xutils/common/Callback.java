package org.xutils.common;

/**
 * Stand-in for xUtils3's Callback (no registry serves xUtils3): the callback types the app's
 * requests implement.
 */
public interface Callback {

	interface CommonCallback<ResultType> extends Callback {

		void onSuccess(ResultType result);

		/** isOnCallback: the error was thrown by onSuccess itself. */
		void onError(Throwable ex, boolean isOnCallback);

		void onCancelled(CancelledException cex);

		void onFinished();
	}

	class CancelledException extends RuntimeException {
	}
}
