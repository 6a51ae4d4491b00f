/*
 * Debugging mouse listener that, once constructed, is registered with the Env and reacts to
 * presses carrying both bits of MOUSE_MODS. On such a press it finds the deepest visible, painting
 * component under the point, logs its info and outlines its bounds in red on the current desktop's
 * Graphics, depending on DUMP_INFO and DUMP_VIEW. If the 0x80 bit is also set, it repaints the
 * cached desktop instead. The desktop and its Graphics are cached between presses and released by
 * dispose.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Dumps components that are located at specified point on mouse press
 * 
 *
 */
public class ComponentDebuger implements MouseListener
{
	static boolean ENABLED;
	static boolean DUMP_INFO;
	static boolean DUMP_VIEW;
	static final int MOUSE_MODS = 3;  

	static {
		// Each flag falls back to the given default when unset: ENABLED defaults to off, and both
		// dump flags default to on.
		ENABLED =  PGUIUtilities.getBooleanDefault( "mgui.debug.cmp.enable", false );
		DUMP_INFO = PGUIUtilities.getBooleanDefault( "mgui.debug.cmp.info", true );
		DUMP_VIEW = PGUIUtilities.getBooleanDefault( "mgui.debug.cmp.view", true );
	}


	Env env;

	Desktop desk;
	Graphics deskGraphics;

	public ComponentDebuger( Env e )
	{
		env = e;
		env.addMouseListener( this );
		PGUIUtilities.log( 4, "[CmpDebuger] Is ON!" );
	}

	/**
	 * Refreshes desk and deskGraphics first. The component's bounds are relative to its parent, so
	 * their origin is converted to screen coordinates before drawing and updating the display.
	 */
	public void processPoint( int x, int y )
	{
		if( !getDesktop() )
		{
			PGUIUtilities.log( 4, "[CmpDebuger] No current Desktop!" );
			return;
		}

		PComponent c = getDeepestComponentAt( desk, x, y );
		if( c == null )
		{
			PGUIUtilities.log( 4, "[CmpDebuger] No PComponent at (" + x + "," + y + ")!" );
			return;
		}

		if( DUMP_INFO )
			PGUIUtilities.log( 4, "[CmpDebuger] " + PGUIUtilities.getComponentInfo( c ) );

		if( DUMP_VIEW )
		{
			Rectangle bounds = c.getBounds();
			Point point = new Point( bounds.x, bounds.y );
			PGUIUtilities.convertPointToScreen( point, c.getParent() );
			deskGraphics.setColor( Color.red );
			deskGraphics.drawRect( point.x, point.y, bounds.width, bounds.height );
			env.updateDisplay( point.x, point.y, bounds.width, bounds.height );

			Point.recycle( point );
			Rectangle.recycle( bounds );
		}

	}

	/**
	 * x and y are relative to root. Children are tried in index order, and the first one whose
	 * subtree yields a non-glass-pane hit wins; otherwise root itself is returned. Example: a
	 * child at (10,20) with point (15,25) recurses with (5,5).
	 */
	public static PComponent getDeepestComponentAt( PComponent root, int x, int y )
	{
		if( root == null || !root.isVisible() || !root.isPainting() || !root.contains( x, y ) )
		{
			return null;
		}

		int count = root.getComponentCount();
		for( int i = 0; i < count; i++ )
		{
			PComponent child = root.getComponent( i );
			if( child != null && child.isVisible() && child.isPainting() )
			{
				Rectangle bounds = child.getBounds();
				int dx = bounds.x;
				int dy = bounds.y;
				Rectangle.recycle( bounds );

				PComponent sub = getDeepestComponentAt( child, x - dx, y - dy );
				if( sub != null )
				{
					if( sub.isVisible() && sub.isPainting() && !( sub instanceof PGlassPane ) )
						return sub;
				}
			}
		}

		return root;
	}

	/**
	 * Called on every processed press, so any previous Graphics is always disposed and recycled
	 * and a fresh one taken.
	 */
	private boolean getDesktop()
	{
		Desktop d = env.getCurrentDesktop();
		if( d == null )
		{
			desk = null;

			Graphics g = deskGraphics;
			deskGraphics = null;
			if( g != null )
			{
				g.dispose();
				Graphics.recycle( g );
			}

			return false;
		}
		else
		{
			// The previous Graphics is released before the current desktop's Graphics is
			// taken.
			if( deskGraphics != null )
			{
				Graphics g = deskGraphics;
				deskGraphics = null;
				if( g != null )
				{
					g.dispose();
					Graphics.recycle( g );
				}
			}
		}

		desk = d;
		deskGraphics = desk.getGraphics();

		return true;
	}

	public void dispose()
	{
		desk = null;

		Graphics g = deskGraphics;
		deskGraphics = null;
		if( g != null )
		{
			g.dispose();
			Graphics.recycle( g );
		}
	}

	public void mouseClicked( MouseEvent ev )
	{

	}

	public void mousePressed( MouseEvent ev )
	{
		int mods = ev.getModifiers();
		// Both bits must be present. The event is then consumed whichever branch runs.
		if( ( mods & MOUSE_MODS ) == MOUSE_MODS )
		{
			if( ( mods & 0x80 ) != 0 )
			{
				if( desk != null )
					desk.repaint();
			}
			else
				processPoint( ev.getX(), ev.getY() );
			ev.consume();
		}
	}

	public void mouseReleased( MouseEvent ev )
	{
		int mods = ev.getModifiers();
		// Matching releases are consumed too, pairing with the consumed press.
		if( ( mods & MOUSE_MODS ) == MOUSE_MODS )
		{
			ev.consume();
		}
	}

	public void mouseEntered( MouseEvent ev )
	{}

	public void mouseExited( MouseEvent ev )
	{}

}
