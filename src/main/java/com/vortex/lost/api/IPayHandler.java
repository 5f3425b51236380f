/*
 * Payment callbacks taking string arguments; the tests pass JSON text to both.
 */
package com.vortex.lost.api;

public interface IPayHandler
{
	void onInitPay(String args);

	void onPay(String args);
}
