package com.zalnoren.mgui.example;

import com.zalnoren.mgui.menu.PComboBox;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PFrame;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.POptionPane;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.datetime.PDateTime;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.GridLayout;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.menu.MenuElement;
import com.zalnoren.mgui.menu.PMenuBar;
import com.zalnoren.mgui.menu.PMenuItem;
import com.zalnoren.mgui.table.PTable;
import com.zalnoren.mgui.tree.PTree;
import com.zalnoren.mgui.tree.TreeNodeImpl;
import com.zalnoren.mgui.utils.colorchooser.PColorChooser;
import com.zalnoren.mgui.utils.filechooser.PFileChooser;
import com.zalnoren.mgui.utils.fontchooser.PFontChooser;

/**
 * Example of the mgui widgets on the default skin: a frame with a menu bar, a list, a tree, a
 * table, a combo box and a date-time editor. The "Dialogs" menu opens the option pane and the
 * file, colour and font choosers; each dialog named on the command line (option, file, color,
 * font) is opened in turn at start.
 */
public class WidgetsExample implements ActionListener {

	static final String[] DIALOGS = { "option", "file", "color", "font" };

	PFrame frame;

	public static void main(String[] args) {
		WidgetsExample example = new WidgetsExample();
		example.open();
		for (int i = 0; i < args.length; i++) {
			example.openDialog(args[i]);
		}
	}

	void open() {
		Env.getShared().setCurrentDesktop(new Desktop());
		frame = new PFrame("mgui widgets");
		PPanel content = (PPanel) frame.getContentPane();
		content.setLayout(new BorderLayout());

		PMenuBar bar = new PMenuBar();
		MenuElement dialogs = bar.addMenu("Dialogs");
		for (int i = 0; i < DIALOGS.length; i++) {
			MenuElement item = new PMenuItem(DIALOGS[i], null, DIALOGS[i]);
			item.addActionListener(this);
			dialogs.addMenu(item);
		}
		bar.addMenu("Help").addMenu(new PMenuItem("About", null, null));
		content.add(bar, BorderLayout.NORTH);

		PPanel grid = new PPanel();
		grid.setLayout(new GridLayout(1, 3, 4, 4));
		grid.add(new PScrollPane(new PList(new Object[] { "Alpha", "Beta", "Gamma", "Delta", "Epsilon" })));
		TreeNodeImpl root = new TreeNodeImpl("Panel");
		TreeNodeImpl rooms = new TreeNodeImpl("Rooms");
		rooms.add(new TreeNodeImpl("Kitchen"));
		rooms.add(new TreeNodeImpl("Living room"));
		root.add(rooms);
		root.add(new TreeNodeImpl("Lights"));
		PTree tree = new PTree(root);
		tree.expandAll(root);
		grid.add(new PScrollPane(tree));
		grid.add(new PScrollPane(new PTable(new Object[][] { { "1", "Kitchen", "21.5" },
				{ "2", "Living room", "22.0" }, { "3", "Hall", "19.0" } },
				new Object[] { "#", "Room", "°C" })));
		content.add(grid, BorderLayout.CENTER);

		PPanel south = new PPanel();
		south.setLayout(new GridLayout(1, 2, 4, 4));
		PComboBox combo = new PComboBox();
		combo.setListData(new Object[] { "Day", "Night", "Away" });
		combo.setSelectedItemIndex(0);
		south.add(combo);
		south.add(new PDateTime(PDateTime.DATE_TIME));
		content.add(south, BorderLayout.SOUTH);

		frame.setBounds(20, 20, 600, 400);
		frame.setVisible(true);
	}

	void openDialog(String name) {
		if (name.equals("option")) {
			POptionPane.showDialog(frame, POptionPane.OT_YES_NO_CANCEL, POptionPane.MT_QUESTION,
					"Option pane", "Save the changes?");
		} else if (name.equals("file")) {
			new PFileChooser(frame, "File chooser").showDialog(null, System.getProperty("user.dir"), 0);
		} else if (name.equals("color")) {
			new PColorChooser(frame, "Colour chooser").showDialog(null, Color.getColor(10, 36, 106, null));
		} else if (name.equals("font")) {
			new PFontChooser(frame, "Font chooser").showDialog(null, "The quick brown fox", null);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// the item's action is the event's source; its command is the item's text, the dialog's name
		final String name = e.getActionCommand();
		if (name != null) {
			// a modal dialog waits for its close, so it is opened off the event thread's call
			new Thread(new Runnable() {
				public void run() {
					openDialog(name);
				}
			}).start();
		}
	}
}
