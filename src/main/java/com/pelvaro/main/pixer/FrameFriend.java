/*
 * Holds one friend's id, name, paid flag and permission flag in public, mutable fields.
 */
package com.pelvaro.main.pixer;

public class FrameFriend {
	public String mFriendId;
	public String mName;
	public boolean mIsPaid;
	public boolean mPermission;
	
	/**
	 * Stores each argument as given, with no null or format checks.
	 */
	public FrameFriend(String id, String name, boolean paid, boolean permission) {
		mFriendId = id;
		mName = name;
		mIsPaid = paid;
		mPermission = permission;
	}
}
