package com.zalnoren.mgui;

import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppContainer;
import com.zalnoren.mgui.app.AppFrame;
import com.zalnoren.mgui.event.AutoEvent;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.EventQueueEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.menu.PPopupMenu;

/**
 * Root component for mGUI application.
 * <BR>Does not have border.
 * 
 *
 */
public class Desktop extends AbstractWindow
{
	protected boolean activated = false;


	protected PComponent mouseTarget;
	protected PComponent lastTarget;
	protected PComponent releaseTarget;
	protected boolean lastDrag;
	protected PComponent nextDragTarget;

	protected boolean lastInside = false;

	/** Enables logging of the point conversions made while dispatching mouse events. */
	boolean DEBUG = Boolean.getBoolean( "mgui.desktop.debug" );
	
	/**
	 * Construct new Desktop. For mGUI internal use only!!!
	 */
	public Desktop()
	{
		super( null, null );
		setFlag( VALIDATE_ROOT, true );
		visible = true;
		// setActivated looks for the first visible window in the root pane's layered pane.
		parentPane = getRootPane().getLayeredPane();
		
		getRootPane().setName("Desktop's root pane");
		getRootPane().setBorder(null);
		setBorder(null);
	}

	/**
	 * Desktop can not be made modal
	 */
	public boolean isModal()
	{
		return false;
	}

	public boolean isActivated()
	{
		return activated;
	}

	public void setActivated( boolean b )
	{
		// Acts only on a change. Deactivating calls removeNotify before hiding, the reverse order
		// of activation.
		if ( activated != b )
		{
			activated = b;
			if( activated )
			{
				setVisible( true );
				addNotify();
				AbstractWindow win = parentPane.getFirstVisibleWindow();
				if( win != null )
					win.setSelected(true);
			}
			else
			{
				removeNotify();
				setVisible( false );
			}
		}
	}

	public boolean isShowing()
	{
		// Showing follows the activated state, not the visible flag.
		return activated;
	}

	/**
	 * Returns the Graphics of the shared environment.
	 * @see PComponent#getGraphics()
	 */
	public Graphics getGraphics()
	{
		// Every desktop draws through the shared environment's Graphics.
		return Env.getShared().getGraphics();

	}

