// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.entity;

public class ProduceTransform
{
	private final String rktransid;
	private final long lasttime;

	public ProduceTransform(String rktransid, long lasttime)
	{
		this.rktransid = rktransid;
		this.lasttime = lasttime;
	}

	public String getRktransid() { return rktransid; }

	public long getLasttime() { return lasttime; }
}
