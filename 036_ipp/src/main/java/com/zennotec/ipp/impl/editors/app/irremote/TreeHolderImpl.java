/*
 * Builds a tree with one bold root item for scenes and one child per scene taken from the scene
 * editor, and makes the tree a drag source carrying plain text. Starting a drag on a scene child
 * sets a custom scene group on the editor and passes the child's position as drag data. Ending any
 * drag clears the registered drag source and the scene group.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeHolderImpl implements DragSourceListener {

	private SceneEditor editor;
	private Tree tree;
	private TreeItem sceneItem;

	public TreeHolderImpl(Composite parent, SceneEditor se) {
		editor = se;
		tree = new Tree(parent, SWT.NONE);
		tree.setSize(tree.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sceneItem = new TreeItem(tree, SWT.NULL);
		sceneItem.setText(Messages.getString("editors.scene.scenes"));
		sceneItem.setFont(FontsHolder.BOLD_8_FONT);
		sceneItem.setImage(ImageHolder.LIBRARY_SCENE_ICON);

		tree.setBackground(ColorHolder.libraryBackgroundColor);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Copy, move and link are all allowed, but dragStart requests copy.
		DragSource dragSource = new DragSource(tree, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dragSource.addDragListener(this);

		// With no editor or no scene list, only the root item is shown.
		if (editor != null && editor.getScenes() != null) {
			for (int i = 0; i < editor.getScenes().size(); i++) {
				SceneData scene = editor.getScenes().get(i);
				TreeItem item = new TreeItem(sceneItem, SWT.NULL);
				// Scene numbers are shown one-based: a scene numbered 0 and named "Hall" reads as
				// the scene label followed by "1 - Hall".
				item.setText(Messages.getString("editors.scene.scene") + " "
						+ (scene.getNumber() + 1) + " - " + scene.getName());
				// Children are added in list order, so each child's stored index equals its
				// position under the root.
				item.setData(i);
				item.setImage(ImageHolder.LIBRARY_SCENE_ICON);
			}
		}
		editItems();
		parent.layout(true, true);
	}

	private void editItems() {
	}

	public void dragFinished(DragSourceEvent event) {
		ObjectsRegistry.setCurrentDragSource(null, DND.DROP_NONE);
		SceneEditor.getInstance().setSceneGroup(null);
	}

	public void dragSetData(DragSourceEvent event) {
		// The transferred text is fixed; which scene is being dragged is passed separately through
		// setDragData in dragStart.
		event.data = "inner scene";
	}

	public void dragStart(DragSourceEvent event) {
		try {
			// The tree is registered as the current drag source before any checks, and
			// dragFinished clears it again.
			ObjectsRegistry.setCurrentDragSource(tree, DND.DROP_COPY);
			event.detail = DND.DROP_COPY;
			// An empty selection makes this access throw, and the catch below logs that error.
			TreeItem selectedItem = tree.getSelection()[0];
			// A root item has no parent, and dragging it is cancelled.
			if (selectedItem.getParentItem() == null) {
				event.doit = false;
				return;
			}
			// The child's position under its parent matches the scene list index stored when the
			// tree was built.
			Integer index = selectedItem.getParentItem().indexOf(selectedItem);

			if (selectedItem.getParentItem().equals(sceneItem)) {
				editor.setSceneGroup("custom group");
				editor.setDragData(index);
			}
		} catch (final Throwable e) {
			LogUtil.logError(this.getClass(), "dragStart() " + event, e);
		}
	}

}
