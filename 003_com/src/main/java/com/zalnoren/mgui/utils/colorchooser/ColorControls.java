/*
 * Draws three horizontal gradient tracks with a triangular pointer under each, and turns mouse
 * presses, drags and keys into pointer moves. updateUI sizes everything from the font height and
 * allocates the image, pointer and area arrays, so it must run before painting or any value call.
 * setCurrentValue places all three pointers from a float triple. setValue moves one pointer from a
 * pixel x, rebuilds the second and third tracks and pushes the resulting color to the attached
 * NumPanel.
 */
package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;

public class ColorControls extends PPanel {

	String[] names;
	Image[] images;
	int[] imagesY;
	Point[] pointers;
	int[] areas;
	NumPanel nums;

	Insets insets;

	int rows;
	int columns;

	int current = -1;
	/**
	 * Track being dragged: it is set on press and reset to -1 on release, and drags are ignored
	 * while it is -1.
	 */
	int region = -1;
	int nameOffset;

	/**
	 * Track that the keys move and that is drawn with a filled arrow; -1 makes the left and right
	 * handlers do nothing.
	 */
	int focused = -1;
	static int BORDER_INSET = 2;

	int arrowHeight;
	int preferredHeight;

	Color forRecColor;


	/**Constructor
	 * The pointers array is created by updateUI().
	 */
	public ColorControls(){
		registerColorActions();
		setRequestFocusEnabled(true);
		setFlag(FOCUS_TRAVERSABLE, true);
		setFlag(IS_MANAGING_FOCUS, true);
		
		for(int i=0;i<pointers.length;i++){
			pointers[i]=Point.getPoint(0, 0);
		}
	}

	public void updateUI(){
		super.updateUI();
		names = (names == null) ? new String[]{"Hue", "Sat", "Lum"} : names;
		setFont(LookAndFeel.getLFFont("Defaults", "Font"));
		setBorder(new EmptyBorder(BORDER_INSET, BORDER_INSET, BORDER_INSET, BORDER_INSET));
		setFocusBorder(FocusManager.getShared().getFocusBorder());

		Font f = getFont();
		int fh = f.getHeight();
		// Tracks start 5 pixels right of the widest label, so pointer x values are relative to
		// insets.left + nameOffset.
		nameOffset = Math.max(PGUIUtilities.computeStringWidth(f, names[0]),Math.max(PGUIUtilities.computeStringWidth(f, names[1]), PGUIUtilities.computeStringWidth(f, names[2])))+5;

		images = new Image[3];
		imagesY = new int[3];
		pointers = new Point[3];

		areas = new int[2];

		arrowHeight = fh / 2;
		insets = getInsets();

		rows = fh;
		columns = fh * 10;
		// Each track is one font height tall and ten font heights wide; with fh 12 that gives 120
		// columns and 6-pixel arrows.
		preferredHeight = 2 * insets.top + 3 * rows + 3 * arrowHeight;

		// Lower y bounds of the first two track bands. With fh 12, arrowHeight 6 and top inset 2
		// they are 20 and 40, so a press at y 25 hits track 1.
		areas[0] = rows + arrowHeight + insets.top;
		areas[1] = 2 * areas[0];
	}

	protected void registerColorActions(){
		registerKeyboardAction(new ColorAction(this, ColorAction.UP_ACTION, 0, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0, false), WHEN_FOCUSED);
		registerKeyboardAction(new ColorAction(this, ColorAction.DOWN_ACTION, 0, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0, false), WHEN_FOCUSED);
		registerKeyboardAction(new ColorAction(this, ColorAction.LEFT_ACTION, 1, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0, false), WHEN_FOCUSED);
		registerKeyboardAction(new ColorAction(this, ColorAction.RIGHT_ACTION, 1, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0, false), WHEN_FOCUSED);
		// Key codes 36 and 35 carry modifier -1, which makes the left and right handlers jump to
		// the track ends instead of stepping by one.
		registerKeyboardAction(new ColorAction(this, ColorAction.LEFT_ACTION, -1, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(36, 0, false), WHEN_FOCUSED);
		registerKeyboardAction(new ColorAction(this, ColorAction.RIGHT_ACTION, -1, ColorAction.COLOR_CONTROLS), KeyStroke.getKeyStroke(35, 0, false), WHEN_FOCUSED);
	}

	protected void processFocusEvent(FocusEvent event){
		super.processFocusEvent(event);
		// Gaining focus puts the keys on track 0; a temporary gain or any other focus event clears
		// the selection.
		focused = (event.getID() == FocusEvent.FOCUS_GAINED) && !hasTemporaryFocus() ? 0 : -1;
		repaint();
	}

	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		paintTrack(g);
		paintControlArrow(g);
		paintLabels(g);
	}

