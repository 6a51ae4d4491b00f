/*
 * Fills the export dialog's two lists, moves language ids between them on button presses and
 * double-clicks, keeps the buttons' enabled state in step, and writes the chosen languages to a
 * translation table file on OK. Both viewers take the dialog's own LinkedLists as input, so every
 * handler edits those lists directly and then calls refresh to redraw. The engineer language, read
 * from the active project, starts in the chosen list and is pinned to its first row until the user
 * removes that row. updateOkButton runs after every change and also saves a valid path on the
 * project.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.HelpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to export a translation table.
 * 
 */
public class ExportLanguagesDialogImpl extends ExportLanguagesDialog implements ModifyListener,
        ISelectionChangedListener, IDoubleClickListener {

    /**
     * The Engineer language locale.
     */
    private Locale engLanguage = Project.getActiveProject().getDefaultCPLanguage();

    /**
     * Dedicated constructor.
     * 
     * @param parent
     *            parent shell
     * @param title
     *            dialog title
     */
    public ExportLanguagesDialogImpl(Shell parent, String title) {
        // The engLanguage field initializer runs after super returns and before the rest of this
        // body, so engLanguage is already set when the lists are built below.
        super(parent, title);
        
        // The available list is created, or emptied if it already exists, and then rebuilt from
        // the shared static id array.
        if (sourceLanguages == null) {
        	sourceLanguages = new LinkedList<String>();
        } else {
    		sourceLanguages.clear();
        }
			
		// The engineer language is compared in its Locale.toString form, such as en_US, and is
		// left out of the available list because it starts among the chosen ones. Ids already
		// present are skipped, so a duplicate in the array appears once, and the list is then put
		// in natural String order.
		String engLangStr = engLanguage != null ? engLanguage.toString() : null;
		for (String s : languages) {
			if (!sourceLanguages.contains(s) && !s.equals(engLangStr)) {
				sourceLanguages.add(s);
			}
		}
		
		// sort the available langs
		Collections.sort(sourceLanguages);
		
        if (targetViewer == null) {
        	targetLanguages = new LinkedList<String>();
        	// always include Engineer language
	        if (engLanguage != null) {
	        	// engLangStr is not null here because engLanguage is not null.
	        	targetLanguages.add(engLangStr);
	        }
        } else {
        	// clear out the selections
        	targetLanguages.clear();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.zennotec.ipp.core.gui.BasicDialog#initContent(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void initContent(Composite parent) {
        // The base class creates the widgets, so listeners and inputs can only be attached after
        // this call.
        super.initContent(parent);

        // This dialog is the selection listener of all five buttons, and widgetSelected tells them
        // apart by the event source.
        addLangBtn.addSelectionListener(this);
        addAllLangBtn.addSelectionListener(this);
        removeLangBtn.addSelectionListener(this);
        removeAllLangBtn.addSelectionListener(this);
        filePathBtn.addSelectionListener(this);

        // populate the viewers
        sourceViewer.setInput(sourceLanguages);
        // The lists themselves are the input, so later add and remove calls on them change what
        // the viewers show after a refresh.
        targetViewer.setInput(targetLanguages);
        
        // make sure selection state is in original state
        sourceViewer.getList().setSelection(0);
        // SWT ignores an out-of-range index, so an empty list keeps no selection.
        targetViewer.getList().setSelection(0);

        // set button state for add/remove buttons
        // add button always enabled, add all only if languages are available
        addLangBtn.setEnabled(true);
        addAllLangBtn.setEnabled(!sourceLanguages.isEmpty());

        // remove buttons initially disabled
        removeLangBtn.setEnabled(false);
        removeAllLangBtn.setEnabled(false);

        // restore the last export file path of the project
        String projectDir = Project.getActiveProject().getExportLanguageTranslationsFile();
        // Restores the path that updateOkButton last saved on the project.
        filePathText.setText(projectDir);
        // The modify listener is added after setText, so this initial text does not trigger
        // updateOkButton. The viewer listeners are also added only once the initial state is in
        // place.
        filePathText.addModifyListener(this);
        sourceViewer.addSelectionChangedListener(this);
        targetViewer.addSelectionChangedListener(this);
        sourceViewer.addDoubleClickListener(this);
        targetViewer.addDoubleClickListener(this);
    }

    @Override
    protected void initButtonComposite() {
        // The OK button exists only after the base class builds the button row, so the first OK
        // state is computed here; until then updateOkButton skips it because okButton is null.
        super.initButtonComposite();
        updateOkButton();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.zennotec.ipp.core.gui.BasicDialog#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent event) {
        // The help, add, remove and browse buttons are handled here; any other source falls
        // through to the base implementation.
        Object source = event.getSource();

        if (source == helpButton) {
            HelpUtil.openHelp("modal_exporttranslationtable");
        } else if (source == addLangBtn) {
            addLangBtnPressed();
        } else if (source == addAllLangBtn) {
            addAllLangBtnPressed();
        } else if (source == removeLangBtn) {
            removeLangBtnPressed();
        } else if (source == removeAllLangBtn) {
            removeAllLangBtnPressed();
        } else if (source == filePathBtn) {
            chooseFilePath();
            updateOkButton();
        } else {
            super.widgetSelected(event);
        }
    }

    /** 
     * {@inheritDoc}
     * @see com.zennotec.ipp.core.gui.BasicDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        GuiUtil.setCursor(SWT.CURSOR_WAIT);
        
		// The export works on a copy, so the viewer's own list is not reordered or extended.
		List<String> langsVector = (List<String>) targetViewer.getInput();
		List<String> langs = new ArrayList<String>();
		for (String l : langsVector) {
			langs.add(l.toString());
		}
		
		// always include the ipp language
		if (!langs.contains(Messages.getLocale().toString())) {
			// The application's current language from Messages.getLocale is always exported and is
			// added if the user did not choose it.
			langs.add(Messages.getLocale().toString());
		}
        
		// sort the languages
		Collections.sort(langs, new LanguageSorter(this));
		
        // move Engineer language (or ipp language if none) to top of List
        if(engLanguage == null){
        	// If the engineer language is unset, or was cleared by removing row 0, the application
        	// language goes to index 0. Otherwise the engineer language moves there, but only if
        	// it is still in the list. For example, a sorted [de, en, fr] with engineer language
        	// en becomes [en, de, fr].
        	String ippLang = Messages.getLocale().toString();
        	if (langs.contains(ippLang)) {
        		langs.remove(ippLang);
        	}
        	langs.add(0, ippLang);
        } else if (langs.contains(engLanguage.toString())) {
        	langs.remove(engLanguage.toString());
  			langs.add(0, engLanguage.toString());
        }

        // The trimmed path, the ordered ids and the parent shell are passed to
        // exportTranslationTable, which reports success as a boolean.
        boolean exported = CPResourceManager.exportTranslationTable(
                filePathText.getText().trim(), langs, getParent());

        GuiUtil.setCursor(SWT.CURSOR_ARROW);

        // The dialog closes only on a successful export; otherwise it stays open with its state
        // unchanged, so the user can change the path and press OK again.
        if (exported) {
            shell.dispose();
        }
    }

    /**
     * Selects the file path for the exported Translation File.
     */
    private void chooseFilePath() {

        File file = new File(filePathText.getText());

        FileDialog dialog = new FileDialog(getParent().getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
        dialog.setFilterNames(new String[] { "TXT Files" });
        dialog.setFilterExtensions(new String[] { "*.txt" });
        String path = file.getPath();
        // The current text seeds the chooser: its directory part becomes the filter path and its
        // name the suggested file. For example, /tmp/out/table.txt gives the filter path /tmp/out/
        // and the name table.txt.
        path = path.substring(0, path.indexOf(file.getName()));
        dialog.setFilterPath(path);
        dialog.setFileName(file.getName());
        String res = dialog.open();
        // A cancelled chooser returns null and leaves everything unchanged. A chosen path is
        // stored in the static IPPCore.LAST_TRANSLATION_FILE_PATH and in the field, and setText
        // fires modifyText.
        if ((res != null) && (res.trim().length() > 0)) {
            IPPCore.LAST_TRANSLATION_FILE_PATH = res;
            filePathText.setText(res);
        }
    }

    /**
     * Adds all languages to selected languages for export.
     */
    protected void addAllLangBtnPressed() {
        ((List<String>) targetViewer.getInput()).addAll((List<String>) sourceViewer.getInput());
        // Every available id is appended to the chosen list and the available list is emptied.
        // Both add buttons are then turned off and Remove All on, while Remove keeps its state
        // until the chosen list's selection changes.
        targetViewer.refresh();
        ((List<String>) sourceViewer.getInput()).clear();
        sourceViewer.refresh();

        addLangBtn.setEnabled(false);
        addAllLangBtn.setEnabled(false);
        removeAllLangBtn.setEnabled(true);

        updateOkButton();
    }

    /**
     * Adds the currently selected languages to selected languages for export.
     */
    protected void addLangBtnPressed() {
        ISelection selection = sourceViewer.getSelection();

        if (selection instanceof StructuredSelection) {
	        org.eclipse.swt.widgets.List sourceList = sourceViewer.getList();
        	int index = -1;
        	int[] selIndices = sourceList.getSelectionIndices();
	        if (selIndices != null && selIndices.length != 0) {	    		
	        	// Only the first selected row index is kept, so a row near the same spot can be
	        	// selected again after the moved ids disappear.
	        	index = selIndices[0];
	        }
        	
	        StructuredSelection sel = (StructuredSelection) selection;
	        List<String> sInput = ((List<String>) sourceViewer.getInput());
	        List<String> tInput = ((List<String>) targetViewer.getInput());
	
            Object[] locales = sel.toArray();
            for (int i = 0; i < locales.length; i++) {
            	// Each selected id moves from the available list to the end of the chosen list,
            	// and the viewers' sorters decide the order shown.
            	sInput.remove(locales[i]);
            	tInput.add((String)locales[i]);
            }
            sourceViewer.refresh();
            targetViewer.refresh();
            
            // disable add buttons is no more languages in avail list
            if (sourceViewer.getList().getItemCount() == 0) {
                addLangBtn.setEnabled(false);
                addAllLangBtn.setEnabled(false);
            }
            
            // enable removeAll button since we will have a selected language
            removeAllLangBtn.setEnabled(true);

            if (index != -1) {
	            int itemCount = sourceViewer.getList().getItemCount();
	            if ((itemCount - 1) < index) {
	            	// The remembered index is clamped to the new last row. If rows 0 to 4 were
	            	// shown and row 4 was moved, four rows remain and row 3 is selected. If no
	            	// rows remain, the clamp gives -1 and nothing is selected.
	            	index = itemCount - 1;
	            } else if (itemCount == 0) {
	            	index = -1;
	            }
	            
	            if (index != -1) {
	            	sourceList.setSelection(index);
	                // setSelection on the SWT list does not notify the viewer's selection
	                // listeners, so Add is enabled here directly.
	                addLangBtn.setEnabled(true);
	            }
            }
            
            updateOkButton();
         }
        
    }
    
    /**
     * Removes all languages from the selected languages for export. Sets the Engineer's language to be
     * the default in the selection list.
     */
    protected void removeAllLangBtnPressed() {
		List<String> sInput = ((List<String>) sourceViewer.getInput());
		List<String> tInput = ((List<String>) targetViewer.getInput());
		// All chosen ids go back to the available list. Then only the engineer language, if set,
		// is returned to the chosen list and removed from the available one; with no engineer
		// language the chosen list ends up empty.
		sInput.addAll(tInput);
		tInput.clear();
		if (engLanguage != null) {
			tInput.add(engLanguage.toString());
			sInput.remove(engLanguage.toString());
		}
    		
        sourceViewer.refresh();
        targetViewer.refresh();
        
        org.eclipse.swt.widgets.List list = sourceViewer.getList();
        if (list.getItemCount() > 0) {
        	list.deselectAll();
        	// The first available row is selected so Add can act at once. Both remove buttons are
        	// turned off because at most the pinned engineer language remains.
        	list.setSelection(0);
            addLangBtn.setEnabled(true);
        }
		targetViewer.getList().setSelection(0);
		addAllLangBtn.setEnabled(true);
        removeLangBtn.setEnabled(false);
        removeAllLangBtn.setEnabled(false);
        
        updateOkButton();
    }

    /**
     * Removes the currently selected language from the selected languages for export.
     */
    protected void removeLangBtnPressed() {
        ISelection selection = targetViewer.getSelection();

        if (selection instanceof StructuredSelection) {
        	org.eclipse.swt.widgets.List targetList = targetViewer.getList();
            // The selected row indices are read before the lists change, because they are needed
            // to detect row 0 and to restore a selection afterwards.
            int[] indices = targetList.getSelectionIndices();
            int selIndex = -1;
            if (indices != null && indices.length != 0) {
            	selIndex = indices[0];
            }
           
	        StructuredSelection sel = (StructuredSelection) selection;
	
	        Object[] locales = sel.toArray();
            
            if (engLanguage != null) {
				for (int index : indices) {
					if (index == 0) {
						// Removing row 0 clears engLanguage for the rest of this dialog. The
						// language is then no longer pinned, okPressed puts the application
						// language first, and Remove All no longer returns it.
						engLanguage = null;
						break;
					}
				}
            }
            
            List<String> sInput = ((List<String>) sourceViewer.getInput());
	        List<String> tInput = ((List<String>) targetViewer.getInput());

            for (int i = 0; i < locales.length; i++) {
				tInput.remove(locales[i]);
				// Each selected id moves back to the end of the available list.
				sInput.add((String) locales[i]);
            }

            sourceViewer.refresh();
            targetViewer.refresh();

            if (selIndex != -1) {
	            int itemCount = targetList.getItemCount();
	            // The remembered row is clamped to the new last row; for example, removing row 3
	            // of four leaves three rows and selects row 2.
	            if ((itemCount - 1) < selIndex) {
	            	selIndex = itemCount - 1;
	            }
            }
            // When the chosen list is empty there is nothing to remove; otherwise a missing
            // remembered row falls back to row 0.
            if (targetViewer.getList().getItemCount() == 0) {
                removeLangBtn.setEnabled(false);
                removeAllLangBtn.setEnabled(false);
            } else {
            	if (selIndex == -1) {
            		selIndex = 0;
            	}
	        	int selectionIndex = sourceViewer.getList().getSelectionIndex();
	        	// If the available list has no selection, its first row is selected so Add has
	        	// something to move.
	        	if (selectionIndex == -1) {
					sourceViewer.getList().setSelection(0);	        		
	        	}
				addLangBtn.setEnabled(true);
				targetList.setSelection(selIndex);
				// Row 0 holds the engineer language, if one is set, so the button stays disabled
				// while row 0 is selected.
				removeLangBtn.setEnabled(selIndex != 0 || engLanguage == null);
				// Remove All stays off when a single row is left.
				removeAllLangBtn.setEnabled(targetViewer.getList().getItemCount() != 1);
            }
            addAllLangBtn.setEnabled(true);
            
            updateOkButton();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.zennotec.ipp.impl.core.dialogs.ExportLanguagesDialog#getEngineerLanguage()
     */
    protected Locale getEngineerLanguage() {
        return engLanguage;
    }

    /**
	 * updates the ok button based on the selected languages and file path
	 */
	private void updateOkButton() {
		// OK needs at least one chosen id and a non-empty path that contains .txt anywhere; for
		// example, out.txt passes and out.csv fails.
		boolean okState = ((List<String>) targetViewer.getInput()).size() > 0;

		String filePath = filePathText.getText().trim();
		okState &= (filePath.length() > 0);
		okState &= (filePath.indexOf(".txt") >= 0);
		// okButton is null until the base class builds the button row, so earlier calls only
		// evaluate the state.
		if (okButton != null) {
			okButton.setEnabled(okState);
		}

		if (okState) {
			// Only a path that passes these checks is saved on the active project, and initContent
			// restores it the next time the dialog opens.
			Project.getActiveProject().setExportLanguageTranslationsFile(
					filePath);
		}
	}

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(ModifyEvent event) {
        Object source = event.getSource();

        if (source == filePathText) {
            // Every edit of the path field re-evaluates the OK button and may save the new path.
            updateOkButton();
        }
    }

    /** 
     * {@inheritDoc}
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent e) {
		Object src = e.getSource();
		if (src == sourceViewer) {
			ISelection selection = sourceViewer.getSelection();
			// Add is enabled whenever the available list has a selection.
			addLangBtn.setEnabled(!selection.isEmpty());
		} else if (src == targetViewer) {
			ISelection selection = targetViewer.getSelection();
			// Remove is disabled when the first selected id equals the engineer language's string
			// form; when engLanguage is null, String.valueOf gives the text null for that
			// comparison.
			removeLangBtn.setEnabled(!selection.isEmpty() && 
					!((StructuredSelection)selection).getFirstElement().equals(String.valueOf(engLanguage)));
		}
	}

    /** 
     * {@inheritDoc}
     * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
     */
    public void doubleClick(DoubleClickEvent event) {
    	Object source = event.getSource();
		if (source == sourceViewer) {
			// A double-click runs the same handler as the matching button, acting on the viewer's
			// current selection.
			addLangBtnPressed();
		} else if (source == targetViewer) {
			removeLangBtnPressed();
		}
	}
}
