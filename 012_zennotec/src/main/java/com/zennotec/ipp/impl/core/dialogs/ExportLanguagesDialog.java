/*
 * Builds the shared layout of a dialog for choosing the languages of a translation export: a list
 * of available languages, a column of add and remove buttons, a list of chosen languages, and a
 * row for the output file path. The constructor loads the allowed language ids into a static array
 * that every instance reuses. initContent only creates and places the widgets. It gives the
 * buttons no listeners or enabled state and the viewers no input, so a subclass supplies those
 * after calling it, along with the engineer language.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.properties.LocalizedListPropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog of exporting the translation files
 * 
 */
public abstract class ExportLanguagesDialog extends SettingDialog {

    /**
     * Array of the allowed language ids.
     */
    protected static String[] languages;
    
    /**
     * List of languages allowed to select
     */
    protected List<String> sourceLanguages;
    
    /**
     * List of the selected languages
     */
    protected List<String> targetLanguages;
    
    /**
     * Viewer of the available languages.
     */
    protected ListViewer sourceViewer;
    
    /**
     * Viewer of the selected languages.
     */
    protected ListViewer targetViewer;
    
    /**
     *  Adds the selected languages to the export selection.
     */
    protected Button addLangBtn;
    
    /**
     *  Adds all available languages to the export selection.
     */
    protected Button addAllLangBtn;
    
    /**
     *  Removes the selected languages from the export selection.
     */
    protected Button removeLangBtn;
    
    /**
     *  Removes all languages from the export selection.
     */
    protected Button removeAllLangBtn;
    
    /**
     *  Text field showing path where exported Translation Table will be written to.
     */
    protected Text filePathText;
    
    /**
     * Button to browse for File path.
     */
    protected Button filePathBtn;

    /**
     * Dedicated constructor.
     * 
     * @param parent parent shell
     * @param title dialog title
     */
    public ExportLanguagesDialog(Shell parent, String title) {
        super(parent, title);
        
        // The array is static, so the metadata lookup runs only while it is still null, and every
        // later dialog of any subclass reuses the same ids.
        if (languages == null) {
            // The descriptor registered under this key is cast to LocalizedListPropertyDescriptor,
            // and its allowed value ids become the languages this dialog offers.
            List<String> langIds = ((LocalizedListPropertyDescriptor) MetaDataManager.get(
                    "CP-SYS-PREFS.USER_LANGUAGE")).getAllowedValuesIds();
            // Sizing the array to the list lets toArray fill it in place in list order; for
            // example, three ids give a three-slot array.
            languages = new String[langIds.size()];
            langIds.toArray(languages);
        }
    }