	protected void paintLabels(Graphics g){
		int fh = getFont().getHeight();
		int d = getFont().getDescent();

		Point pt = Point.getPoint(insets.left, insets.top + fh);
		for (int i = 0; i < names.length; i++)
		{
			g.drawString(names[i], pt.x, pt.y - d);
			pt.y += fh + insets.top + arrowHeight;
		}

		Recycler.recycle(pt);
	}	

	protected void paintTrack(Graphics g){
		Point pt = Point.getPoint(insets.left + nameOffset, insets.top);
		for (int i = 0; i < images.length; i++){
			if(images[i] != null){
				g.drawImage(images[i], pt.x, pt.y);
				pt.y +=  images[i].getHeight() + insets.top + arrowHeight;
			}
		}

		Recycler.recycle(pt);
	}

	public void paintControlArrow(Graphics g){
		g.setColor(Color.black);
		int[] xPoints = new int[3];
		int[] yPoints = new int[3];
		int fh = getFont().getHeight();
		int y = insets.top + fh;

		for(int i = 0; i < pointers.length; ++i){
			yPoints[0] = y;
			yPoints[1] = y + arrowHeight;
			yPoints[2] = y + arrowHeight;

			int x = pointers[i].x + insets.left + nameOffset;
			xPoints[0] = x;
			xPoints[1] = x + arrowHeight;
			xPoints[2] = x - arrowHeight;

			// The arrow apex sits at the pointer x, just below its track row; the focused one is
			// filled and the others are outlined.
			if(i == focused){//paint selection
				g.fillPolygon(xPoints, yPoints, xPoints.length);
			} else {
				g.drawPolygon(xPoints, yPoints, xPoints.length);
			}
			y += fh + insets.top + arrowHeight;
		}
	}

	public Dimension getPreferredSize(){
		return Dimension.getDimension(columns + nameOffset + insets.left + insets.right + arrowHeight, preferredHeight + insets.top + insets.bottom);
	}

	public Dimension getMinimumSize(){
		return getPreferredSize();
	}

	public void setCurrentValue(float[] hsl){
		// Each value in 0..1 scales to a column clamped to 0..columns-1. With 120 columns, 0.5
		// gives 60 and 1.0 gives 120, which is clamped to 119.
		int p = (int)(hsl[0] * columns);
		p = (p < 0) ? 0 : p;
		p = (p > columns-1) ? columns-1 : p;
		pointers[0].x = p;

		p = (int)(hsl[1] * columns);
		p = (p < 0) ? 0 : p;
		p = (p > columns-1) ? columns-1 : p;
		pointers[1].x = p;

		p = (int)(hsl[2] * columns);
		p = (p < 0) ? 0 : p;
		p = (p > columns-1) ? columns-1 : p;
		pointers[2].x = p;

		// The first track does not depend on the input, so it is built once; the other two are
		// rebuilt for the new first and second values.
		if(images[0] == null) {
			prepareHueImage();
		}

		prepareSatImage(hsl[0]);
		prepareLumImage(hsl[0], hsl[1]);

		repaint();
	}

	protected void prepareHueImage(){
		int[] d = new int[columns*rows];
		int p = 0;
		for (int i = 0; i < rows; i++){
			for (int j = 0; j < columns; j++){
				// Every row repeats one gradient, with column j at j/(columns-1) so the last
				// column reaches exactly 1.
				float hue=(float)j/(float)(columns-1);
				int c = Color.HSBtoRGB(hue, 1f, 1f);
				d[p++] = c;
			}
		}

		if(images[0] == null) {
			images[0] = Env.getShared().createImage(d, columns,rows,columns);
		} else {
			images[0].setImageData(d, 3);
		}
	}

	protected void prepareSatImage(float hue){
		int[] d = new int[columns*rows];
		int p = 0;
		for (int i = 0; i < rows; i++){
			for (int j = 0; j < columns; j++){
				float sat=(float)j/(float)(columns-1);
				int c = Color.HSBtoRGB(hue, sat, 1f);
				d[p++] = c;
			}
		}
		
		if(images[1] == null) {
			images[1] =Env.getShared().createImage(d, columns,rows,columns);
		} else {
			images[1].setImageData(d, 3);
		}
	}

