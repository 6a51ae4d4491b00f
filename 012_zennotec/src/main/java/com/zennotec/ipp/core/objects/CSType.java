package com.zennotec.ipp.core.objects;

/** enum defining the available Custom Screen types */
public enum CSType
{
	/**
	 * Arguments are columns, rows, minimum and maximum sub pages, layout display name, and XML
	 * config name. The 5-sized variants share layout and config names with their base type.
	 */
	STANDARD (4, 4, 0, 0, "Grid", "STANDARD"),
	SWAP     (3, 4, 2, 6, "Swap", "SWAP"),
	STANDARD5(5, 5, 0, 0, "Grid", "STANDARD"),
	SWAP5    (4, 5, 2, 8, "Swap", "SWAP"),
	ROOM     (4, 4, 0, 6, "Room view", "ROOM"),
	ROOM5    (5, 5, 0, 6, "Room view", "ROOM"),
	PLAN     (4, 4, 0, 6, "Floor plan", "PLAN"),
	PLAN5    (5, 5, 0, 8, "Floor plan", "PLAN");

	private int colCount;
	private int rowCount;
	private int minSubPageCount;
	private int maxSubPageCount;
	private String layout;
	private String configName;

	/** Constructor */
	private CSType( int colCount, int row, int minSubPageCount, int maxSubPageCount, final String layout, final String configName )
	{
		this.colCount = colCount;
		this.rowCount = row;
		this.minSubPageCount = minSubPageCount;
		this.maxSubPageCount = maxSubPageCount;
		this.layout = layout;
		this.configName = configName;
	}

	/** Getter for the column count.
	 * @return the column count */
	public int getColumnCount()
	{
		return colCount;
	}

	/** Getter for the row count.
	 * @return the row count */
	public int getRowCount()
	{
		return rowCount;
	}

	/** Getter for the number of children.
	 * @return the child count */
	public int getMaxChildren()
	{
		// For example, SWAP gives 3×4=12 and STANDARD5 gives 5×5=25.
		return colCount * rowCount;
	}

	/**
	 * @return the minSubPageCount
	 */
	public int getMinSubPageCount()
    {
	    return (minSubPageCount);
    }

	/**
	 * @return the maxSubPageCount
	 */
	public int getMaxSubPageCount()
    {
	    return (maxSubPageCount);
    }

	/**
	 *
	 * @return the layout name
	 */
	public String getLayout() {
		return (layout);
	}

	/** @return The name of the attribute that will be set in the XML
	 * to reflect the grid type. */
	public String getConfigName()
	{
		return configName;
	}

	/** @return The enum instance whose layout name matches the passed
	 * string, or <code>null</code> if none matches. */
	public static CSType valueOfLayout( final String layout )
	{
		// Since the 5-sized variants share layout names, only STANDARD, ROOM, SWAP or PLAN is returned.
		// Unknown strings give null.
		CSType res = null;
		if (STANDARD.getLayout().equals(layout)) {
			res = STANDARD;
		}
		else if (ROOM.getLayout().equals(layout)) {
			res = ROOM;
		}
		else if (SWAP.getLayout().equals(layout)) {
			res = SWAP;
		}
		else if (PLAN.getLayout().equals(layout)) {
			res = PLAN;
		}
		return (res);
	}
}
