/*
 * Holds a list of buddies and a list of incoming buddy requests, and finds an entry in either by
 * user ID, ignoring case. The constructor sorts the buddy list so that priority buddies come
 * first.
 */
package com.pelverix.android.buddy;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data structure to hold all buddies
 */
public final class BuddyList
{
	public final List<? extends BuddyInfo> infos;
	public final List<BuddyRequest> incomingRequests;
	
	public BuddyList(List<BuddyRequest> incomingRequests, List<? extends BuddyInfo> buddies)
    {
	    super();
	    this.incomingRequests = incomingRequests;
	    
	    // A null or empty list skips sorting and is stored as given. Otherwise the caller's list
	    // is sorted in place.
	    if (buddies != null && buddies.size() != 0)
	    {
	    	// priority buddies come first
	    	Collections.sort(buddies, new Comparator()
			{
				@Override
				public final int compare(Object object1, Object object2)
				{
					BuddyInfo entry1 = ((BuddyInfo)object1);
					BuddyInfo entry2 = ((BuddyInfo)object2);
					
					boolean priority1 = entry1.isPriority();
					boolean priority2 = entry2.isPriority();
					
					// Equal priority returns 0. Collections.sort is stable, so such buddies keep
					// their input order: [A, P1, B, P2] becomes [P1, P2, A, B].
					if (priority1 == priority2)
					{
						return 0;
					}
					
					if (priority1 && !priority2)
					{
						return -1;
					}
					
					return 1;
				}
			});
	    }
	    this.infos = buddies;
    }

	public final BuddyRequest findIncomingRequest(String userId)
	{
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		
		if (incomingRequests == null) {
			return null;
		}
		
		for (BuddyRequest entry : incomingRequests)
		{
			BuddyInfo details = entry.getDetails();
			// Requests with null details are skipped, and the first match is returned.
			if ((details != null) && userId.equalsIgnoreCase(details.getUserId()))
			{
				return entry;
			}
		}
		return null;
	}
	
	public final BuddyInfo findInfo(String userId)
	{
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		
		if (infos == null) {
			return null;
		}
		
		for (BuddyInfo buddy : infos)
		{
			if (userId.equalsIgnoreCase(buddy.getUserId()))
			{
				return buddy;
			}
		}
		return null;
	}
}
