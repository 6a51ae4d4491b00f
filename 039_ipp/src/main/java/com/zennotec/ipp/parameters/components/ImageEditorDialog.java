package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * <p>
 * Un composant permettant de redimensionner une image Ã  une taille spÃ©cifique
 * 
 */
public class ImageEditorDialog extends SettingDialog implements
		MouseMoveListener, MouseListener {

	// Taille maximale de la zone de travail
	private static final int WORKSPACE_MAX_WIDTH = 938;
	private static final int WORKSPACE_MAX_HEIGHT = 502;

	// La position initiale de la zone de sÃ©lection est exprimÃ©e comme
	// un pourcentage de la taille de la zone de travail
	private static final double PERCENTAGE = 60.0;

	// Background Color
	private static Color backgroundColor;

	// Le type de l'image
	private CSType screenType;

	// L'image Ã  redimensionner
	private String originalImageFile;

	// La zone de travail
	private Composite mainComposite;
	// Le composant qui prÃ©sente l'image
	private Composite imageComposite;

	// Le ratio de l'image
	private double ratio;
	// Le ratio pour passer de la zone de visualisation de l'image Ã  l'image
	// d'origine
	private double scaleRatio;

	// Le rectangle qui dÃ©limite la zone de sÃ©lection
	private Rectangle selectionBounds;
	// La position du dÃ©but de dÃ©placement ou de re-dimensionnement de
	// la zone de sÃ©lection
	private Point startPoint;
	// Ã‰tat du dÃ©placement et attente de resize
	private boolean moveStarted;
	private boolean resizeStarted;
	// Etat du curseur
	private int cursor;

	/**
	 * Constructeur
	 * 
	 * @param parent
	 */
	public ImageEditorDialog(Shell parent) {
		super(parent, Messages.getString("ImageEditorDialog.title"));
		// The colour is shared by all instances and fetched once. It is a system colour, which
		// belongs to the display.
		if (ImageEditorDialog.backgroundColor == null) {
			ImageEditorDialog.backgroundColor = parent.getDisplay()
					.getSystemColor(SWT.COLOR_WHITE);
		}
		this.cursor = SWT.CURSOR_ARROW;
	}

	/**
	 * Lance le composant et retourne le chemin de l'image
	 * 
	 * @return
	 */
	public Object open(String imageFile, CSType screenType) {
		this.originalImageFile = imageFile;
		this.screenType = screenType;
		// When the image already has the target size, the editor is skipped and the original path
		// is returned unchanged. Otherwise the result is the cropped path, or null when cropping
		// fails.
		if (!needResize(imageFile, screenType)) {
			return imageFile;
		}
		return open();
	}

	/**
	 * Initialisation
	 * 
	 * @param parent
	 */
	protected void initContent(Composite parent) {
		// Taille maximale de la zone de travail
		Point workspaceBounds = computeWorkspaceBounds(
				ImageEditorDialog.WORKSPACE_MAX_WIDTH,
				ImageEditorDialog.WORKSPACE_MAX_HEIGHT);

		// Taille minimale de l'image
		Point imageBounds = computeImageBounds(workspaceBounds.x,
				workspaceBounds.y);
		// A null size means the file could not be read. The error is shown and the shell disposed
		// before any widget or selection is built.
		if (imageBounds == null) {
			MessageDialog.openErrorDialog(parent.getShell(),
					Messages.getString("PropertiesControlsManager.error"),
					Messages.getString("PropertiesControlsManager.file.not.exist")
							+ ": " + originalImageFile);
			shell.dispose();
			return;
		}

		// Taille de la zone de sÃ©lection
		selectionBounds = computeSelectionBounds(workspaceBounds.x,
				workspaceBounds.y, imageBounds.x, imageBounds.y,
				ImageEditorDialog.PERCENTAGE);

		// Le composant principal
		mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Equal margins centre the image in the workspace; an odd difference loses one pixel.
		layout.marginLeft = (workspaceBounds.x - imageBounds.x) / 2;
		layout.marginRight = (workspaceBounds.x - imageBounds.x) / 2;
		layout.marginTop = (workspaceBounds.y - imageBounds.y) / 2;
		layout.marginBottom = (workspaceBounds.y - imageBounds.y) / 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		mainComposite.setLayout(layout);
		mainComposite.setBackground(ImageEditorDialog.backgroundColor);
		GridData data = new GridData();
		data.horizontalIndent = -5;
		data.verticalIndent = -5;
		data.widthHint = workspaceBounds.x + 10;
		data.heightHint = workspaceBounds.y + 15;
		data.horizontalSpan = 2;
		mainComposite.setLayoutData(data);
		mainComposite.addPaintListener(this);

		// Le composant de visualisation de l'image
		imageComposite = new Composite(mainComposite, SWT.NONE);
		GridLayout imageLayout = new GridLayout();
		imageLayout.marginLeft = 0;
		imageLayout.marginRight = 0;
		imageLayout.marginTop = 0;
		imageLayout.marginBottom = 0;
		imageLayout.marginWidth = 0;
		imageLayout.marginHeight = 0;
		imageLayout.horizontalSpacing = 0;
		imageLayout.verticalSpacing = 0;
		imageComposite.setLayout(imageLayout);
		GridData imageGridData = new GridData(GridData.CENTER, GridData.CENTER, false,
				false);
		imageGridData.horizontalIndent = 5;
		imageGridData.verticalIndent = 5;
		imageGridData.widthHint = imageBounds.x;
		imageGridData.heightHint = imageBounds.y;
		imageComposite.setLayoutData(imageGridData);
		// Image
		final Image image = scaleImage(originalImageFile, imageBounds.x, imageBounds.y);
		if (image != null) {
			imageComposite.setBackgroundImage(image);
			imageComposite.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		}

		imageComposite.addPaintListener(this);
		imageComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		imageComposite.addMouseListener(this);
		imageComposite.addMouseMoveListener(this);
	}

	/**
	 * Redimensionne la boite de dialogue
	 */
	@Override
	protected void resizeShell() {
		setSize(1000, 690);
	}

	/**
	 * Valide l'image et retourne son chemin
	 * 
	 */
	protected void okPressed() {

		// result is the cropped path, or null when cropping fails.
		result = createImage();
		shell.dispose();
	}

	/**
	 * Traite les Ã©vÃ©nements SWT 'Widget Selected'
	 * 
	 * @param event
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {

		Object src = event.getSource();

		if (src == helpButton) {
			HelpUtil.openHelp(null);
		}
		super.widgetSelected(event);
	}

	/**
	 * Traite les Ã©vÃ¨nements de dessin du composant
	 * 
	 * @param e
	 */
	@Override
	public void paintControl(PaintEvent e) {

		super.paintControl(e);

		// Bordures de la zone de travail
		if (e.widget.equals(mainComposite)) {
			GC gc = e.gc;

			gc.setLineWidth(5);
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			// getBounds gives the position in the parent, so x and y are reset to draw in the
			// composite's own coordinates. The 5-pixel line is inset so it is not clipped.
			Rectangle bounds = mainComposite.getBounds();
			bounds.x = 2;
			bounds.y = 2;
			bounds.width -= 5;
			bounds.height -= 5;
			gc.drawRectangle(bounds);
		}

		// Bordures de la zone de sÃ©lection
		else if (e.widget.equals(imageComposite)) {
			GC gc = e.gc;

			gc.setLineWidth(2);
			gc.setLineStyle(SWT.LINE_DASH);
			gc.setAlpha(100);
			Color selectionColor = new Color(null, 51, 153, 255);
			gc.setForeground(selectionColor);

			// Drawn 1 pixel inside the selection with a 2-pixel line, so the dashed border stays
			// within selectionBounds.
			Rectangle bounds = new Rectangle(selectionBounds.x,
					selectionBounds.y, selectionBounds.width,
					selectionBounds.height);
			bounds.x++;
			bounds.y++;
			bounds.width -= 2;
			bounds.height -= 2;
			gc.drawRectangle(bounds);

			// Ancres de re-dimensionnement
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.setAlpha(200);
			gc.setBackground(selectionColor);
			// HG
			gc.fillRectangle(bounds.x - 3, bounds.y - 3, 6, 6);
			// HM
			gc.fillRectangle(bounds.x + bounds.width / 2 - 3, bounds.y - 3, 6,
					6);
			// HD
			gc.fillRectangle(bounds.x + bounds.width - 3, bounds.y - 3, 6, 6);
			// MG
			gc.fillRectangle(bounds.x - 3, bounds.y + bounds.height / 2 - 3, 6,
					6);
			// MD
			gc.fillRectangle(bounds.x + bounds.width - 3, bounds.y
					+ bounds.height / 2 - 3, 6, 6);
			// BG
			gc.fillRectangle(bounds.x - 3, bounds.y + bounds.height - 3, 6, 6);
			// BM
			gc.fillRectangle(bounds.x + bounds.width / 2 - 3, bounds.y
					+ bounds.height - 3, 6, 6);
			// BD
			gc.fillRectangle(bounds.x + bounds.width - 3, bounds.y
					+ bounds.height - 3, 6, 6);
			selectionColor.dispose();

			// Curseur
			imageComposite.setCursor(shell.getDisplay().getSystemCursor(cursor));
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		startPoint = new Point(e.x, e.y);
		// The cursor chosen by updateCursor decides the drag: any handle cursor starts a resize,
		// SIZEALL starts a move, and the arrow starts nothing. The cursor is not updated while
		// dragging, so the handle stays fixed until mouseUp.
		resizeStarted = (cursor != SWT.CURSOR_ARROW && cursor != SWT.CURSOR_SIZEALL);
		moveStarted = (cursor == SWT.CURSOR_SIZEALL);
	}

	public void mouseUp(MouseEvent e) {
		resizeStarted = false;
		moveStarted = false;
		startPoint = null;
	}

	public void mouseMove(MouseEvent e) {
		boolean refresh = false;

		// RepÃ©rage des actions possibles
		if (!resizeStarted && !moveStarted) {
			// Cursor detection only runs while no drag is active. A repaint is requested only when
			// the cursor changed, and it is the paint listener that applies the cursor to the
			// image composite.
			refresh = updateCursor(e.x, e.y);
		}

		else {
			// Zone de travail
			Rectangle bounds = imageComposite.getBounds();
			bounds.x = 0;
			bounds.y = 0;

			// Si on sort de la zone du composant
			// pendant un Ã©vÃ¨nement de dÃ©placement ou de redimenssionnement
			// on stoppe l'Ã©vÃ¨nement
			if ((moveStarted && !selectionBounds.contains(e.x, e.y))
					|| (resizeStarted && !bounds.contains(e.x, e.y))) {
				cursor = SWT.CURSOR_ARROW;
				mouseUp(e);
			}
			// Sinon, on continue l'action
			else {
				// Move works from the delta since the last event, so startPoint is advanced after
				// every step. Resize uses the absolute pointer position instead.
				int ex = e.x - startPoint.x;
				int ey = e.y - startPoint.y;
				if (resizeStarted) {
					resize(e.x, e.y);
				} else if (moveStarted) {
					move(ex, ey);
				}
				startPoint.x = e.x;
				startPoint.y = e.y;
			}
			refresh = true;
		}
		// Re-paint
		if (refresh) {
			imageComposite.redraw();
		}

	}

	/**
	 * Re-dimensionne la zone de sÃ©lection
	 * 
	 * @param x
	 * @param y
	 */
	private void resize(int x, int y) {
		// Zone de travail
		Rectangle bounds = imageComposite.getBounds();
		bounds.x = 0;
		bounds.y = 0;
		// Rectangle.contains excludes x + width, so widening by one lets a corner sit exactly on
		// the right or bottom edge.
		bounds.width++; // Pour avoir la position 'right'
		bounds.height++; // Pour avoir la position 'bottom'

		// Nouvelle zone de sÃ©lection
		Rectangle newZoneBounds = new Rectangle(selectionBounds.x,
				selectionBounds.y, selectionBounds.width,
				selectionBounds.height);

		// Re-dimenssionnement selon le curseur
		switch (cursor) {
		// Up Center
		case SWT.CURSOR_SIZEN:
			// Calcul du nouveau rectangle
			Point bottomCenter = new Point(newZoneBounds.x
					+ newZoneBounds.width / 2, newZoneBounds.y
					+ newZoneBounds.height);
			// The cursor names the handle being dragged. Here the top edge follows the pointer's y
			// and the bottom centre stays fixed. The width is derived from ratio so the selection
			// keeps the target aspect, and the pointer's x is ignored.
			newZoneBounds.y = y;
			newZoneBounds.height = bottomCenter.y - newZoneBounds.y;
			newZoneBounds.width = (int) (newZoneBounds.height * ratio);
			newZoneBounds.x = bottomCenter.x - newZoneBounds.width / 2;
			break;
		// Bottom Center
		case SWT.CURSOR_SIZES:
			// Calcul du nouveau rectangle
			Point upCenter = new Point(newZoneBounds.x + newZoneBounds.width
					/ 2, newZoneBounds.y);
			newZoneBounds.y = upCenter.y;
			newZoneBounds.height = y - newZoneBounds.y;
			newZoneBounds.width = (int) (newZoneBounds.height * ratio);
			newZoneBounds.x = upCenter.x - newZoneBounds.width / 2;
			break;
		// Center Left
		case SWT.CURSOR_SIZEE:
			// Calcul du nouveau rectangle
			Point centerLeft = new Point(newZoneBounds.x, newZoneBounds.y
					+ newZoneBounds.height / 2);
			newZoneBounds.x = centerLeft.x;
			// Right handle: the left edge stays put and the width runs to the pointer. The height
			// comes from width / ratio, centred on the old middle.
			newZoneBounds.width = x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = centerLeft.y - newZoneBounds.height / 2;
			break;
		// Center Right
		case SWT.CURSOR_SIZEW:
			// Calcul du nouveau rectangle
			Point centerRight = new Point(newZoneBounds.x
					+ newZoneBounds.width, newZoneBounds.y
					+ newZoneBounds.height / 2);
			newZoneBounds.x = x;
			newZoneBounds.width = centerRight.x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = centerRight.y - newZoneBounds.height / 2;
			break;
		// Point d'ancrage en bas Ã  gauche
		case SWT.CURSOR_SIZENE:
			// Calcul du nouveau rectangle
			Point bottomLeft = new Point(newZoneBounds.x, newZoneBounds.y
					+ newZoneBounds.height);
			newZoneBounds.x = bottomLeft.x;
			newZoneBounds.width = x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = bottomLeft.y - newZoneBounds.height;
			break;
		// Point d'ancrage en haut Ã  gauche
		case SWT.CURSOR_SIZESE:
			// Calcul du nouveau rectangle
			Point upLeft = new Point(newZoneBounds.x, newZoneBounds.y);
			newZoneBounds.x = upLeft.x;
			newZoneBounds.width = x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = upLeft.y;
			break;
		// Point d'ancrage en haut Ã  droite
		case SWT.CURSOR_SIZESW:
			// Calcul du nouveau rectangle
			Point upRight = new Point(newZoneBounds.x + newZoneBounds.width,
					newZoneBounds.y);
			newZoneBounds.x = x;
			newZoneBounds.width = upRight.x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = upRight.y;
			break;
		// Point d'achrage en bas Ã  droite
		case SWT.CURSOR_SIZENW:
			// Calcul du nouveau rectangle
			Point bottomRight = new Point(newZoneBounds.x + newZoneBounds.width,
					newZoneBounds.y + newZoneBounds.height);
			// Top-left handle: the bottom-right corner is the anchor. x and width follow the
			// pointer, and y is recomputed so the bottom edge does not move.
			newZoneBounds.x = x;
			newZoneBounds.width = bottomRight.x - newZoneBounds.x;
			newZoneBounds.height = (int) (newZoneBounds.width / ratio);
			newZoneBounds.y = bottomRight.y - newZoneBounds.height;
			break;
		}

		// Si la nouvelle zone de sÃ©lection reste inclue dans la zone de travail
		// on modifie la position de la zone de sÃ©lection
		Point upLeft = new Point(newZoneBounds.x, newZoneBounds.y);
		Point upRight = new Point(newZoneBounds.x + newZoneBounds.width,
				newZoneBounds.y);
		Point bottomLeft = new Point(newZoneBounds.x, newZoneBounds.y
				+ newZoneBounds.height);
		Point bottomRight = new Point(newZoneBounds.x + newZoneBounds.width,
				newZoneBounds.y + newZoneBounds.height);
		// All four corners must lie within the image and the size must stay positive. Otherwise
		// the step is dropped and the previous selection kept, so dragging past an edge just
		// stops the growth.
		if (bounds.contains(upLeft) && bounds.contains(upRight)
				&& bounds.contains(bottomLeft) && bounds.contains(bottomRight)
				&& newZoneBounds.width > 0 && newZoneBounds.height > 0) {
			selectionBounds = newZoneBounds;
		}
	}

	/**
	 * DÃ©place la zone de sÃ©lection
	 * 
	 * @param ex
	 * @param ey
	 */
	private void move(int ex, int ey) {
		// Zone de travail
		Rectangle bounds = imageComposite.getBounds();
		bounds.x = 0;
		bounds.y = 0;
		bounds.width++; // Pour avoir la position 'right'
		bounds.height++; // Pour avoir la position 'bottom'

		// Si la nouvelle zone de sÃ©lection reste inclue dans la zone de travail
		// on modifie la position de la zone de sÃ©lection
		Point upLeft = new Point(selectionBounds.x + ex, selectionBounds.y + ey);
		Point upRight = new Point(selectionBounds.x + ex
				+ selectionBounds.width, selectionBounds.y + ey);
		Point bottomLeft = new Point(selectionBounds.x + ex, selectionBounds.y
				+ ey + selectionBounds.height);
		Point bottomRight = new Point(selectionBounds.x + ex
				+ selectionBounds.width, selectionBounds.y + ey
				+ selectionBounds.height);
		if (bounds.contains(upLeft) && bounds.contains(upRight)
				&& bounds.contains(bottomLeft) && bounds.contains(bottomRight)) {
			selectionBounds.x += ex;
			selectionBounds.y += ey;
		}
	}

	/**
	 * Met Ã  jour le curseur si besoin
	 * 
	 * @param x
	 * @param y
	 * @return true si un changement de curseur a eut lieu et false sinon
	 */
	private boolean updateCursor(int x, int y) {

		// Rectangle sans contours
		Rectangle bounds = new Rectangle(selectionBounds.x + 1,
				selectionBounds.y + 1, selectionBounds.width - 2,
				selectionBounds.height - 2);

		// Ancres des bords de la zone du sÃ©lection
		// HG
		Rectangle upLeft = new Rectangle(bounds.x - 3, bounds.y - 3, 6, 6);
		// HM
		Rectangle upCenter = new Rectangle(bounds.x + bounds.width / 2 - 3,
				bounds.y - 3, 6, 6);
		// HD
		Rectangle upRight = new Rectangle(bounds.x + bounds.width - 3,
				bounds.y - 3, 6, 6);
		// MG
		Rectangle centerLeft = new Rectangle(bounds.x - 3, bounds.y
				+ bounds.height / 2 - 3, 6, 6);
		// MD
		Rectangle centerRight = new Rectangle(bounds.x + bounds.width - 3,
				bounds.y + bounds.height / 2 - 3, 6, 6);
		// BG
		Rectangle bottomLeft = new Rectangle(bounds.x - 3, bounds.y
				+ bounds.height - 3, 6, 6);
		// BM
		Rectangle bottomCenter = new Rectangle(bounds.x + bounds.width / 2 - 3,
				bounds.y + bounds.height - 3, 6, 6);
		// BD
		Rectangle bottomRight = new Rectangle(bounds.x + bounds.width - 3,
				bounds.y + bounds.height - 3, 6, 6);

		// Handles are tested before the interior because they overlap the selection edge. The hit
		// boxes use the same 1-pixel inset and 6x6 squares as the anchors drawn in paintControl.
		int newState = -1;
		// Si on se trouve sur l'une des ancres on met le curseur correspondant
		if (upLeft.contains(x, y)) {
			newState = SWT.CURSOR_SIZENW;
		} else if (upCenter.contains(x, y)) {
			newState = SWT.CURSOR_SIZEN;
		} else if (upRight.contains(x, y)) {
			newState = SWT.CURSOR_SIZENE;
		} else if (centerLeft.contains(x, y)) {
			newState = SWT.CURSOR_SIZEW;
		} else if (centerRight.contains(x, y)) {
			newState = SWT.CURSOR_SIZEE;
		} else if (bottomLeft.contains(x, y)) {
			newState = SWT.CURSOR_SIZESW;
		} else if (bottomCenter.contains(x, y)) {
			newState = SWT.CURSOR_SIZES;
		} else if (bottomRight.contains(x, y)) {
			newState = SWT.CURSOR_SIZESE;
		} else if (selectionBounds.contains(x, y)) {
			newState = SWT.CURSOR_SIZEALL;
		} else {
			newState = SWT.CURSOR_ARROW;
		}

		boolean changeState = (cursor != newState);
		if (changeState) {
			// Une fois le nouveau curseur trouvÃ©, on travaille sur l'image
			cursor = newState;
		}

		return changeState;
	}

	/**
	 * Retourne vrai si la taille de l'image n'est pas la bonne
	 * 
	 * @param imageFile
	 * @param screenType
	 * @return
	 */
	private boolean needResize(String imageFile, CSType screenType) {
		int screenWidth = 0;
		int screenHeight = 0;
		switch (screenType) {
		case ROOM:
			screenWidth = 788;
			screenHeight = 318;
			break;
		case ROOM5:
			screenWidth = 1260;
			screenHeight = 562;
			break;
		case PLAN:
			screenWidth = 589;
			screenHeight = 318;
			break;
		case PLAN5:
			screenWidth = 1006;
			screenHeight = 562;
			break;
		}

		// A missing file leaves image null and falls through to true. The editor then opens and
		// computeImageBounds reports the error.
		Image image = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(imageFile);
			image = new Image(getParent().getDisplay(), in);
		} catch (FileNotFoundException e) {
		} finally {
			closeStream(in);
		}
		if (image != null) {
			ImageData imageData = image.getImageData();
			image.dispose();
			int imageWidth = imageData.width;
			int imageHeight = imageData.height;
			// Only an exact match with the target size for screenType skips the editor.
			if (imageWidth == screenWidth && imageHeight == screenHeight) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Calcule la taille de la zone de travail en conservant le ratio de l'image
	 * cible
	 * 
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private Point computeWorkspaceBounds(int maxWidth, int maxHeight) {
		int screenWidth = 0;
		int screenHeight = 0;
		switch (screenType) {
		case ROOM:
			screenWidth = 788;
			screenHeight = 318;
			break;
		case ROOM5:
			screenWidth = 1260;
			screenHeight = 562;
			break;
		case PLAN:
			screenWidth = 589;
			screenHeight = 318;
			break;
		case PLAN5:
			screenWidth = 1006;
			screenHeight = 562;
			break;
		}
		// ratio is stored here and read by computeImageBounds, resize and computeSelectionBounds,
		// so this must run first. Example, ROOM in 938x502: 788/318 ≈ 2.48 exceeds 938/502 ≈ 1.87,
		// so the width stays 938 and the height becomes 318 * 938 / 788 ≈ 378. PLAN gives 929x502.
		double screenRatio = (double) screenWidth / (double) screenHeight;
		double currentRatio = (double) maxWidth / (double) maxHeight;
		ratio = screenRatio;

		int newWidth = maxWidth;
		int newHeight = maxHeight;

		// Redimensionner selon la hauteur
		if (screenRatio < currentRatio) {
			double hRatio = screenHeight / (double) maxHeight;
			newWidth = (int) (screenWidth / hRatio);
		}
		// Redimensionner selon la largeur
		else if (screenRatio > currentRatio) {
			double wRatio = screenWidth / (double) maxWidth;
			newHeight = (int) (screenHeight / wRatio);
		}

		return new Point(newWidth, newHeight);
	}

	/**
	 * Calcule la taille de l'image dans la zone de travail
	 * 
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private Point computeImageBounds(int maxWidth, int maxHeight) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(originalImageFile);
			Image image = new Image(shell.getDisplay(), in);
			ImageData imageData = image.getImageData();
			image.dispose();
			int imageWidth = imageData.width;
			int imageHeight = imageData.height;
			double screenRatio = (double) imageWidth / (double) imageHeight;

			int newWidth = maxWidth;
			int newHeight = maxHeight;

			// Fits the image in the workspace while keeping the image's own aspect. Example: a
			// 1000x1000 image in 938x378 is bound by height and shown at 378x378.
			if (screenRatio < ratio) {
				// Redimensionner selon la hauteur
				double hRatio = imageHeight / (double) maxHeight;
				newWidth = (int) (imageWidth / hRatio);
			} else if (screenRatio > ratio) {
				// Redimensionner selon la largeur
				double wRatio = imageWidth / (double) maxWidth;
				newHeight = (int) (imageHeight / wRatio);
			}

			// Original pixels per displayed pixel, used by createImage to map the selection back.
			// In the example above this is 1000 / 378 ≈ 2.65.
			scaleRatio = imageWidth / (double) newWidth;

			return new Point(newWidth, newHeight);
		} catch (FileNotFoundException e) {
			LogUtils.log(IStatus.ERROR, "File is not found: " + originalImageFile, e);
		} finally {
			closeStream(in);
		}
		return null;
	}

	/**
	 * CaIcule la taille initiale de la zone de sÃ©lection
	 * 
	 * @param maxWidth
	 * @param maxHeight
	 * @param imageWidth
	 * 
	 * @param imageHeight
	 * @param percent
	 * @return
	 */
	private Rectangle computeSelectionBounds(int maxWidth, int maxHeight,
			int imageWidth, int imageHeight, double percent) {

		// The selection starts at the top-left corner with 60% of the workspace, keeping the
		// workspace's aspect. For example, 938x378 gives 562x226. It is kept as is when it fits
		// strictly inside the image.
		Rectangle initialSize = new Rectangle(0, 0,
				(int) ((maxWidth * percent) / 100),
				(int) ((maxHeight * percent) / 100));
		if (initialSize.width < imageWidth && initialSize.height < imageHeight) {
			return initialSize;
		}

		double imageRatio = imageWidth / (double) imageHeight;
		// Otherwise it is scaled so the image's limiting side is matched. The compound assignment
		// truncates the double result back to int.
		if (ratio < imageRatio) {
			double hRatio = initialSize.height / (double) imageHeight;
			initialSize.width /= hRatio;
			initialSize.height /= hRatio;
		} else if (ratio > imageRatio) {
			double wRatio = initialSize.width / (double) imageWidth;
			initialSize.width /= wRatio;
			initialSize.height /= wRatio;
		}

		return initialSize;
	}

	/**
	 * Redimensionne une image donnÃ©e et retourne l'image finale
	 * 
	 * @param imageFile
	 * @param width
	 * @param height
	 * @return
	 */
	private Image scaleImage(String imageFile, int width, int height) {
		File newImageFile = new File(imageFile);
		// The scaled copy gets a timestamp-prefixed name resolved against the working directory.
		// It is read into an Image and then deleted.
		newImageFile = new File(System.currentTimeMillis() + "_"
				+ newImageFile.getName());
		boolean res = ImageUtil.createImage(imageFile,
				newImageFile.getAbsolutePath(), width, height);
		if (res) {
			try {
				FileInputStream in = new FileInputStream(newImageFile);
				Image image = new Image(shell.getDisplay(), in);
				closeStream(in);
				newImageFile.delete();
				return image;
			} catch (FileNotFoundException e) {
				LogUtils.log(IStatus.ERROR, "File is not found: " + newImageFile, e);
			}
		}
		// Reached both when scaling fails and when the scaled file cannot be opened. The image
		// composite is then left without a background.
		LogUtils.log(IStatus.ERROR, "Cannot scale image: " + imageFile, null);
		return null;
	}

	private static void closeStream(FileInputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * CrÃ©e l'image re-dimenssionnÃ©e et retourne son chemin
	 * 
	 * @return
	 */
	private String createImage() {
		// The crop is written beside the original, with "_cropped" inserted before the last dot,
		// or appended when there is none: dir/a.png becomes dir/a_cropped.png.
		int extIndex = originalImageFile.lastIndexOf(".");
		if (extIndex < 0) {
			extIndex = originalImageFile.length();
		}
		String croppedImageFile = originalImageFile.substring(0, extIndex)
				+ "_cropped" + originalImageFile.substring(extIndex);
		// The selection is in displayed-image pixels, and multiplying by scaleRatio maps it onto
		// the original file. For example, 100,50 200x80 with 2.65 becomes 264,132 529x211.
		Rectangle bounds = new Rectangle((int) (selectionBounds.x * scaleRatio),
				(int) (selectionBounds.y * scaleRatio),
				(int) (selectionBounds.width * scaleRatio),
				(int) (selectionBounds.height * scaleRatio));
		boolean res = ImageUtil.cropImage(originalImageFile, croppedImageFile,
				bounds.x, bounds.y, bounds.width, bounds.height);
		if (!res) {
			LogUtils.log(IStatus.ERROR, "Cannot crop image: " + originalImageFile, null);
		}
		return res ? croppedImageFile : null;
	}

}
