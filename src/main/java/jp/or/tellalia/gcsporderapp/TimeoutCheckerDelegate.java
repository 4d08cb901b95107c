/*
 * Called by TimeoutChecker when no check is needed or the reply isn't an error.
 */
package jp.or.tellalia.gcsporderapp;

interface TimeoutCheckerDelegate {
	void timeoutCheckOnSuccess();
}
