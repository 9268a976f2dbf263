package ch.aldeto.android;

/**
 * What an AsyncTask hands back to its onPostExecute: either a result or the Exception that
 * stopped it.
 */
public class AsyncTaskResult<T> {
	/**
	 * isError looks only at error, so a null result from the first constructor still counts as
	 * success.
	 */
	private T result = null;
	private Exception error = null;

	public AsyncTaskResult( T result ) {
		this.result = result;
	}

	public AsyncTaskResult( Exception error ) {
		this.error = error;
	}

	public boolean isError() {
		return error != null;
	}

	public Exception getError() {
		return error;
	}

	public T getResult() {
		return result;
	}
}
