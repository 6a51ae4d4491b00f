/*
 * Collects validation and repaint requests from any thread, merges repeated requests, and serves
 * them later in batches through one reusable Runnable per kind. The add methods append to
 * toValidate or toRepaint under that queue's own lock, then wake the matching post method. The
 * post method posts a RunEvent the first time; after that it reposts the same event only once the
 * previous pass has finished. On each pass WorkRequest sleeps for rate milliseconds and swaps out
 * the whole queue. Each validate root is then validated, and each dirty rectangle is moved up to
 * an opaque root before it is painted here or sent to the component's own event queue. The class
 * also keeps a lazily created shared offscreen image, and a table of registered components and the
 * components that obscure them.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.PaintEvent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.Queue;

import java.util.Enumeration;
import java.util.Vector;

public class RepaintManager 
{	
	/**
	 * PAINT_SWAPEX guards toRepaint and VALIDATE_SWAPEX guards toValidate. The proceed methods
	 * replace those queue references while holding these locks, so adding, removing and scanning
	 * take the matching lock.
	 */
	protected Object PAINT_SWAPEX = new Object();
	protected Object VALIDATE_SWAPEX = new Object();

	/**
	 * Circular queues that are scanned directly from tail to head, wrapping at CUR_MAX. Slots can
	 * be cleared to null, so every scan skips null. toRepaint holds RequestData entries;
	 * toValidate holds validate-root components.
	 */
	protected Queue toRepaint		= new Queue();
	protected Queue toValidate		= new Queue();

	/**
	 * One WorkRequest and one RunEvent per kind, created on the first request and reposted from
	 * then on instead of being allocated again.
	 */
	protected WorkRequest lastPaint	        = null;
	protected WorkRequest lastValidate      = null;
	
	protected PGUIUtilities.RunEvent lastPaintEvent    = null;
	protected PGUIUtilities.RunEvent lastValidateEvent = null;
	
	/**
	 * Raised on entry to a proceed method and lowered in its finally block, so isPainting and
	 * isValidating are true only while a pass runs.
	 */
	protected int paintCount    	= 0;
	protected int validateCount    	= 0;
	/**
	 * Milliseconds WorkRequest.run sleeps before serving a batch, read from a system property with
	 * a default of 10. Requests that arrive during the sleep join the same batch.
	 */
	protected long rate            	= Long.getLong("mgui.doublebuffer.rate", 10L).longValue();
	
	// Double buffers. It's possible that we have DB only if it is not Disabled by property.
	protected Image			doubleBuffer;
	protected Dimension		doubleBufferSize;
	protected Graphics		doubleBufferGraphics;
	
	// repaint manager debug	
	public boolean rmDebugPaint = Boolean.getBoolean("mgui.rm.paint.debug");
	public boolean rmDebugThPaint = Boolean.getBoolean("mgui.rm.paint.thdebug");
	
	public boolean rmDebugValidate = Boolean.getBoolean("mgui.rm.validate.debug");
	public boolean rmDebugThValidate = Boolean.getBoolean("mgui.rm.validate.thdebug");
	
	protected boolean dbDisable = Boolean.getBoolean( "mgui.doublebuffer.disable" );

	/**
	 * True only when the disable property is unset and hardware double buffering is either
	 * unsupported or switched off. For example, with the property unset and hardware buffering
	 * supported and enabled, the result is false.
	 */
	protected boolean doubleBufferingEnabled 
		= !dbDisable && ( !Env.getShared().isHWDBSupported() || !Env.getShared().isHWDBEnabled() );

	// static part
	protected static RepaintManager manager = new RepaintManager();
		
	/**
	 * Values of WorkRequest.type. DONE means no event is pending, so the next request must post
	 * the event again.
	 */
	private static final int DONE     =  0;
	private static final int REPAINT  =  1;
	private static final int VALIDATE =  2;

	/**
	 * WorkRequest.run always serves this static instance through manager.
	 */
	public static RepaintManager getShared() 
	{
		return manager;
	}

	// Validating (non-synchronized)
	public void addValidateRequest( PComponent comp ) 
	{
		PComponent vRoot = null;
		
		// Walks from comp up to the first validate root. Meeting a component that is not notified,
		// not showing, or a CellRendererPane abandons the whole request; that component gets
		// skipValidate set, unless it is the renderer pane. Each component passed on the way has
		// skipValidate cleared.
		for ( PComponent c = comp; c != null; c = c.getParent() ) 
		{
			if(!c.notified || !c.isShowing() || c instanceof CellRendererPane){
				if(!(c instanceof CellRendererPane)){
					c.skipValidate = true;
				}
				return;
			}
			c.skipValidate = false;
			if ( c.isValidateRoot() ) 
			{
				vRoot = c;
				break;
			}
		}

		// The chain reached its top without finding a validate root, so there is nothing to queue.
		if ( vRoot == null ) 
		{ // there is no visible validate root for this component
		
			return; 			
		}

		boolean postVRequest = false;
		synchronized ( VALIDATE_SWAPEX ) 
		{
			// A root already queued is not added again, so each root validates at most once per
			// batch.
			if ( toValidate.contains( vRoot ) ) 
			{ // does this request duplicating
				return;
			}

			toValidate.append( vRoot, true );
			postVRequest = true;
		}

		// is there an active thread at the moment or it is not allowed?
		if ( postVRequest ) 
		{
			// Called after VALIDATE_SWAPEX is released. postValidateRequest itself locks this
			// manager and then lastValidate.
			postValidateRequest();
		}
		
		// Debug logging. With the thdebug property set, the message travels inside a Throwable so
		// the caller's stack is recorded.
		if(rmDebugValidate) 
		{
			String msg = "[RM] addValidateRequest" + 
						"\n\tcomp: " + PGUIUtilities.getComponentInfo(comp) +
						"\n\troot: " + PGUIUtilities.getComponentInfo(vRoot);
			
			if(rmDebugThValidate) 
			{
				PGUIUtilities.log(4, "", new Throwable(msg));
			} else 
			{
				PGUIUtilities.log(4, msg);
			}
		}
	}

	// Validating (non-synchronized)
	public void removeInvalidComponent( PComponent comp ) 
	{
		// Removes only an entry equal to comp. The queue holds validate roots, so passing a child
		// whose request was mapped to a root leaves that root queued.
		if ( toValidate != null )
		{
			synchronized( VALIDATE_SWAPEX )
			{
				toValidate.remove( comp );
			}
		}
	}

	// Painting (non-synchronized)
	public void addPaintRequest( PComponent c, int x, int y, int w, int h ) 
	{
		// Rejects empty or negative areas and components not yet notified; for example, w = 0
		// returns at once.
		if ( ( w <= 0 ) || ( h <= 0 ) || c == null || !c.isNotified() ) 
		{
			return;
		}
		
		//  is there any parent CellRendererPane so we shouldn't follow this rule
		for ( PComponent p = c; p != null; p = p.parent ) 
		{
			if ( p instanceof CellRendererPane ) 
			{
				return;
			}
		}

		// skip components that have no real size yet
		if ( c.getWidth() <= 0 || c.getHeight() <= 0 ) 
		{
			return;
		}

		RequestData rr = null;
		PComponent minComp = c;
		boolean postPRequest = false;
		
		synchronized( PAINT_SWAPEX ) 
		{
			boolean found = false;

			// try to look in the scope of this request
			for ( int i = toRepaint.tail; !found && ( i != toRepaint.head ); i = ( i == ( toRepaint.CUR_MAX - 1 ) )?0:i+1 ) 
			{
				Object o = toRepaint.queue[i];
				if ( o != null ) 
				{
					rr = (RequestData)o;
					if ( rr.component == minComp ) 
					{
						found = true;
					}
				}
			}

			if ( found ) // there is an already requested component that includes this component
			{
				// Grows the queued rectangle, in the component's own coordinates, to also cover
				// the new area. No new entry is made and no event is posted, because the pending
				// pass will read the merged rectangle.
				PGUIUtilities.computeUnion( x, y, w, h, rr.rectangle );
			} else 
			{
				// Only the first request for a component creates an entry and posts work. Here
				// postPaintRequest runs while PAINT_SWAPEX is still held.
				rr = getRequestData( minComp, Rectangle.getRectangle( x, y, w, h ) );
				toRepaint.append( rr, true );
				postPRequest = true;
			}

			if ( postPRequest ) 
			{
				// is there an active thread at the moment or it is not allowed?
				postPaintRequest();
			}
		}
		
		if(rmDebugPaint) 
		{
			String msg = "[RM] addPaintRequest" + 
						"\n\tcomp: " + PGUIUtilities.getComponentInfo(c) + 
						"\n\troot: " + PGUIUtilities.getComponentInfo(getPaintRoot(c));
						
			if(rmDebugThPaint) // messages with callback stack
			{ 
				PGUIUtilities.log(4, "", new Throwable(msg));
			} else 
			{
				PGUIUtilities.log(4, msg);
			}
		}		
	}

	// is there a natural root for this component
	public PComponent getPaintRoot( PComponent c ) 
	{
		// Returns the nearest component, c itself or an ancestor, that is opaque, is a validate
		// root or window, and is not obscured. Returns null when c is not notified or not showing,
		// or when no such ancestor exists. The test matches the one minimizeComponents uses when
		// it moves rectangles up.
		if ( !c.isNotified() || !c.isShowing() ) 
		{
			return null;
		}

		PComponent vRoot = null;
		for ( PComponent p = c; p != null; p = p.parent ) 
		{
			if ( p.isOpaque() && ( p.isValidateRoot() || ( p instanceof AbstractWindow ) ) && !p.isObscured() ) 
			{
				vRoot = p;
				break;
			}
		}

		return vRoot;
	}

	public Rectangle getAreaToRepaint( PComponent c ) 
	{
		Rectangle result = null;
		RequestData data = null;

		// Finds c's own queued entry, not one for an ancestor, without taking PAINT_SWAPEX.
		for ( int i = toRepaint.tail; ( result == null ) && ( i != toRepaint.head ); i = ( i == ( toRepaint.CUR_MAX - 1 ) )?0:i+1 ) 
		{
			Object o = toRepaint.queue[i];
			if  ( o != null ) 
			{
				data = (RequestData)o;
				if ( data.component == c ) 
				{
					result = data.rectangle;
				}
			}
		}

		// Returns a new rectangle, so the caller can change it without touching the queued one.
		// The result is in c's coordinates, or null when nothing is queued for c.
		if ( result != null ) 
		{ // we make a copy
			result = Rectangle.getRectangle( result.x, result.y, result.width, result.height );
		}

		return result;
	}

	public void repaintAll( PComponent c ) 
	{
	  	// The MAX_VALUE extent passes the size checks and is later clipped to the component's
	  	// bounds by computeIntersection in proceedPaintRequests.
	  	addPaintRequest( c, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
	}

	public void proceedValidateRequests() 
	{
	 	++validateCount;
	  	try 
	  	{
			Queue newList;
		
			// Swaps the queue under the lock: the full queue is detached and a recycled or new
			// empty one takes its place. Requests that arrive during validation go into the next
			// batch, and the lock is not held while validate runs.
			synchronized ( VALIDATE_SWAPEX ) 
			{
		  		if ( toValidate.isEmpty() ) // nothing to do
				{
					return;
				}
		  		newList = toValidate;
		  		// queueClass is resolved once on first use and then reused as the Recycler key.
		  		toValidate = (Queue)Recycler.getRecycled( queueClass == null ? ( queueClass = classForName( "com.zalnoren.mgui.utils.Queue" ) ) : queueClass );
		  		toValidate = toValidate == null ? ( new Queue() ) : toValidate;
      	  	}
		
		  	Object o;
		  	for ( int i = newList.tail; i != newList.head; i = i == ( newList.CUR_MAX - 1 ) ? 0 : i + 1 ) 
		  	{
				o = newList.queue[i];
				if ( o == null ) 
				{ // cleared
					continue;
				}
				
				final PComponent comp = (PComponent)o;
				{
					// Disposed components are skipped, and each validate failure is caught per
					// component so the rest of the batch still runs. Every slot is nulled after it
					// is visited.
					if ( comp != null && !comp.isDisposed() ) 
					{
						try 
						{
							if(rmDebugValidate) 
							{
								PGUIUtilities.log(4, 
									"[RM] validate comp: " + PGUIUtilities.getComponentInfo(comp));
							}
							
							comp.validate();
							
						} catch ( Throwable e ) 
						{
							if ( Env.DEBUG ) 
							{
								PGUIUtilities.log( 1, "", e );
							}
						}
					}
				
				}
				newList.queue[i] = null; // for GC
		   	}
		  	// The detached queue is emptied and given to the Recycler, which may hand it back
		  	// later as a fresh toValidate or toRepaint.
		  	newList.justEmpty(); // for GC
		  	Recycler.recycle( newList );
		} 
		catch ( Throwable e ) 
		{
		  	if ( Env.DEBUG ) 
		  	{
		  		PGUIUtilities.log( 1, "", e );
		  	}
		  
		} 
		finally 
		{
		    --validateCount;
		}
	}

	public void proceedPaintRequests() 
	{
	  	++paintCount;
	  	try 
	  	{
			Queue newList;
		
			// Same swap as for validation: painting works on a detached batch, and new requests
			// collect in the replacement queue.
			synchronized ( PAINT_SWAPEX ) 
			{
		  		if ( toRepaint.isEmpty() ) // nothing to do
				{
					return;
				}
		  		newList = toRepaint;
		  		toRepaint = (Queue)Recycler.getRecycled( queueClass == null ? ( queueClass = classForName( "com.zalnoren.mgui.utils.Queue" ) ) : queueClass );
		  		toRepaint = toRepaint == null ? ( new Queue() ) : toRepaint;
			}
		
			// First: minimize components to the ones that can actually do something
			minimizeComponents( newList );
			// The controller of the current environment, compared with each component's own
			// controller to choose how that component is painted.
			EventQueueController curEQC = Env.getShared().getEventQueueController();
			if(rmDebugPaint) PGUIUtilities.log(4, "[RM][PPR] Env EQC: " + curEQC);
			
		  	Object o;
		  	for ( int i = newList.tail; i != newList.head; i = i == ( newList.CUR_MAX - 1 ) ? 0 : i + 1 ) 
		  	{
				o = newList.queue[i];
				if ( o == null ) 
				{ // null was already removed by optimization
					continue;
				}
				RequestData rr = (RequestData)o;
				final PComponent comp = rr.component;
				final Rectangle rect = rr.rectangle;
		
				if ( rect != null && comp != null ) 
				{
		   			// Clips the area to the component's bounds; for example, repaintAll's
		   			// (0,0,MAX,MAX) on a 200x100 root becomes (0,0,200,100).
		   			PGUIUtilities.computeIntersection( 0, 0, comp.getWidth(), comp.getHeight(), rect );
					
					EventQueueController curCompEQC = PGUIUtilities.getEventQueueControllerFor(comp);
					if(rmDebugPaint) {
						PGUIUtilities.log(4, "[RM][PPR] Dirty: " + PGUIUtilities.getComponentInfo(comp)); 
						PGUIUtilities.log(4, "[RM][PPR] Own EC: " + curCompEQC);
					}
					
					// two modes
					// 1. synchronous
					// 2. asynchronous
					if(curCompEQC != null && (curCompEQC != curEQC)) {
						// asynchronous
						if(curCompEQC.isEventQueueStarted()) {
							if(rmDebugPaint) {
								PGUIUtilities.log(4, 
									"[RM][PPR][EDT:" + curCompEQC.getEventQueueThread().hashCode() + "]" + 
									"Post PaintEvent rect: " + "[" + rect.x + "," + rect.y + "|" + rect.width + "x" + rect.height + "]\n" + 
									"\tof: " + PGUIUtilities.getComponentInfo(comp));
							}
							curCompEQC.postEventQueueEvent(new PaintEvent(comp, 800, rect), EventQueue.HIGH_PRIORITY, true);
							
							// the rectangle is now owned by the posted event
							rr.rectangle = null;
						}
					} 
					else if (!comp.isDisposed()) 
					{
						if(rmDebugPaint) 
						{
							PGUIUtilities.log(4, 
								"[RM][PPR] Painting rect: " + "[" + rect.x + "," + rect.y + "|" + rect.width + "x" + rect.height + "]\n" + 
								"\tof: " + PGUIUtilities.getComponentInfo(comp));
						}
						
						// The previous flag value is restored in finally, even when painting
						// throws, so a failure does not leave it set.
						boolean old = comp.paintFromRM;
						
						try 
						{
							// enable paint from RM
							comp.paintFromRM = true;
							comp.paintImmediatelyImpl(rect.x , rect.y, rect.width, rect.height);
						} 
						catch ( Throwable e)
						{
							if ( Env.DEBUG ) 
							{
				      			PGUIUtilities.log( 1, "", e );
				   			}
						}
						finally 
						{
							// restore the previous state
							comp.paintFromRM = old;
						}
					}
				}
				// Every entry visited is returned to the recyclers after service, together with
				// its rectangle unless a posted event took it. This includes entries that were
				// painted, skipped, or emptied by minimization.
				Rectangle.recycle( rr.rectangle );
				Recycler.recycle( rr );
				newList.queue[i] = null; // for GC
			} // for
		  	newList.justEmpty(); // for GC
			Recycler.recycle( newList );
		} 
		catch ( Throwable e ) 
		{
		  	if ( Env.DEBUG ) 
		  	{
		  		PGUIUtilities.log( 1, "", e );
		  	}
		  
		} 
		finally 
		{
		  	--paintCount;
		}
	}
	
	/**
	 * For each entry, walks from its component up through its parents. At each level the rectangle
	 * is clipped to that level's bounds and, unless the level is the root, shifted by its position
	 * into the parent's coordinates. The walk stops at the first opaque, unobscured validate root
	 * or window. Entries whose component is already that root stay as they are. Other entries are
	 * merged into the root's existing entry or produce a new one. Appended entries come after head
	 * and are visited by this same loop, where they already stand at their root.
	 */
	void minimizeComponents( Queue list ) 
	{
	  	Object o;
	  	for ( int i = list.tail; i != list.head; i = i == ( list.CUR_MAX - 1 ) ? 0 : i + 1 ) 
	  	{
			o = list.queue[i];
			if ( o == null ) 
			{ // already optimized out
				continue;
			}
				
			// minimization to the real top-parent
			RequestData rr = (RequestData)o;
			
			PComponent c = rr.component;
			Rectangle rect = rr.rectangle;
			// Entries whose component no longer shows, or that have no rectangle, are dropped by
			// nulling the component; their rectangle is still recycled during painting.
			if ( ( c == null ) || !c.isNotified() || !c.isShowing() || ( rect == null ) ) 
			{
				rr.component = null;
				continue;
			}
			
			PComponent goodparent = null;
			for ( PComponent p = c; p != null; p = p.parent ) 
			{
				// Changes rect in place. For example, a 50x50 child at (10,20) with dirty area
				// (0,0,5,5) is clipped to (0,0,5,5), then shifted to (10,20,5,5) in the parent.
				// There it is clipped to the root's bounds, and the walk stops at the root.
				PGUIUtilities.computeIntersection( 0, 0, p.getWidth(), p.getHeight(), rect );
				if ( p.isOpaque() && ( p.isValidateRoot() || ( p instanceof AbstractWindow ) ) && !p.isObscured() ) 
				{
					goodparent = p;
					break;
				}
				
				rect.x += p.getX();
				rect.y += p.getY();
			}
			
			if ( goodparent == c ) 
			{ // correct
				continue;
			}
			
			// is the good parent
			boolean found = false;
			
			RequestData trequest = null;
			
			if ( goodparent != null ) 
			{
				// Looks for an entry that already belongs to the root. The current entry cannot
				// match, because its component differs from goodparent.
				for ( int j = list.tail; !found && ( j != list.head ); j = ( j == ( list.CUR_MAX - 1 ) )?0:j+1 ) 
				{
					Object and = list.queue[j];
					
					if ( and != null ) 
					{
						trequest = (RequestData)and;
						if ( trequest.component == goodparent ) 
						{
							// found
							found = true;
						}
					}
				}
			}
			
			// Nulled before merging so the paint loop ignores the original entry. When no root was
			// found, the area is simply discarded.
			rr.component = null; // free
			if ( goodparent == null ) 
			{
				continue;
			}
			
			if ( found ) 
			{ // found already
				PGUIUtilities.computeUnion( rect.x, rect.y, rect.width, rect.height, trequest.rectangle );
				continue;
			}
			
			// Copies the area because the original rectangle remains owned by the old entry and is
			// recycled with it.
			list.append( getRequestData( goodparent, Rectangle.getRectangle( rect.x, rect.y, rect.width, rect.height ) ) , true );
		}
	}
	
	// lazily resolved classes used as recycler keys
	static Class queueClass;
	static Class requestDataClass;
	static Class vectorClass;
	static Class hashtableClass;
	
	/**
	 * Reuses a recycled RequestData when the Recycler has one, otherwise allocates a new one.
	 * Either way the returned entry takes ownership of rect.
	 */
	private static final RequestData getRequestData( PComponent comp, Rectangle rect ) 
	{
		// middle recycling
		RequestData rd = (RequestData)Recycler.getRecycled ( requestDataClass == null ? ( requestDataClass = classForName( "com.zalnoren.mgui.RepaintManager$RequestData" ) ) : requestDataClass );
		if ( rd == null ) 
		{
			rd = new RequestData( comp, rect );
		} else 
		{
			rd.component = comp;
			rd.rectangle = rect;
		}
		
		return rd;
	}

	/**
	 * Creates the image once, checking again inside the lock, at the size of the desktop bounds.
	 * All callers share it whatever c is. If creation throws, the error is logged only in debug
	 * mode and null is returned, so the next call tries again.
	 */
	public final Image getOffscreenBuffer( PComponent c ) 
	{
		if ( doubleBuffer == null ) 
	   	{
			synchronized( this ) 
			{
				if ( doubleBuffer == null ) 
				{
					Dimension dbSize = getDoubleBufferSize();
					Dimension size = Dimension.getDimension( dbSize.width, dbSize.height );
		
					try 
					{
						doubleBuffer = Env.getShared().createImage( size.width, size.height );
						doubleBufferGraphics = doubleBuffer.getGraphics();
					} 
					catch( Throwable e ) 
					{
						if ( Env.DEBUG ) 
						{
							PGUIUtilities.log( 1, "", e );
						}
					}
					Dimension.recycle( size );
				} else 
				{
					return doubleBuffer;
				}
			}
		}
	
		return doubleBuffer;
	}

	public final Graphics getOffscreenBufferGraphics( PComponent c ) 
	{
		if (doubleBuffer == null ) 
		{
			getOffscreenBuffer( c );
		}
	
		Graphics gr = doubleBufferGraphics;
		// Each caller gets its own Graphics from create(), so clip or translate changes do not
		// affect the shared context. Returns null when the buffer could not be created.
		return ( gr == null ) ? null : gr.create();
	}

	public final Dimension getDoubleBufferSize() 
	{
		if ( doubleBufferSize == null ) 
		{
			// The size is fixed on the first call; later changes to the desktop bounds do not
			// alter it.
			Rectangle r = Env.getShared().getDesktopBounds();
			doubleBufferSize = Dimension.getDimension( r.width, r.height );
		}
	
		return doubleBufferSize;
	}

	public final void setDoubleBufferingEnabled( boolean enabled ) 
	{
		// Only changes the flag; an image that already exists is kept.
		doubleBufferingEnabled = enabled;
	}

	public final boolean isDoubleBufferingEnabled() 
	{
		return doubleBufferingEnabled;
	}

	// actions
	private final void postPaintRequest() 
	{
		if ( lastPaint == null ) 
		{
			lastPaint = new WorkRequest( REPAINT );
			lastPaintEvent = PGUIUtilities.RunEvent.getRunEvent(lastPaint, null, true);
			Env.getShared().postEvent( lastPaintEvent );
		} 
		else 
		{
			boolean post = false;
			synchronized ( lastPaint ) 
			{
				if ( lastPaint.type == DONE ) 
				{
					lastPaint.type = REPAINT;
					lastPaint.repost = false;
					post = true;
				} else 
				{ // there is already scheduled event
					lastPaint.repost = true;
				}
				lastPaint.notifyAll();
			}
			
			if ( post ) 
			{
				Env.getShared().postEvent( lastPaintEvent );
			}
		}
	}

	// actions
	private final synchronized void postValidateRequest() 
	{
		if ( lastValidate == null ) 
		{
			lastValidate = new WorkRequest( VALIDATE );
			lastValidateEvent = PGUIUtilities.RunEvent.getRunEvent(lastValidate, null, true);
			Env.getShared().postEvent( lastValidateEvent );
		} 
		else 
		{
			boolean post = false;
			synchronized ( lastValidate ) 
			{
				if ( lastValidate.type == DONE ) 
				{
					lastValidate.type = VALIDATE;
		    		lastValidate.repost = false;
					post = true;
				} else 
				{ // there is already scheduled event
					lastValidate.repost = true;
				}
				lastValidate.notifyAll();
			}
			if ( post ) 
			{
				Env.getShared().postEvent( lastValidateEvent );
			}
		}
	}

	// Work request object. Be aware this object works only with one validate event
	// and one paint event _at_a_time_.
	private final class WorkRequest implements Runnable 
	{
		int type;
		boolean repost;

		public WorkRequest( int type ) 
		{
			this.type = type;
			this.repost = false;
		}

		public final void run() 
		{
			try 
			{
				// The sleep lets further requests join the batch before it is served; any
				// exception from it is ignored.
				PGUIUtilities.safeSleep( rate );
			}
			catch ( Exception e ) {}

			if ( type == VALIDATE ) 
			{
				try 
				{
					// serving the request
					manager.proceedValidateRequests();
				} 
				finally 
				{
					// repost is read under this object's lock, but postValidateRequest runs only
					// after the lock is released. Calling it inside would take the manager lock
					// while holding this one, the reverse of the order postValidateRequest uses.
					boolean repaint = false; // synchronized lock
		
					synchronized( this ) 
					{
						this.type = DONE;
						if ( repost ) 
						{
							repaint = true;
						}

						notifyAll();
					}
					
					if ( repaint ) 
					{
						postValidateRequest();
					}
					
				} 
			
			} 
			else 
			{
				try 
				{
					// serving the request
					manager.proceedPaintRequests();
				} 
				finally 
				{
					// Same finish step as for validation: mark DONE, then post again outside the
					// monitor if requests arrived meanwhile.
					boolean repaint = false; // synchronized lock
		
					synchronized( this ) 
					{
						this.type = DONE;
						if ( repost ) 
						{
							repaint = true;
						}
						
						notifyAll();
					}
					
					if ( repaint ) 
					{
						postPaintRequest();
					}
				} 
			}
		}
	}

	/**
	 * One queued dirty area: a component and a rectangle in that component's coordinates.
	 * recycle() clears both references so a reused instance holds no stale component.
	 */
	protected static final class RequestData implements Recyclable 
	{
	  	public PComponent component;
	  	public Rectangle rectangle;

	  	public RequestData( PComponent component, Rectangle rectangle ) 
		{
			this.component = component;
			this.rectangle = rectangle;
	  	}
			
		// implementation of Recyclable interface
		
		public void initCycle() 
		{
		}
		
		public void recycle() 
		{
			component = null;
			rectangle  = null;
		}

		public boolean disableRecycle() 
		{
			return false;
	  	}
	}

	/**
	 * Recycles every entry and its rectangle, then empties the queue. A WorkRequest already posted
	 * still runs and finds nothing to do.
	 */
	public void  removeAllFromPaintQueue() 
	{
		synchronized ( PAINT_SWAPEX ) 
		{
			Object o;
			for ( int i = toRepaint.tail; i != toRepaint.head; i = i == ( toRepaint.CUR_MAX - 1 ) ? 0 : i + 1 ) 
			{
				o = toRepaint.queue[i];
				if ( o == null ) 
				{
					continue;
				}
				
				RequestData rr = (RequestData)o;
				Rectangle.recycle( rr.rectangle );
				Recycler.recycle( rr );
				toRepaint.queue[i] = null;
			}
		
		 	toRepaint.justEmpty();
		}
	}

	public void  removeAllFromValidateQueue() 
	{
		synchronized ( VALIDATE_SWAPEX ) 
		{
		  	// Entries are plain components here, so the queue is cleared without recycling
		  	// anything.
		  	toValidate.clear();
		}
	}
	
	public boolean isValidateQueued( final PComponent c ) 
	{
		synchronized( VALIDATE_SWAPEX ) 
		{
			return toValidate.contains( c );
		}
	}

	/**
	 * addPaintRequest merges requests per component, so at most one entry matches c. The scan ends
	 * right after removeRealAt, which can move other slots.
	 */
	public void  removeFromPaintQueue( final PComponent c ) 
	{
	  	if ( c == null ) 
		{
	    	return;
	  	}
  
	  	synchronized ( PAINT_SWAPEX ) 
		{
	    	Object o;
		    for ( int i = toRepaint.tail; i != toRepaint.head; i = i == ( toRepaint.CUR_MAX - 1 ) ? 0 : i + 1 ) 
			{
		    	o = toRepaint.queue[i];
		      	if ( o == null ) 
				{
		        	continue;
		      	}
				
		      	RequestData rr = (RequestData)o;
		      	if ( rr.component != c ) 
				{
		        	continue;
		      	}		
		      	// removing
		      	toRepaint.removeRealAt( i );
		      	Rectangle.recycle( rr.rectangle );
		      	Recycler.recycle( rr );
		      	return;
		    }
	  	} 
	}

	/**
	 * True only when c itself has an entry. A queued ancestor whose area covers c does not count.
	 */
	public boolean  isPaintQueued( final PComponent c ) 
	{
		synchronized( PAINT_SWAPEX ) 
		{
			Object o;
			for ( int i = toRepaint.tail; i != toRepaint.head; i = i == ( toRepaint.CUR_MAX - 1 ) ? 0 : i + 1 ) 
			{
				o = toRepaint.queue[i];
				if ( o == null ) 
				{
					continue;
				}
		
				RequestData rr = (RequestData)o;
				if ( rr.component != c )  
				{
					continue;
				}

				return true;
			}
			
			return false;
		}
	}
	
	public final boolean isPainting() 
	{
		return paintCount > 0;
	}

	public final boolean isValidating() 
	{
		return validateCount > 0;
	}
	
	/*
		this structure holds relations between the components that actually need to notify/ that are not quite shown on the screen.
		hashtable keys are components that are not quite shown.
		hashtable values are presented by vectors that hold the components obscuring them.
	*/
	
	protected Hashtable notifyObscured = new Hashtable();
	
	/**
	 * Event kinds for checkObscured. Only HIERARCHY_CHANGE and SIZE_CHANGE change its behaviour;
	 * the others take the default path.
	 */
	public static final int CHECKOBSCURED_SIZE_CHANGE = 1;
	public static final int CHECKOBSCURED_LOCATION_CHANGE = 2;
	public static final int CHECKOBSCURED_HIERARCHY_CHANGE = 3;
	public static final int CHECKOBSCURED_VISIBLE_CHANGE = 4;
	public static final int CHECKOBSCURED_PAINT_CHANGE = 5;
	
	/**
	 * Registers comp once. Only the call that creates its vector runs the first check, and it does
	 * so outside the table lock. Repeat calls do nothing.
	 */
	public void addNotifyObscured( PComponent comp ) 
	{
		Vector vec = null;
		
		synchronized(notifyObscured) 
		{
			if(notifyObscured.get(comp) == null) 
			{
				vec = new Vector();
				notifyObscured.put(comp, vec);
			}
		}
		
		// check only for newly registered components
		if(vec != null) {
			bruteForceObscureCheck(comp, vec);
		}
	}
	
	public void removeNotifyObscured( PComponent comp ) 
	{
		// Drops the registration and empties the vector without reporting anything through
		// obscured().
		Vector vec = (Vector)notifyObscured.remove(comp);
		if(vec != null) 
		{
			vec.removeAllElements();
		}
	}

	public void checkObscured( PComponent comp, int eventType ) 
	{
		// Returns early when nothing is registered, when comp is null, or when comp is the current
		// desktop.
		if ( notifyObscured.size() == 0 )
		{
			return;
		}
		
		if(comp == null) return;
		
		// skip checking when the current comp is desktop
		if(comp == Env.getShared().getCurrentDesktop()) return;
		
		Vector vec = (Vector)notifyObscured.get(comp);
		
		// For a registered comp that is showing, its obscurers are checked again unless the event
		// is a hierarchy change. When comp is hidden, each known obscurer is reported through
		// obscured with a null rectangle, and the list is emptied.
		if (vec != null) 
		{
			if (comp.isShowing()) 
			{
				// or brute force
				if (eventType != CHECKOBSCURED_HIERARCHY_CHANGE) 
				{
					bruteForceObscureCheck(comp, vec);
				}
			} 
			else 
			{
				// clear
				for(int i = 0; i < vec.size(); i++) 
				{
					comp.obscured((PComponent)vec.elementAt(i), null);
				}
				vec.removeAllElements();
			}
		} 
		else 
		{
			// comp itself is not registered, so it is treated as the root of a show or hide;
			// isTopHiding is true when comp is showing. Every registered component is then updated
			// in relation to comp.
			boolean isTopHiding = false;

			//// the root of the show/hide
			isTopHiding = comp.isShowing();
			PComponent[] rp = new PComponent[1];

			Enumeration keys = notifyObscured.keys();
			
			while (keys.hasMoreElements()) 
			{
				PComponent comp1 = (PComponent)keys.nextElement();
				Vector vec1 = (Vector)notifyObscured.get(comp1);
				
				// Descendants of comp are checked again when comp shows, except after a size
				// change, and are fully cleared when it hides.
				if(comp.isAncestorOf(comp1)) 
				{ // ancestor
					if(isTopHiding) 
					{
						if(comp1.isShowing() && (eventType != CHECKOBSCURED_SIZE_CHANGE)) 
						{
							bruteForceObscureCheck(comp1, vec1);
						}
					} 
					else 
					{
						// clearout!
						for(int i = 0; i < vec1.size(); i++) 
						{
							comp1.obscured((PComponent)vec1.elementAt(i), null);
						}
						vec1.removeAllElements();
					}
				} 
				else 
				{ 
					// not ancestor
					boolean fnd = false;
			
					// Registered components that are not descendants and are not showing are
					// skipped.
					if(!comp1.isShowing()) continue;
					
					// When comp hides, it is removed as an obscurer of each unrelated component
					// that listed it, which is told with a null rectangle.
					if(!isTopHiding) 
					{
						if(vec1.contains(comp)) 
						{
							vec1.removeElement(comp);
							comp1.obscured(comp, null);
						}
					} 
					else 
					{
						// obscuring state changed
						
						// check the border first
						for(int i = 0; i < vec1.size(); i++) 
						{
							PComponent c2 = (PComponent)vec1.elementAt(i);
							if(c2.isAncestorOf(comp)) 
							{
								fnd = true;
								break;
							}
						}
						
						if (!fnd) 
						{
							// rr is filled by findObscureAncestor. It is passed to obscured when
							// an ancestor is found and is recycled only otherwise.
							Rectangle rr = Rectangle.getRectangle(0, 0, 0, 0);
							rp[0] = null;
							// make this check for ancestors of comp!
							if(comp1.findObscureAncestor(comp, rp, rr)) 
							{
								// found obscuring ancestor in the hierarchy
								if(!vec1.contains(rp[0])) 
								{
									vec1.addElement(rp[0]);
								}
								comp1.obscured(rp[0], rr);
							} 
							else 
							{
								if(rp[0] != null && vec1.contains(rp[0])) 
								{
									vec1.removeElement(rp[0]);
									comp1.obscured(rp[0], null);
								}
								
								Rectangle.recycle(rr);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Two passes. The first checks again each known obscurer through findObscureAncestor, adding
	 * the result or removing and clearing it. The second asks findAllObscures for the current
	 * obscurers, adds any new ones and reports each with its rectangle. The first pass reuses one
	 * rectangle for all its reports.
	 */
	protected void bruteForceObscureCheck(PComponent comp, Vector vec) 
	{
		if(vec.size() > 0) 
		{
			// Iterates over a copy because the loop below adds to and removes from vec. The copy
			// is a recycled Vector refilled here, or a clone when none is available.
			Vector tmpVec = (Vector)Recycler.getRecycled(vectorClass == null ? ( vectorClass = classForName("java.util.Vector") ) : vectorClass );
			
			if ( tmpVec == null ) 
			{
				tmpVec = (Vector)vec.clone();
			} 
			else 
			{
				tmpVec.removeAllElements();
				
				for ( int i = 0; i < vec.size(); i++ ) 
				{
					tmpVec.addElement( vec.elementAt( i ) );
				} 
			}
			
			PComponent[] rp = new PComponent[1];
			Rectangle rr = Rectangle.getRectangle(0, 0, 0, 0);
			
			for (int i = 0; i < tmpVec.size(); i++) 
			{
				PComponent c1 = (PComponent)tmpVec.elementAt(i);
				
				rp[0] = null;
				
				if(comp.findObscureAncestor(c1, rp, rr)) 
				{
					// found obscuring ancestor in the hierarchy
					if(!vec.contains(rp[0])) 
					{
						vec.addElement(rp[0]);
					}
					
					comp.obscured(rp[0], rr);
				} 
				else 
				{
					if(rp[0] != null && vec.contains(rp[0])) 
					{
						vec.removeElement(rp[0]);
						comp.obscured(rp[0], null);
					}
				}
			}
			
			Rectangle.recycle(rr);
				
			Recycler.recycle( tmpVec );
		}
		
		// check all components

		Hashtable res = (Hashtable)Recycler.getRecycled(hashtableClass == null ? ( hashtableClass = classForName("com.zalnoren.mgui.utils.Hashtable") ) : hashtableClass);
		
		// Takes a recycled Hashtable and clears it, or creates a small new one.
		if(res == null) 
		{
			res = new Hashtable( 5 );
		} 
		else 
		{
			res.clear();
		}
		
		// res maps each obscuring component to its rectangle; it is read only when findAllObscures
		// returns true.
		if ( comp.findAllObscures(res) ) 
		{
			Enumeration keys = res.keys();
			while(keys.hasMoreElements()) 
			{
				final PComponent cc = (PComponent)keys.nextElement();
				final Rectangle r = (Rectangle)res.get(cc);
				
				if ( !vec.contains(cc) ) 
				{
					vec.addElement( cc );
				}
				comp.obscured(cc, r);
			}
		}
	}
	
	/**
	 * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
	 */
	static Class classForName(final String className){
		// Turns the checked ClassNotFoundException into an Error, so the cached-class expressions
		// used as Recycler keys need no try block.
		try{
			return Class.forName(className);
		} catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
