package com.zalnoren.mbs.impl.browser.core.render;

/**
 * Pretty fast array, which can contain {@link HTMLTableCellElementImpl}s divided in columns and rows.
 * Initial capacity is 10 columns and 10 rows. 
 */
public class XArray {

	/**
	 * The array containing {@link HTMLTableCellElementImpl}s.
	 */
	private HTMLTableCellElementImpl		workArray[][];	
	
	/**
	 * Each time capacity runs out, one axis grows by this many slots, e.g. 10 -> 20 -> 30.
	 */
	private int			growStep = 10;
	private int			lastColumn = -1;
	private int			lastRow = -1;
	
	
	/**
	 * Generates array with default initial capacity.
	 */
	public XArray ( )
	{
		this.workArray = new HTMLTableCellElementImpl [10][10];
	}

	
	/**
	 * Generates array with given initial capacity.
	 * @param aPosition the initial capacity of the array 
	 */
	public XArray ( int aPosition )
	{
		this.workArray = new HTMLTableCellElementImpl [aPosition][aPosition];
	}
	
	
	/**
	 * Generates array with given initial capacity along each axis.
	 * @param initialWidth initial capacity along x axis
	 * @param initialHeight initial capacity along y axis
	 */
	public XArray ( int initialWidth, int initialHeight )
	{
		this.workArray = new HTMLTableCellElementImpl [initialWidth][initialHeight];
	}
	
	
	/**
	 * Places a {@link HTMLTableCellElementImpl} into array at the specified location.
	 * @param anObject {@link HTMLTableCellElementImpl} to be added
	 * @param x position along the x axis
	 * @param y position along the y axis
	 */
	public void setObject ( HTMLTableCellElementImpl anObject, int x, int y )
	{	
		// Grows until (x, y) fits. From capacity 10, x = 25 needs two growX calls (10 -> 20 ->
		// 30).
		while ( ( x >= this.workArray.length ) || ( y >= this.workArray[0].length ) )
		{
			// When both axes are too small, one combined allocation replaces separate growX and
			// growY copies.
			if ( ( x >= this.workArray.length ) && (  y >= this.workArray[0].length ) )
			{
				this.growXY();
			}
			else 
			{
				if ( x >= this.workArray.length ) this.growX();
				if ( y >= this.workArray[0].length ) this.growY();
			}
		}	
		
		this.workArray[x][y] = anObject;
		
		// Tracks the highest indices ever set. Storing null or calling getObject never lowers
		// them, and only clear() resets them.
		if ( this.lastColumn < x ) this.lastColumn = x;
		if ( this.lastRow < y ) this.lastRow = y;
		
	}
	
	
	/**
	 * Returns the {@link HTMLTableCellElementImpl} found at the specified position.
	 * @param x column
	 * @param y row
	 * @return {@link HTMLTableCellElementImpl}
	 */
	public HTMLTableCellElementImpl getObject( int x, int y )
	{
		// Positions beyond capacity read as empty (null) instead of growing the array.
		if ( ( x < this.workArray.length ) && ( y < this.workArray[0].length ) )
		{
			return this.workArray[x][y];
		}
		else 
		{
			return null;
		}
	}
	
	
	/**
	 * Returns the number of columns used in array.
	 * @return columns
	 */
	public int getUsedWidth (  ){
			// Width is the highest column set plus one, e.g. one cell at (3, 0) gives 4. An empty
			// array gives 0.
			return this.lastColumn+1;
	}
	
	
	/**
	 * Returns the number of rows used in array.
	 * @return rows
	 */
	public int getUsedHeight (  ){
			return this.lastRow+1;
	}
	
	
	/**
	 * Returns the maximum number of columns capable to use in array.
	 * @return columns
	 */
	public int getCapacityWidth (  ){
			return this.workArray.length;
	}
	
	
	/**
	 * Returns the maximum number of rows capable to use in array.
	 * @return rows
	 */
	public int getCapacityHeight (  ){
			// Every column has the same height because all grow methods keep it so, so column 0
			// stands for all of them.
			return this.workArray[0].length;
	}
	
	
	/**
	 * Empties the array.
	 */
	public void clear ( )
	{
		this.lastColumn = -1;
		this.lastRow = -1;
		// Capacity is kept, and only the cells and used extents are reset.
		for ( int x = 0; x < this.workArray.length; x++ )
		{
			for ( int y = 0; y < this.workArray[x].length; y++ )
			{
				this.workArray[x][y] = null;
			}
		}
	}
	
	
	/**
	 * Prints the elements in the array.
	 */
	public void dump ( )
	{
		System.out.println ( this + " : " );
		// The first index is the column, so rows are printed in the outer loop.
		for ( int y = 0; y < this.workArray[0].length; y++ )
		{
			for ( int x = 0; x < this.workArray.length; x++ )
			{
				System.out.print ( this.getObject ( x, y ) + " " );
			}
			System.out.println (  );
		}
		System.out.println (  );
	}
	
	
	/**
	 * Increases the array capacity along the x axis by {@link #growStep}.
	 */
	private void growX ( )
	{
		HTMLTableCellElementImpl		temp[][] = new HTMLTableCellElementImpl [this.workArray.length + this.growStep][];
		// Only column references are copied, so existing columns are reused rather than
		// duplicated.
		System.arraycopy ( this.workArray, 0, temp, 0, this.workArray.length );
		
		// New columns take the current height so that all columns stay the same length.
		int	ylength = temp[0].length;
		
		for ( int i = 0; i < this.growStep; i++ )
		{
			temp[this.workArray.length + i] = new HTMLTableCellElementImpl [ylength];
		}
		
		this.workArray = temp;
	}
	
	
	/**
	 * Increases the array capacity along the y axis by {@link #growStep}.
	 */
	private void growY ( )
	{
		// A Java array cannot be lengthened, so every column is reallocated and its cells copied
		// over.
		HTMLTableCellElementImpl		temp[][] = new HTMLTableCellElementImpl [this.workArray.length][this.workArray[0].length + this.growStep];
		
		for ( int i = 0; i < this.workArray.length; i++ )
		{
			System.arraycopy ( this.workArray[i], 0, temp[i], 0, this.workArray[0].length );
		}
		
		this.workArray = temp;
	}
	
	
	/**
	 * Increases the array capacity along both x and y axis by {@link #growStep}.
	 */
	private void growXY ( )
	{
		HTMLTableCellElementImpl	temp[][] = new HTMLTableCellElementImpl [this.workArray.length + this.growStep][this.workArray[0].length + this.growStep];
		
		for ( int i = 0; i < this.workArray.length; i++ )
		{
			System.arraycopy ( this.workArray[i], 0, temp[i], 0, this.workArray[0].length );
		}
		
		this.workArray = temp;
	}
}
