/*
 * Lists the coupon exchange states: entry modes, exchanging, finished, retry, failure and network
 * error.
 */
package com.cyvoria.eReader.fragment;

public enum CouponMode
{
	MODE_ONEDAY_EXCHANGE,
	MODE_INPUT_EXCHANGE,
	MODE_EXCHANGING,
	MODE_EXCHANGE_FINISH,
	MODE_EXCHANGE_RETRY,
	MODE_EXCHANGE_FAIL,
	MODE_EXCHANGE_NET_ERROR,
}
