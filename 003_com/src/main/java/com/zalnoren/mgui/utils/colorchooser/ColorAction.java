/*
 * Turns key and change events into calls on the color chooser panels. Each instance stores a
 * source component, an action code, a modifier and a panel kind. On each event it casts the source
 * to that panel type and calls the matching perform method. On the change path the source is
 * treated as a NumPanel.
 */
package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;

public class ColorAction implements ActionListener, ChangeListener {
	// ColorAction types
	public static final int DOWN_ACTION=0;
	public static final int LEFT_ACTION=1;
	public static final int RIGHT_ACTION=2;
	public static final int UP_ACTION=3;
	public static final int SELECT_ACTION=4;
	public static final int RGB_ACTION=5;
	public static final int HSL_ACTION=6;
	
	public static final int COLOR_BOXES=7;
	public static final int COLOR_CONTROLS=8;
	public static final int NUM_PANEL=9;


	public int code;
	public int modifier;
	public int class_id;
	 PComponent source;
	
	
	ColorBoxes invokerCB;
	ColorControls invokerCC;
	NumPanel invokerNP;
	
	public ColorAction(PComponent source, int code,int modifier,int class_id){
		this.source=source;
		this.code=code;
		this.modifier=modifier;
		this.class_id=class_id;
	}
	
	public void actionPerformed(ActionEvent e){
		// Any class_id other than COLOR_CONTROLS is treated as ColorBoxes, so source must be of
		// the type class_id names or the cast throws ClassCastException.
		if(class_id==COLOR_CONTROLS)
			this.invokerCC=(ColorControls)source;
		else
			this.invokerCB=(ColorBoxes)source;
		
		switch(code){
		case DOWN_ACTION:
			if(class_id==COLOR_BOXES)
				invokerCB.performDownAction();
			else
				invokerCC.performDownAction();
			break;
		case LEFT_ACTION:
			if(class_id==COLOR_BOXES)
				invokerCB.performLeftAction();
			else
				invokerCC.performLeftAction(modifier);
			break;
		case RIGHT_ACTION:
			if(class_id==COLOR_BOXES)
				invokerCB.performRightAction();
			else
				invokerCC.performRightAction(modifier);
			break;
		case UP_ACTION:
			if(class_id==COLOR_BOXES)
				invokerCB.performUpAction();
			else
				invokerCC.performUpAction();
			break;
		case SELECT_ACTION:
			// SELECT_ACTION always targets the boxes palette, and only ColorControls receives the
			// modifier on left and right.
			invokerCB.performSelectAction();
			break;
			
		}
		
	}
	
	public void stateChanged(ChangeEvent event){
		this.invokerNP=(NumPanel)source;
		switch(code){
		case RGB_ACTION:
			invokerNP.performRGBChange();
			break;
		case HSL_ACTION:
			invokerNP.performHSLChange();
			break;
		}
	}

}
