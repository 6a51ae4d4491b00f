package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * This class is inserted into a container that is using cell renderers to
 * paint cells. It is a simple container that provides a <code>render</code>
 * method that allows the renderer to paint into its container. It ensures
 * that the renderer does nothing but painting.
 * <BR>This class is used by the <code>mGUI</code> components like JList, JTable, etc.
 * <BR>Cell Renderer pane can render only one component at a time - the last one.
 * <BR>It should not have a layout manager.
 * 
 *
 */
public class CellRendererPane extends PComponent
{
// -------------------------------
// ----- Private data members -----
// -------------------------------
	/** Used to set the clipping rectangle. */
	private Rectangle clippingRect;

	/**
	 * Constructs a cell renderer.
	 */
	public CellRendererPane()
	{
		// There is no layout manager: render sets both the pane's bounds and the child's bounds on
		// every call. The pane stays hidden and paints nothing itself.
		setLayout( null );
		setVisible( false );
		// One rectangle is reused by every render call to save the caller's clip. It is released
		// in dispose.
		clippingRect = Rectangle.getRectangle( 0, 0, 0, 0 );
	}

	// ---------------------
	// ----- Public Interface -----
	// ---------------------
	/**
	 * Renders the <code>PComponent</code> <code>_cmp</code> in <code>_g</code>
	 * (which is the <code>Graphics</code> object of a current <code>Desktop</code>
	 * or element of the <code>Panel</code>). Position of the component is set by
	 * <code>_x</code> and <code>_y</code> parameters.
	 * 
	 * @param	_g	the <code>Graphics</code> object to be drawn upon.
	 * @param	_cmp the <code>PComponent</code> to render.
	 * @param	_c a <code>PComponent</code> whose background is used to fill
	 *	the rectangle when <code>_cmp</code> is <code>null</code>.
	 * @param	_x	the x coordinate of the rectangle where the component is rendered.
	 * @param	_y	the y coordinate of the rectangle where the component is rendered.
	 * @param	_w	the width of the rectangle where the <code>PComponent</code>
	 *	is rendered.
	 * @param	_h	the height of the rectangle where the <code>PComponent</code>
	 *	is rendered.
	 * @param	_shouldValidate if <code>true</code> the component is validated
	 *	before the painting occurs.
	 */
	public void render( Graphics _g, PComponent _cmp, PComponent _c, int _x, int _y, int _w, int _h, boolean _shouldValidate )
	{
		// draw background
		if ( _cmp == null  )
		{
			// With no component, the cell is only filled with _c's background; if _c is null too,
			// nothing is drawn. The caller's color is restored afterwards.
			if ( _c != null )
			{
				Color oldColor = _g.getColor();
				_g.setColor( _c.getBackground() );
				_g.fillRect( _x, _y, _w, _h );	
				_g.setColor( oldColor );
			}
			return;
		}
		
		// the rendered component stays a child of this pane after rendering
		addImpl( _cmp, null, 0 );
		
		// facilitate the size management process
		setBounds( _x, _y, _w, _h );
		// The child sits at the pane's origin, and the translate below places it at (_x, _y).
		_cmp.setBounds( 0, 0, _w, _h );

		if( _shouldValidate )
		{
			_cmp.validate();
		}

		boolean oldDoubleBuffered;
		oldDoubleBuffered = _cmp.isDoubleBuffered();
		// The component's own double-buffering setting is restored right after it paints.
		_cmp.setDoubleBuffered( false );
		// prevClip is recycled straight away, so its bounds must be copied into clippingRect
		// before the recycle call.
		Rectangle prevClip = _g.getClipBounds();
		clippingRect.setBounds( prevClip );
		Rectangle.recycle( prevClip );
		_g.translate( _x, _y );
		// Painting is limited to the cell. For example, _x=10, _y=20 with a 50x16 cell draws only
		// within x 10..60 and y 20..36 of _g.
		_g.clipRect( 0, 0, _w, _h );
		// render _cmp in place
		_cmp.paint( _g );
		// The translation is undone before setClip, so clippingRect is applied in the caller's
		// original coordinates.
		_g.translate( -_x, -_y );
		_g.setClip( clippingRect );
		_cmp.setDoubleBuffered(oldDoubleBuffered);

		// The component is left at zero bounds but stays a child of this pane.
		_cmp.setBounds( 0, 0, 0, 0 );
	}

// -------------------------------
// ----- Overridden methods -----
// -------------------------------

	/**
	 * Since rendering has been finished here there is no need to invalidate
	 * anything.
	 */
	public void invalidate()
	{}

	/**
	 * <code>PComponent.paint</code> method is overriden to not paint
	 * anything!
	 * 
	 * @param	g	the <code>Graphics</code> to paint with.
	 */
	public void paint( Graphics g )
	{}

	/**
	 * <code>PComponent.update</code> is overriden to not paint anything
	 * 
	 * @param	g	the <code>Graphics</code> to paint with.
	 */
	public void update( Graphics g )
	{}

	/**
	 * Adds the component only if it is not already a child of this pane.
	 * 
	 * @param	_cmp the <code>PComponent</code> to add.
	 * @param	constraints the layout constraints.
	 * @param	_index the position at which the component is added.
	 */
	protected void addImpl( PComponent _cmp, Object constraints, int _index )
	{
		// A component that is rendered repeatedly is added only once.
		if( _cmp.getParent() != this )
			super.addImpl( _cmp, constraints, _index );
	}
	
	public void dispose()
	{
		// The null check makes a second dispose call harmless.
		if( clippingRect != null )
		{
			Recycler.recycle( clippingRect );
			clippingRect = null;
		}
		super.dispose();
	}
};
