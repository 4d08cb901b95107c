/*
 * Receives THJsonLoader's start, success, failure and finish events for a POST.
 */
package jp.or.tellalia.gcsporderapp;

interface THJsonLoaderDelegate {
	void callbackOnSuccess(String resContent);
	void callbackOnFailure(Throwable error, String content);
	void callbackOnFinish();
	void callbackOnStart();
}
