// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.entity;

public class Transform
{
	private final String rkTrans, oldUid, newUid;

	public Transform(String rkTrans, String oldUid, String newUid)
	{
		this.rkTrans = rkTrans;
		this.oldUid = oldUid;
		this.newUid = newUid;
	}

	public String getRkTrans() { return rkTrans; }

	public String getOldUid() { return oldUid; }

	public String getNewUid() { return newUid; }
}
