/*
 * Hashtable whose values may be RemoteValue placeholders that are resolved on each get. A
 * REMOTE_LAZY placeholder is replaced by its result, or its entry is removed when the result is
 * null. Entries with any other ID stay in place and are resolved again on every lookup.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.utils.Hashtable;

public class Hashtable2 extends Hashtable {
	
	public static final int REMOTE_ACTIVE = 0;

	public static final int REMOTE_LAZY = 1;
	
	public interface RemoteValue {

		public int getRemoteID();

		public Object get(Object key);

	}
	
	public Hashtable2() {
		super();
	}
	
	public Hashtable2(int size) {
		super(size);
	}
	
	public Hashtable2(int size, float factor) {
		super(size, factor);
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.utils.Hashtable#get(java.lang.Object)
	 */
	public Object get(Object key) {
		Object val = super.get(key);
		if(val != null && val instanceof RemoteValue) {
			RemoteValue rval = (RemoteValue) val;
			int rid = rval.getRemoteID();
			val = rval.get(key);
			if(rid != REMOTE_ACTIVE)
				if(rid == REMOTE_LAZY)
					if(val == null)
						remove(key);
					else
						put(key, val);
		}
		return val;
	}
}