	protected void prepareLumImage(float hue, float sat){
		int[] d = new int[columns*rows];
		int p = 0;
		for (int i = 0; i < rows; i++){
			for (int j = 0; j < columns; j++){

				float lum=(float)j/(float)(columns-1);
				int c = Color.HSBtoRGB(hue, sat, lum);
				d[p++] = c;
			}
		}

		if(images[2] == null) {
			images[2] =  Env.getShared().createImage(d, columns,rows,columns);
		} else {
			images[2].setImageData(d, 3);
		}

	}

	/**
	 * idx selects the track. x is in component pixels and is shifted and clamped onto the track,
	 * so presses on the labels or past the end pin the pointer at 0 or columns-1.
	 */
	public void setValue(int idx, int x){
		int p = x - insets.left - nameOffset;
		p = (p < 0) ? 0 : p;
		p = (p > columns-1) ? columns-1 : p;
		pointers[idx].x = p;

		// The first two values are read back from the pointers, so the rebuilt tracks match the
		// pointers after every move.
		float h = (float)(pointers[0].x) / (float)(columns-1);
		float s = (float)(pointers[1].x) / (float)(columns-1);

		prepareSatImage(h);
		prepareLumImage(h, s);

		repaint();

		if(nums != null){
			int rgb = Color.HSBtoRGB(h, s, (float)(pointers[2].x) / (float)(columns-1));
			Color c = Color.getColor(rgb | 0, null);
			nums.setRGB(c, 3);

			// The previously pushed Color goes back to the Recycler only after the new one is
			// reported.
			Recycler.recycle(forRecColor);
			forRecColor = c;
		}
	}

	protected void processMouseEvent(MouseEvent event){
		super.processMouseEvent(event);
		if (event.isConsumed()) return;

		switch(event.getID()){
		case MouseEvent.MOUSE_PRESSED:
			int y=event.getY();
			// Presses at or above areas[0] pick track 0, those up to areas[1] pick track 1, and
			// any lower press picks track 2. The press also focuses that track and moves its
			// pointer.
			if(y<=areas[0]){
				region=0;
			} else if(y>areas[0] && y<=areas[1]){
				region = 1;
			} else {
				region = 2;
			}
			if(!hasFocus()) requestFocus();
			focused = region;
			setValue(region, event.getX());
			break;
		case MouseEvent.MOUSE_RELEASED:
			region = -1;
			break;
		}
	}

	protected void processMouseMotionEvent(MouseEvent event){
		super.processMouseMotionEvent(event);
		if (event.isConsumed()) return;

		if(event.getID() == MouseEvent.MOUSE_DRAGGED && region != -1){
			setValue(region, event.getX());
		}
	}

	/**
	 * p is clamped to 0..columns-1 and read from the first pixel row of image id, which must
	 * already exist.
	 */
	public Color  getColorByClick(int p, int id){
		
		p = (p < 0) ? 0 : p;
		p = (p > columns-1) ? columns-1 : p;
		
		Image img  = images[id];
		return Color.getColor(img.getImageData()[p] | 0, 	null);

	}

	public void setNumPanel(NumPanel numpanel){
		this.nums = numpanel;
	}
	
	public void performUpAction(){
		// Moves focus one track up, wrapping from 0 to 2; with no focused track it picks 0.
		if(focused == 0){
			focused = 2;
		}else if(focused == -1){
			focused = 0;
		}else{
			focused--;
		}	
		repaint();
	}
	
	public void performDownAction(){
		// Moves focus one track down, wrapping from 2 to 0; -1 increments to 0.
		if(focused == 2){
			focused = 0;
		}else{
			focused++;
		}	
		repaint();
	}

	public void performLeftAction(int modifier){
		if(focused == -1)return;
		int x;
		// Modifier -1 passes x 0, which setValue clamps to column 0. Otherwise the pointer is
		// converted back to component x and stepped left one pixel.
		if(modifier == -1){
			x =  0;
		}else{
			x = pointers[focused].x + insets.left + nameOffset;
			x--;
			if(x < 0)  x  = 0;
		}	
		setValue(focused, x);
	}

	public void performRightAction(int modifier){
		if(focused == -1)return;
		int x;
		if(modifier == -1){
			// An x one past the last column is clamped by setValue to columns-1, and a single step
			// past the end is mapped to the same x.
			x = insets.left + nameOffset + columns;
		}else{
			x = pointers[focused].x + insets.left + nameOffset;
			x++;
			if(x > insets.left + nameOffset + columns-1) x = insets.left + nameOffset + columns;
		}	

		setValue(focused, x);
	}


	public void dispose(){
		for(int i = 0; i < pointers.length; ++i){
			Recycler.recycle(pointers[i]);
			pointers[i] = null;
		}

		super.dispose();
	}
}
