package com.zennotec.cp.sys.lib;

/**
 * Statistics of the KNX router: each count since the previous call, -1 when the router did not
 * answer.
 */
public interface KNXRouterStat {

	public int getLostIP();

	public int getLostKNX();

	public int getTxToIP();

	public int getTxToKNX();
}