	protected void processEvent( Event evt )
	{
		if (evt instanceof MouseEvent)
		{
			// when true the event is passed on to the superclass
			boolean bConsume = true;

			MouseEvent mouse = (MouseEvent)evt;
			PComponent target = null;
			int x = mouse.getX();
			int y = mouse.getY();
			int id = evt.getID();
			int modifiers = mouse.getModifiers();
			int clickCount = mouse.getClickCount();
			long when = mouse.getWhen();
			// A point at x equal to the width counts as outside and, on leaving, sends an exit
			// to lastTarget.
			boolean inside = x >= 0 && x < getWidth() &&
							 y >= 0 && y < getHeight();
			if( inside )
				target = PGUIUtilities.getDeepestComponentAt( this, x, y );
			else
			{
				// Mouse exited Desktop
				if( lastInside )
				{
					dispatchTo( lastTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
							modifiers, x, y, clickCount, false ),
							MouseEvent.MOUSE_EXITED, x, y );
					lastTarget = null;
				}
			}

			// When nothing is found or the pointer is outside, events go to the component that
			// received the last press.
			if( target == null && mouseTarget != null )
			{
				target = mouseTarget;
			}

			if( target != null )
			{
				// Events that target the desktop itself skip the switch, and since bConsume stays
				// true they reach super.processEvent.
				if( target != this )
				{	
					boolean differ = false;
	                switch( id )
	                {
						case MouseEvent.MOUSE_CLICKED: // mouse clicked
							bConsume = false;
							// A click is sent to the component that received the release, not to
							// the one under the click. A click with no release before it is
							// dropped.
							if( releaseTarget != null )
							{
								dispatchTo( releaseTarget, mouse, id, x, y );
								releaseTarget = null;
							}
		                    break;

		                case MouseEvent.MOUSE_PRESSED:
							// Mouse pressed
		                	bConsume = false;
		                	// The press target is kept until release, so drags and the release go
		                	// to it.
		                	mouseTarget = target;
		                	releaseTarget = null;
		                    PPopupMenu popup = PPopupMenu.getFirstPopupMenu();
		                    if( popup != null ) // AutoHide of popup menu
		                    {
		                    	boolean tryHide = true;
		                    	PComponent cmp = mouseTarget;
		                    	// Event parents are walked up to the Desktop. A press inside the
		                    	// first popup keeps it open; a press anywhere else hides it.
		                    	while( !( cmp instanceof Desktop ) )
		                    	{
		                    		if( cmp == popup )
		                    		{
		                    			tryHide = false;
		                    			break;
		                    		}
		                    		cmp = cmp.getEventParent();
		                    	}
		                    	if( tryHide )
		                    		popup.hidePopup();
		                    }
		                    dispatchTo( mouseTarget, mouse, id, x, y ); // Mouse pressed
		                    break;

		                case MouseEvent.MOUSE_RELEASED:
		                	// Mouse released
		                	bConsume = false;
		                	releaseTarget = null;
		                	// After a drag, if the pressed component does not maintain the drag,
		                	// the release goes to the component under the pointer instead.
		                	if( mouseTarget != null && lastDrag && !mouseTarget.isDragMaintained() )
		                		mouseTarget = target;
		                	if ( mouseTarget != null )
		                	{
		                 		// The release target is remembered so that the following click
		                 		// reaches the same component.
		                 		releaseTarget = mouseTarget;
		                		dispatchTo( mouseTarget, mouse, id, x, y ); // Mouse released
		                		
								// If the release lands away from the pressed component, that
								// component gets an exit and the one under the pointer gets an
								// enter, both after the release.
								differ = ( target != mouseTarget );
		                    	
		                    	if( differ )
		                    	{
		                 			dispatchTo( mouseTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
			                				modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_EXITED, x, y );
		                    	}
		                 		mouseTarget = null;
			                    if( differ )
			                    {
									dispatchTo( target, new MouseEvent( this, MouseEvent.MOUSE_ENTERED, when, 
			                				modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_ENTERED, x, y );
		                    	}
		                	}
		                    break;

		                case MouseEvent.MOUSE_MOVED:
		                	// Mouse moved
		                	bConsume = false;
		                	releaseTarget = null;
		                	if( lastTarget != null )
		                	{
		                		// Moving onto a new component, or back in from outside the
		                		// desktop, sends an exit to the old one and an enter to the new
		                		// one before the move itself.
		                		if( lastTarget != target || !lastInside )
		                		{
									dispatchTo( lastTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
			                				modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_EXITED, x, y );
			                 		lastTarget = null;
			                 		differ = true;	
		                		}
		                	}
		                	else
		                	{
		                		differ = true;
		                	}
		                    if( differ )
		                    {
								dispatchTo( target, new MouseEvent( this, MouseEvent.MOUSE_ENTERED, when, 
		                				modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_ENTERED, x, y );
		                    }
		                   	dispatchTo( target, mouse, id, x, y );
		                    break;

		                case MouseEvent.MOUSE_DRAGGED:
		                	// Mouse dragged
		                	bConsume = false;
		                   	releaseTarget = null;
		                	if( mouseTarget != null )
		                	{
								// lastTarget still holds the previous event's target here, because
								// it is updated after the switch. So enter and exit trail the
								// pointer by one event while the pressed component receives every
								// drag.
								if( mouseTarget.isDragMaintained() )
								{
									if( lastTarget != mouseTarget )
									{
										//exiting previous component if it is not the current one
										if( nextDragTarget != mouseTarget )
										{
											dispatchTo( nextDragTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
												modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_EXITED, x, y );
										}

										//exiting current
										dispatchTo( mouseTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
											modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_EXITED, x, y );

										//entering the real last target if any
										dispatchTo( lastTarget, new MouseEvent( this, MouseEvent.MOUSE_ENTERED, when, 
											modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_ENTERED, x, y );

										//make current the new next last target
										nextDragTarget = lastTarget;
									}
									else
									{
										//exiting current last dragged indeed
										dispatchTo( nextDragTarget, new MouseEvent( this, MouseEvent.MOUSE_EXITED, when, 
											modifiers, x, y, clickCount, false ), MouseEvent.MOUSE_EXITED, x, y );
									}
									dispatchTo( mouseTarget, mouse, id, x, y );
								}
								else
									dispatchTo( target, mouse, MouseEvent.MOUSE_MOVED, x, y );
		                	}
		                    break;

			            default:
			            	break;
 		             }
					 // The release case reads this to know whether the previous event was a drag.
					 lastDrag = ( id == MouseEvent.MOUSE_DRAGGED );
 				}	//if( target != this )
				lastTarget = target;
			}

			lastInside = inside;
			if( bConsume )
				super.processEvent( mouse );

		}
		else if( evt instanceof EventQueueEvent )
			processEventQueueEvent((EventQueueEvent)evt);
		else
			super.processEvent( evt );
	}

	protected void processEventQueueEvent( EventQueueEvent evt )
	{
	}

	/**
	 * Converts the event to the coordinates of <code>comp</code> and posts it
	 * to the <code>EventQueue</code> responsible for that component.
	 * 
	 * @param comp <code>PComponent</code> to which the event will be sent.
	 * @param evt The event to dispatch.
	 * @param id The id the event is given.
	 * @param x The x coordinate relative to the event source.
	 * @param y The y coordinate relative to the event source.
	 */
	protected void dispatchTo( PComponent comp, MouseEvent evt, int id, int x, int y )
	{
		if( comp != null )
		{
			// The event is changed in place: its source, point and id are all overwritten.
			// Coordinates are converted only when the target differs from the current source.
			PComponent source = (PComponent)evt.getSource();
			if( source != comp )
			{
				evt.setSource( comp );
				
				try
				{
					if( DEBUG )
					{
						PGUIUtilities.log( 4, "    POINT TO CONVERT: "+ x +", "+ y );
						PGUIUtilities.log( 4, "    SOURCE: "+source );
						PGUIUtilities.log( 4, "    TARGET: "+comp );
					}
					
					Point p = PGUIUtilities.convertPoint( source, x, y, comp );
					
					if( DEBUG )
					{	
						PGUIUtilities.log( 4, "  CONVERTED POINT: "+p );
					}
					
					evt.setPoint( p );
					Recycler.recycle( p );
				}
				catch( Throwable e )
				{
					// If the conversion fails, the event is silently dropped.
					return;
				}
			}
			
			evt.setID( id );

			//try to get the correct EventQueueController for this component chain
			EventQueueController ctrller = PGUIUtilities.getEventQueueControllerFor( comp );
			EventQueueController thisCtrller = Env.getShared().getEventQueueController();
			// A component under another controller receives the event on that controller's queue,
			// and only while that queue is started; otherwise the event is dropped.
			if( ctrller != null && ctrller != thisCtrller )
			{
				if( ctrller.isEventQueueStarted() )
				{
					PComponent modal = 
						( (EventQueue)Env.getShared().getEventQueueController().getEventQueueObject() ).getModal();
					
					//find the target if there is a modality (no need to check in other case)
					if( modal != null || evt.getID() == MouseEvent.MOUSE_PRESSED )
					{
						AppFrame af = null;
						AbstractApp app = null;

	 					if( modal != null )
	 					{
							//if the target is from another application do not allow
							//it to get events
							app = PGUIUtilities.getAppFor( comp );
							if( app != null )
							{
								AppContainer ac = app.getAppContainer();
								af = ac != null ? ac.getAppFrame() : null;
								// While a modal component exists, an application's target passes
								// only if its frame and container, where present, both have flag
								// 15 set. Otherwise the event is dropped.
								if(	( af == null || af.getFlag( PComponent.AVOID_MODALITY_CHECK ) ) &&
									( ac == null || ac.getFlag( PComponent.AVOID_MODALITY_CHECK ) ) )
								{
								}
								else
									return;
							}
	 					}

	 					if( evt.getID() == MouseEvent.MOUSE_PRESSED )
	 					{
							// On a press, the window's visible modal child, or the window itself,
							// is selected through a queued AutoEvent that is posted ahead of the
							// press.
							final AbstractWindow target = (AbstractWindow)PGUIUtilities.getWindow( comp );
							//avoid desktop and do not allow more non-focusable windows to get selected
							if( target != null && !( target instanceof Desktop ) &&
								target.getAutoRequestFocus() )
							{
								final AbstractWindow window;
								if( app != null )
								{
									// app is set only when a modal component exists. af is null
									// when the application has no container or frame, and then
									// nothing is selected.
									window = af;
								}
								else
								{
									window = (AbstractWindow)PGUIUtilities.getWindow( comp );
								}
								if( window != null )
								{
									AbstractWindow child = window.getVisibleModalChild();
									final AbstractWindow dest = (child == null )? window: child;	//get the last modal child (the visible one)
									ctrller.postEventQueueEvent( 
										new AutoEvent( af, 0 )
									{
										public void dispatchEvent()
										{
											// select the requested or the window's last selected child to come on the desktop
											dest.setSelected(true);
										}
									}, EventQueue.NORM_PRIORITY, true );
								}
							}
	 					}
					}
					ctrller.postEventQueueEvent( evt, EventQueue.NORM_PRIORITY, true );
				}
	
			}
			else
			{
				// Events for a component on the shared controller, or with no controller of its
				// own, are posted to the shared queue.
				thisCtrller.postEventQueueEvent( evt, EventQueue.NORM_PRIORITY, true );
			}
		}
	}

	public void setBounds( int x, int y, int width, int height )
	{
		// The size is compared before super.setBounds overwrites _bounds. Only a size change, not
		// a move, removes popups and revalidates.
		boolean changed = ( width != _bounds.width ) || ( height != _bounds.height );

		super.setBounds( x, y, width, height );

		if ( changed )
		{
			PPopupMenu.removePopupMenu( null, false );
			validate();
		}
	}

	/**
	 * Used internally.
	 * Desktop is always not resizable.
	 */
	public boolean isResizable()
	{
		return false;
	}

	protected boolean processKeyBindings( final KeyEvent e, final KeyStroke ks,
			final boolean pressed )
	{
		boolean consumed = super.processKeyBindings( e, ks, pressed );
		// Bindings that the normal chain does not consume fall back to processTopKeyBinding with
		// 3.
		if( !consumed )
			consumed = processTopKeyBinding( e, ks, 3 ); 
		return consumed;
	}
}
