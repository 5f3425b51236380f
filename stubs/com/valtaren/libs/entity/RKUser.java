// Stand-in for the RK platform SDK (sign-in and account transfer), which is not rebuilt.
package com.valtaren.libs.entity;

public class RKUser
{
	private final String uid, userName, token;

	public RKUser(String uid, String userName, String token)
	{
		this.uid = uid;
		this.userName = userName;
		this.token = token;
	}

	public String getUid() { return uid; }

	public String getUserName() { return userName; }

	public String getToken() { return token; }
}
