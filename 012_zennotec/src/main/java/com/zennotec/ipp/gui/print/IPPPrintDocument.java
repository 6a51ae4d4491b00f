package com.zennotec.ipp.gui.print;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * A printout made of headings, tables and images, laid out one below the other on as many
 * pages as they need. print() asks for the printer and prints.
 */
public class IPPPrintDocument {

	private static final String JOB_NAME = "IPP"; //$NON-NLS-1$
	/** Page margin and cell padding, in 1/72 inch. */
	private static final int MARGIN_PT = 54;
	private static final int PAD_PT = 3;
	/** Height of an image inside a table cell, in 1/72 inch. */
	private static final int CELL_IMAGE_PT = 36;

	private final Shell shell;
	private final boolean landscape;
	private final List<IPrintData> data = new ArrayList<IPrintData>();

	// state while printing
	private Printer printer;
	private GC gc;
	private Rectangle area;
	private int y;
	private int pad;
	private Font normalFont, boldFont, headingFont;

	/**
	 * @param shell the parent of the printer dialog
	 * @param landscape true to propose landscape pages (wide tables), false for portrait
	 */
	public IPPPrintDocument(Shell shell, boolean landscape) {
		this.shell = shell;
		this.landscape = landscape;
	}

	/** Adds the pieces in their order; null lists and null pieces are skipped. */
	public void addPrintData(List<IPrintData> pieces) {
		if (pieces != null) {
			for (IPrintData piece : pieces) {
				if (piece != null) {
					data.add(piece);
				}
			}
		}
	}

	public void addPrintTables(List<IPrintData> tables) {
		addPrintData(tables);
	}

	public void addSnapshot(PrintImageData snapshot) {
		if (snapshot != null) {
			data.add(snapshot);
		}
	}

	/** Asks for the printer and prints; nothing is printed when the dialog is cancelled. */
	public void print() {
		PrintDialog dialog = new PrintDialog(shell, SWT.NONE);
		PrinterData pd = new PrinterData();
		pd.orientation = landscape ? PrinterData.LANDSCAPE : PrinterData.PORTRAIT;
		dialog.setPrinterData(pd);
		pd = dialog.open();
		if (pd == null) {
			return;
		}
		Printer p = new Printer(pd);
		try {
			print(p);
		} finally {
			p.dispose();
		}
	}

	/** Prints the pieces on the given printer as one job. */
	public void print(Printer target) {
		printer = target;
		if (!printer.startJob(JOB_NAME)) {
			return;
		}
		gc = new GC(printer);
		Point dpi = printer.getDPI();
		int margin = MARGIN_PT * dpi.x / 72;
		pad = PAD_PT * dpi.x / 72;
		Rectangle client = printer.getClientArea();
		area = new Rectangle(client.x + margin, client.y + margin, client.width - 2 * margin, client.height - 2 * margin);
		FontData fd = shell.getDisplay().getSystemFont().getFontData()[0];
		normalFont = new Font(printer, fd.getName(), 9, SWT.NORMAL);
		boldFont = new Font(printer, fd.getName(), 9, SWT.BOLD);
		headingFont = new Font(printer, fd.getName(), 14, SWT.BOLD);
		try {
			printer.startPage();
			y = area.y;
			for (IPrintData piece : data) {
				if (piece instanceof PrintHeadingData) {
					printHeading((PrintHeadingData) piece);
				} else if (piece instanceof PrintTableData) {
					printTable((PrintTableData) piece);
				} else if (piece instanceof PrintImageData) {
					printImage((PrintImageData) piece);
				}
			}
			printer.endPage();
			printer.endJob();
		} finally {
			normalFont.dispose();
			boldFont.dispose();
			headingFont.dispose();
			gc.dispose();
			gc = null;
			printer = null;
		}
	}

	private void ensureSpace(int height) {
		if (y + height > area.y + area.height && y > area.y) {
			printer.endPage();
			printer.startPage();
			y = area.y;
		}
	}

	private void printHeading(PrintHeadingData heading) {
		gc.setFont(headingFont);
		printLines(wrap(text(heading.getText()), area.width), area.x);
		y += pad * 2;
	}

	private void printLines(List<String> lines, int x) {
		int h = gc.getFontMetrics().getHeight();
		for (String line : lines) {
			ensureSpace(h);
			gc.drawString(line, x, y, true);
			y += h;
		}
	}

