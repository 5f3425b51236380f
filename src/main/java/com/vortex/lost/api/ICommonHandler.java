/*
 * Callbacks for SDK login state, the exit dialog, exit outcomes and keyed data submission.
 */
package com.vortex.lost.api;

public interface ICommonHandler
{
	boolean IsSdkLogin();

	boolean hasSdk();

	void showExitDialog();

	void onExit(EventArgs arg);

	void onExitCancel(EventArgs arg);

	void onSubmitData(int key, String value);
}
