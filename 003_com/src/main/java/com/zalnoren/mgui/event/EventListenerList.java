package com.zalnoren.mgui.event;

/**
 * A class that holds a list of EventListeners. A single instance
 * can be used to hold all listeners (of all types) for the instance
 * using the list.
 *
 */
public class EventListenerList
{
	/**
	 * Shared empty array used while the list holds no listeners.
	 */
	private static final Object[] EmptyList = new Object[ 0 ];
	
	/**
	 * This array carries pairs of <class, listener>.
	 */
	protected transient Object[] listenerList = EmptyList;
	
	/**
	 * The number of used slots in the array, two per listener pair.
	 */
	protected int realCount = 0;
	
	/**
	 * Returns the list of listeners.
	 * @return the list of listeners.
	 */
	public Object[] getListenerList()
	{
		// Returns the backing array, not a copy. Even slots hold Class objects and odd slots hold
		// listeners. After removals, slots from realCount onward are null, so readers must stop
		// there.
		return listenerList;
	}
	
	/**
	 * Counts the real amount of listeners.
	 * @return the real amount of listeners.
	 */
	public int getListenerCount()
	{
		// Two slots per listener, so realCount 6 means 3 listeners.
		return realCount >> 1;
	}
	
	/**
	 * @param type supplied class
	 * @return the count of all listeners with supplied class.
	 */
	public int getListenerCount( Class type )
	{
		int count = 0;
		Object[] list = listenerList;
		
		// Class is compared by identity, so listeners registered under a subtype or supertype of
		// type are not counted.
		for ( int i = 0; i < realCount; i += 2 )
		{
			if ( type == ( Class )list[ i ] )
			{
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Adds a new listener to the list.
	 * @param type The class of the listener.
	 * @param listener The listener.
	 * If null, the listener is not added.
	 * @return true if the listener is actually added, false otherwise.
	 */
	public synchronized boolean add( Class type, Object listener )
	{
		if ( listener == null )
		{
			return false;
		}
		
		// The listener must be an instance of type. A null type makes isInstance throw
		// NullPointerException.
		if ( !type.isInstance( listener ) )
		{
			throw new IllegalArgumentException( "Listener " + listener +
					" is not instance of " + type );
		} else
		if ( listenerList == EmptyList )
		{
			// The first add allocates exactly one pair, so the shared EmptyList is never written
			// to.
			listenerList = new Object[]{ type, listener };
			realCount += 2;
		} else
		if ( listenerList.length == realCount )
		{
			// When full, the array grows by one pair and is copied each time. Slots freed by
			// remove are reused in place below. Duplicates are not checked, so adding the same
			// pair twice stores it twice.
			Object[] newList = new Object[ realCount + 2 ];
			System.arraycopy( listenerList, 0, newList, 0, realCount );
		
			newList[ realCount++ ] = type;
			newList[ realCount++ ] = listener;
			
			listenerList = newList;
		} else
		{
			listenerList[ realCount++ ] = type;
			listenerList[ realCount++ ] = listener;
		}
		
		return true;
	}
	
	/**
	 * Removes the specified listener from the listeners list.
	 * @param type The class of the listener to be removed.
	 * @param listener The listener to be removed.
	 * @return If listener is null, then no operation is performed,
	 * and <code>false</code> is returned.
	 * The method returns <code>true</code> if specified listener
	 * is in the listeners list and have been removed.
	 */
	public synchronized boolean remove( Class type, Object listener )
	{
		if ( listener == null )
		{
			return false;
		}
		
		if ( !type.isInstance( listener ) )
		{
			throw new IllegalArgumentException( "Listener " + listener +
					" is not instance of " + type );
		}

		int removedIndex = -1;
		boolean removed = false;
		// Scans from the end and matches both type and listener by identity. With duplicates, the
		// most recently added pair is removed first.
		for ( int i = realCount - 2; i >= 0; i -= 2 )
		{
			if ( ( listenerList[ i ] == type ) &&
					( listenerList[ i + 1 ] == listener ) )
			{
				removedIndex = i;
				break;
			}
		}
		
		if ( removedIndex != -1 )
		{
			if ( realCount == 2 )
			{
				// Removing the last remaining pair drops back to EmptyList, so the next add
				// allocates again.
				listenerList[ --realCount ] = null;
				listenerList[ --realCount ] = null;
				listenerList = EmptyList;
			} else
			if ( removedIndex == realCount - 2 )//The last element.
			{
				listenerList[ --realCount ] = null;
				listenerList[ --realCount ] = null;
			} else
			{
				// Shifts the later pairs down by two to keep pairs contiguous. With realCount 6
				// and removedIndex 2, it copies slots 4-5 to 2-3 and then nulls 4 and 5.
				System.arraycopy(listenerList, removedIndex + 2, listenerList,
						removedIndex, realCount - removedIndex - 2);
				listenerList[ --realCount ] = null;
				listenerList[ --realCount ] = null;
			}
			
			removed = true;
		}
		return removed;
	}

	/**
	 * Removes all the listeners. 
	 */
	public synchronized void removeAllListeners()
	{
		// Nulls every slot of the old array, so a reference obtained earlier from getListenerList
		// sees only nulls. EmptyList has length 0, so nothing is written to it.
		for ( int i = 0; i < listenerList.length; i++ )
		{
			listenerList[ i ] = null;
		}
		
		listenerList = EmptyList;
		realCount = 0;
	}
}