    /** 
     * {@inheritDoc}
     * @see com.zennotec.ipp.core.gui.SettingDialog#initContent(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void initContent(Composite parent) {
        // The top grid has three columns: the available list, the button column and the chosen
        // list, with a row of labels above them and the file path row below.
        Composite topComposite = new Composite(parent, SWT.NONE);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 3;
        topLayout.marginHeight = 5;
        topLayout.marginWidth = 5;
        topComposite.setLayout(topLayout);
        topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label sourceLangLabel = new Label(topComposite, SWT.NONE);
        GridData gridData = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false);
        // The first label spans two columns, so the second label lands in the third column, above
        // the chosen-languages list.
        gridData.horizontalSpan = 2;
        sourceLangLabel.setLayoutData(gridData);
        sourceLangLabel.setText(Messages.getString("translation.export.available.languages"));

        Label targetLangLabel = new Label(topComposite, SWT.NONE);
        targetLangLabel.setText(Messages.getString("translation.export.selected.languages"));

        Composite sViewerComposite = new Composite(topComposite, SWT.NONE);
        FillLayout sLayout = new FillLayout();
        sViewerComposite.setLayout(sLayout);
        gridData = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, true);
        // Both viewer composites get the same 230 by 300 pixel hint, so the two lists are
        // requested at equal size.
        gridData.widthHint = 230;
        gridData.heightHint = 300;
        sViewerComposite.setLayoutData(gridData);
        // SWT.MULTI allows several languages to be selected and moved in one action.
        sourceViewer = new ListViewer(sViewerComposite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        sourceViewer.setLabelProvider(new LanguageLabelProvider());
        sourceViewer.setContentProvider(new LanguageContentProvider());
        // The source sorter is built without a dialog reference, while the target sorter below is
        // given this dialog.
        sourceViewer.setSorter(new LanguageSorter());
        
        Composite buttonsComposite = new Composite(topComposite, SWT.NONE);
        // The variable topLayout is reused for a new one-column grid for the buttons, with 20
        // pixels of vertical spacing between them.
        topLayout = new GridLayout();
        topLayout.marginHeight = 0;
        topLayout.marginWidth = 0;
        topLayout.verticalSpacing = 20;
        buttonsComposite.setLayout(topLayout);
        // The button column is centred in its cell and is 90 pixels wide, so the buttons sit
        // midway between the two lists.
        gridData = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        gridData.widthHint = 90;
        buttonsComposite.setLayoutData(gridData);

        // The four buttons are created here with no listener and no enabled state; the subclass
        // sets both.
        addLangBtn = new Button(buttonsComposite, SWT.NONE);
        addLangBtn.setText(Messages.getString("translation.add")); //$NON-NLS-1$
        addLangBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        addAllLangBtn = new Button(buttonsComposite, SWT.NONE);
        addAllLangBtn.setText(Messages.getString("translation.addall")); //$NON-NLS-1$
        addAllLangBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        removeLangBtn = new Button(buttonsComposite, SWT.NONE);
        removeLangBtn.setText(Messages.getString("translation.remove")); //$NON-NLS-1$
        removeLangBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        removeAllLangBtn = new Button(buttonsComposite, SWT.NONE);
        removeAllLangBtn.setText(Messages.getString("translation.removeall")); //$NON-NLS-1$
        removeAllLangBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite tViewerComposite = new Composite(topComposite, SWT.NONE);
        FillLayout tLayout = new FillLayout();
        tViewerComposite.setLayout(tLayout);
        gridData = new GridData(GridData.END, GridData.BEGINNING, true, true);
        gridData.widthHint = 230;
        gridData.heightHint = 300;
        tViewerComposite.setLayoutData(gridData);

        targetViewer = new ListViewer(tViewerComposite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.CENTER);
        targetViewer.setLabelProvider(new LanguageLabelProvider());
        targetViewer.setContentProvider(new LanguageContentProvider());
        targetViewer.setSorter(new LanguageSorter(this));

        Composite filePathComposite = new Composite(topComposite, SWT.NONE);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        // The file row spans all three columns and has its own three-column grid for the label,
        // text field and browse button.
        gridData.horizontalSpan = 3;
        filePathComposite.setLayoutData(gridData);

        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        filePathComposite.setLayout(layout);

        Label filePathLabel = new Label(filePathComposite, SWT.NONE);
        filePathLabel.setText(Messages.getString("translation.choose.file")); //$NON-NLS-1$
        filePathLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

        filePathText = new Text(filePathComposite, SWT.BORDER);
        GridData filePathTextGridData = new GridData(GridData.FILL_HORIZONTAL);
        // A 50 pixel width hint keeps the field's preferred width small. FILL_HORIZONTAL then
        // stretches it over the space the label and button leave, so a long path does not widen
        // the dialog.
        filePathTextGridData.widthHint = 50;
        filePathText.setLayoutData(filePathTextGridData);

        // The browse button has no listener here; the subclass opens the file chooser from it.
        filePathBtn = new Button(filePathComposite, SWT.NONE);
        filePathBtn.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
        filePathBtn.setText(Messages.getString("translation.browse")); //$NON-NLS-1$
    }
    /**
     * Handler for the addLangBtn button.
     */
    protected abstract void addLangBtnPressed();
    
    /**
     * Handler for the addAllLangBtn button.
     */
    protected abstract void addAllLangBtnPressed();
    
    /**
     * Handler for the removeLangBtn button.
     */
    protected abstract void removeLangBtnPressed();
    
    /**
     * Handler for the removeAllLangBtn button.
     */
    protected abstract void removeAllLangBtnPressed();
    
    /**
     * Gets the locale for the Engineer language.
     * 
     * @return The Engineer language locale
     */
    protected abstract Locale getEngineerLanguage();
}