	private void printTable(PrintTableData table) {
		if (table.getTitle() != null) {
			gc.setFont(boldFont);
			printLines(wrap(table.getTitle(), area.width), area.x);
			y += pad;
		}
		int[] widths = columnWidths(table);
		if (table.getHeaders() != null) {
			List<Object> headers = new ArrayList<Object>();
			for (String h : table.getHeaders()) {
				headers.add(h);
			}
			printRow(headers, widths, boldFont, true);
		}
		for (PrintTableRowData row : table.getTableData()) {
			boolean heading = row.getRowStyle() != 0;
			if (heading && row.getCells().size() == 1) {
				printRow(row.getCells(), new int[] { area.width }, boldFont, false);
			} else {
				printRow(row.getCells(), widths, heading ? boldFont : normalFont, false);
			}
		}
		y += pad * 3;
	}

	/** @return the widths of the columns, from the percentages or shared equally */
	private int[] columnWidths(PrintTableData table) {
		int cols = table.getHeaders() == null ? 0 : table.getHeaders().length;
		for (PrintTableRowData row : table.getTableData()) {
			cols = Math.max(cols, row.getCells().size());
		}
		cols = Math.max(cols, 1);
		byte[] percent = table.getColWidths();
		int[] widths = new int[cols];
		for (int i = 0; i < cols; i++) {
			widths[i] = percent != null && percent.length == cols ? area.width * percent[i] / 100 : area.width / cols;
		}
		return widths;
	}

	private void printRow(List<Object> cells, int[] widths, Font font, boolean shaded) {
		gc.setFont(font);
		int lineHeight = gc.getFontMetrics().getHeight();
		int imageHeight = CELL_IMAGE_PT * printer.getDPI().y / 72;
		List<List<String>> texts = new ArrayList<List<String>>();
		int height = lineHeight;
		for (int i = 0; i < cells.size() && i < widths.length; i++) {
			Object cell = cells.get(i);
			if (cell instanceof Image) {
				texts.add(null);
				height = Math.max(height, imageHeight);
			} else {
				List<String> lines = wrap(text(cell), widths[i] - 2 * pad);
				texts.add(lines);
				height = Math.max(height, lines.size() * lineHeight);
			}
		}
		height += 2 * pad;
		ensureSpace(height);
		int x = area.x;
		int rowWidth = 0;
		for (int w : widths) {
			rowWidth += w;
		}
		if (shaded) {
			gc.setBackground(printer.getSystemColor(SWT.COLOR_GRAY));
			gc.fillRectangle(x, y, rowWidth, height);
		}
		for (int i = 0; i < widths.length; i++) {
			gc.drawRectangle(x, y, widths[i], height);
			if (i < texts.size()) {
				if (texts.get(i) == null) {
					drawImage((Image) cells.get(i), x + pad, y + pad, widths[i] - 2 * pad, height - 2 * pad);
				} else {
					int ty = y + pad;
					for (String line : texts.get(i)) {
						gc.drawString(line, x + pad, ty, true);
						ty += lineHeight;
					}
				}
			}
			x += widths[i];
		}
		y += height;
	}

	private void printImage(PrintImageData image) {
		gc.setFont(boldFont);
		printLines(wrap(text(image.getTitle()), area.width), area.x);
		if (image.getDescription() != null) {
			gc.setFont(normalFont);
			printLines(wrap(image.getDescription(), area.width), area.x);
		}
		y += pad;
		if (image.getImage() != null && !image.getImage().isDisposed()) {
			Rectangle b = image.getImage().getBounds();
			// scaled to the page width, and to a whole page at most
			double scale = Math.min((double) area.width / b.width, (double) area.height / b.height);
			int h = (int) (b.height * scale);
			ensureSpace(h);
			drawImage(image.getImage(), area.x, y, area.width, h);
			y += h;
		}
		y += pad * 3;
	}

	/** Draws the image scaled to fit the box, keeping its proportions. */
	private void drawImage(Image image, int x, int y0, int width, int height) {
		Rectangle b = image.getBounds();
		double scale = Math.min((double) width / b.width, (double) height / b.height);
		// the image belongs to the screen; the printer needs its own copy
		Image copy = new Image(printer, image.getImageData());
		try {
			gc.drawImage(copy, 0, 0, b.width, b.height, x, y0, (int) (b.width * scale), (int) (b.height * scale));
		} finally {
			copy.dispose();
		}
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	/** Breaks the text into lines no wider than the width, at spaces where possible. */
	private List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\r?\n", -1)) { //$NON-NLS-1$
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) { //$NON-NLS-1$
				String candidate = line.length() == 0 ? word : line + " " + word; //$NON-NLS-1$
				if (line.length() > 0 && gc.textExtent(candidate).x > width) {
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				} else {
					line.setLength(0);
					line.append(candidate);
				}
				// a single word wider than the column is cut
				while (line.length() > 1 && gc.textExtent(line.toString()).x > width) {
					int cut = line.length() - 1;
					while (cut > 1 && gc.textExtent(line.substring(0, cut)).x > width) {
						cut--;
					}
					lines.add(line.substring(0, cut));
					line.delete(0, cut);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
