/*
 * Builds the shared SWT panel for the upload and download project dialogs, where the user picks a
 * target: a discovered board from a combo, a typed IPv4 address, or a file-system path. The two
 * constructors set labels, file-dialog mode and filters. init then builds the widgets, restores
 * the last choices from static per-dialog fields, and registers with BoardTrackerGUIAdapter, so
 * comfortPanelChanged keeps panels9, panels12 and the combo in step with boards arriving and
 * leaving. exec is the entry point for identify, upload and download: it locks the shell, runs the
 * operation, saves the choices back to the statics, and in finally unlocks the shell and disposes
 * the parent dialog when IS_OPERATION_SUCCESSFUL is set. Listeners on the four octet fields and
 * the seconds field filter typing so that getTargetIP can assemble a dotted address.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IPanel.Types;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.ConsistencyCheckError;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.ParametersObject;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.BoardStorageService;
import com.zennotec.ipp.impl.core.BoardTrackerGUIAdapter;
import com.zennotec.ipp.impl.core.ComfortPanelTracker;
import com.zennotec.ipp.impl.core.IComfortPanelListener;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.actions.ProjectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The class acts as its own listener for selection, dispose, modify and key events and for board
 * tracker events; widgetSelected, modifyText and keyPressed tell widgets apart by comparing the
 * event source with the widget fields.
 */
public class CommonOperations extends Composite implements SelectionListener, IComfortPanelListener, DisposeListener, ModifyListener, KeyListener{

	/**
	 * Dialog kind codes kept in dialogType; they pick which set of static remembered fields
	 * loading, saving and reinitDevices use.
	 */
	private static final int UPLOAD_DIALOG = 1;
	private static final int DOWNLOAD_DIALOG = 2;

	/**
	 * Target choice codes saved in buttonSelectedUpload/Download; the load methods map a code back
	 * to exactly one selected radio among deviceBtn, toIPBtn and fsBtn.
	 */
	private static final int DEVICE_BTN = 1;
	private static final int IP_BTN = 2;
	private static final int FS_BTN = 3;

	/**
	 * Signal mode codes for identification: SECONDS maps to secRadio, PERMANENT to singalRadio.
	 */
	private static final int	SECONDS			= 1;
	private static final int	PERMANENT		= 2;
	
	/**
	 * Operation ids accepted by exec; any other id runs no operation but still unlocks the shell
	 * and calls ProgressDialog.done in finally.
	 */
	public static final int IDENTIFY	= 0;
	public static final int UPLOAD		= 1;
	public static final int DOWNLOAD	= 2;
	
	// Set when an operation succeeded; the parent dialog is then disposed after exec().
	public static boolean IS_OPERATION_SUCCESSFUL = false;

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private int dialogType;

	private Composite projectComposite;
	
	/**
	 * Combo text last picked by the user or adopted by reinitDevices; while it is null,
	 * reinitDevices tries to reselect the remembered device, and saving stores "" instead.
	 */
	private String newSelectedDevice = null;

	private Combo devicesCombo;

	private Shell shell;

	private Button browseBut;

	private Text fsPathText;

	private Button toIPBtn;

	private Button fsBtn;

	private Button deviceBtn;

	private Button secRadio;

	private Text secText;

	private Label secLabel;

	private Button singalRadio;

	private Button identificationButton;

	private Label deviceIdentificationlabel;

	private Composite ipComposite;

	private Label byte3label;

	private Label byte2label;

	private Label byte1label;

	private Text byte1;

	private Text byte2;

	private Text byte3;

	private Text byte4;

	/**
	 * The four octet fields in order, so modifyText and keyPressed can move focus from index i to
	 * i + 1.
	 */
	private Text[] array;

	/**
	 * The static fields from here on outlive each dialog: saveCurrentStateUpload writes them after
	 * an upload and loadUploadDialog reads them when the next upload panel is built. The defaults
	 * are device target, seconds mode, "5" seconds and empty text.
	 */
	private static String[] bytesUpload = new String[] { "", "", "", "" };

	private static int buttonSelectedUpload = DEVICE_BTN;

	private static int signalKindUpload = SECONDS;

	private static String secondsUpload = "5";

	/**
	 * Combo item text (a board DESCRIPTION_TEXT) that reinitDevices reselects when no device has
	 * been picked in the current instance.
	 */
	private static String selectedDeviceUpload = "";

	private static String pathTextUpload = "";

	/**
	 * Download keeps its own copy of every remembered choice, so upload and download never
	 * overwrite each other's state.
	 */
	private static String[] bytesDownload = new String[] { "", "", "", "" };

	private static int buttonSelectedDownload = DEVICE_BTN;

	private static int signalKindDownload = SECONDS;

	private static String secondsDownload = "5";

	private static String selectedDeviceDownload = "";

	private static String pathTextDownload = "";

	/**
	 * UI strings and file-dialog settings filled in by the constructors and init; all must be set
	 * before initComponents reads them.
	 */
	private String				chooseLabel					= null;
	private String				subChooseLabel				= null;
	private String				deviceBtnTEXT				= null;
	private String				toIPBtnText				= null;
	private String				identificationButtonText	= null;
	private String				deviceIdentificationLabelTEXT	= null;
	private String				fsBtnTEXT					= null;
	private String				secLabelText				= null;
	private String				browseButTEXT				= null;
	private String				singalRadioTEXT				= null;
	private String[]			filterExtensions			= null;
	/**
	 * SWT.SAVE for upload and SWT.OPEN for download, passed as the FileDialog style.
	 */
	private int					browseDialogType			= 0;

	/**
	 * Boards known from tracker events, split by getPType: Types.P9 goes to panels9 and every
	 * other type to panels12. reinitDevices rebuilds the combo from these lists.
	 */
	private List<BJEBoard> panels9 = new ArrayList<BJEBoard>();
	
	private List<BJEBoard> panels12 = new ArrayList<BJEBoard>();
	
	/**
	 * The owning dialog, tested with instanceof to read the upload dialog's selectedPanel and to
	 * dispose the right dialog type after success.
	 */
	private Object parentDialog = null;

	/**
	 * Upload variant: save-mode file dialog filtered to *.cp. init must come last because
	 * initComponents reads the label fields set just above.
	 */
	public CommonOperations(Composite parent, int style, UploadProjectDialog d) {
		super(parent, style);
		dialogType = UPLOAD_DIALOG;
		parentDialog = d;
		chooseLabel = Messages.getString("project.upload.choose.device");
		subChooseLabel = Messages.getString("project.upload.where");
		deviceBtnTEXT = Messages.getString("project.upload.where.toDevice");
		toIPBtnText = Messages.getString("project.upload.toIP");
		fsBtnTEXT = Messages.getString("project.upload.where.saveToFS");
		browseDialogType = SWT.SAVE;
		filterExtensions = new String[] { "*.cp" };
		init();
	}

	/**
	 * The browse dialog offers ".cp" and ".zip", and validatePanel checks both alike.
	 */
	public CommonOperations(Composite parent, int style, DownloadProjectDialog d) {
		super(parent, style);
		dialogType = DOWNLOAD_DIALOG;
		parentDialog = d;
		chooseLabel = Messages.getString("project.upload.choose.panel");
		subChooseLabel = Messages.getString("project.download.where");
		deviceBtnTEXT = Messages.getString("project.download.where.fromDevice");
		toIPBtnText = Messages.getString("project.download.where.fromIP");
		fsBtnTEXT = Messages.getString("project.download.where.fromFS");

		// Open mode, because download reads an existing project file.
		browseDialogType = SWT.OPEN;
		filterExtensions = new String[] { "*.cp", "*.zip" };
		init();
	}
	
	/**
	 * Order matters: the strings are set before initComponents uses them, and the tracker listener
	 * is added only after the combo exists, since comfortPanelChanged writes into devicesCombo.
	 * widgetDisposed removes the listener again.
	 */
	private void init() {
		addDisposeListener(this);
		shell = getShell();
		shell.setActive();
		deviceIdentificationLabelTEXT = Messages.getString("project.upload.toDevice.indeficationLabel");
		secLabelText = Messages.getString("project.upload.toDevice.signalDurationInSeconds");
		singalRadioTEXT = Messages.getString("project.upload.toDevice.signalDurationPemanent");
		identificationButtonText = Messages.getString("project.upload.toDevice.identificationButton");
		browseButTEXT = Messages.getString("project.upload.saveToFS.browseButton");
		initComponents();
		
		BoardTrackerGUIAdapter.addListener(this);
	}

	/**
	 * Lays out a four-column grid where each target row has a radio or an invisible filler plus a
	 * three-column control area, then restores the saved choices and derives the enable states
	 * from them.
	 */
	private void initComponents() {

		projectComposite = this;
		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = 2;
		projectComposite.setLayout(projectLayout);

		GridData contentData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		contentData.verticalIndent = 20;
		contentData.horizontalSpan = 2;
		contentData.grabExcessHorizontalSpace = true;

		projectComposite.setLayoutData(contentData);

		Label labelDevice = new Label(projectComposite, SWT.NONE);
		GridData gd3 = new GridData();
		gd3.horizontalSpan = 2;
		labelDevice.setLayoutData(gd3);
		labelDevice.setText(chooseLabel);
		labelDevice.setFont(FontsHolder.BASIC_GROUP_FONT);

		Label label3 = new Label(projectComposite, SWT.NONE);
		GridData gd4 = new GridData();
		gd4.horizontalSpan = 2;
		label3.setText(subChooseLabel);
		label3.setLayoutData(gd4);
		label3.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Composite commonComposite = new Composite(projectComposite, SWT.NONE);

		int indentText = 18;
		int indent = 30;
		boolean visible = false;

		GridLayout commonCompositeGridLayout = new GridLayout();
		commonCompositeGridLayout.numColumns = 4;
		commonComposite.setLayout(commonCompositeGridLayout);
		GridData commonCompositeGridData = new GridData(GridData.FILL_HORIZONTAL);
		commonCompositeGridData.horizontalSpan = 2;
		commonComposite.setLayoutData(commonCompositeGridData);

		deviceBtn = new Button(commonComposite, SWT.RADIO);
		GridData deviceBtnGridData = new GridData(GridData.FILL_HORIZONTAL);
		deviceBtnGridData.horizontalSpan = 3;
		deviceBtn.setLayoutData(deviceBtnGridData);
		deviceBtn.setText(deviceBtnTEXT);
		deviceBtn.addSelectionListener(this);
		// Focus and the shell's default button go to the device radio.
		deviceBtn.forceFocus();
		shell.setDefaultButton(deviceBtn);

		// Invisible placeholders keep the four-column grid aligned
		Button dev_fake = new Button(commonComposite, SWT.RADIO);
		dev_fake.setVisible(visible);

		Composite toDeviceComposite = new Composite(commonComposite, SWT.NONE);
		toDeviceComposite.setLayout(new GridLayout(1, false));
		GridData devicesCompositeoGridData = new GridData(GridData.FILL_HORIZONTAL);
		devicesCompositeoGridData.horizontalSpan = 3;
		devicesCompositeoGridData.horizontalIndent = indentText;
		toDeviceComposite.setLayoutData(devicesCompositeoGridData);

		// Read-only, so getText always returns an item text, which getTargetIP looks up by
		// description.
		devicesCombo = new Combo(toDeviceComposite, SWT.READ_ONLY);
		devicesCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		devicesCombo.addSelectionListener(this);

		Button ip_fake = new Button(commonComposite, SWT.RADIO);
		ip_fake.setVisible(visible);

		toIPBtn = new Button(commonComposite, SWT.RADIO);
		toIPBtn.setText(toIPBtnText);
		toIPBtn.addSelectionListener(this);

		ipComposite = new Composite(commonComposite, SWT.NONE);
		GridLayout gll = new GridLayout();
		gll.numColumns = 7;
		gll.marginLeft = 0;
		ipComposite.setLayout(gll);
		GridData gdd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gdd.horizontalSpan = 2;
		ipComposite.setLayoutData(gdd);

		// One GridData is shared by the four octet fields; the three-character limit matches the
		// most digits an octet can have.
		GridData bytesGridDate = new GridData();
		bytesGridDate.widthHint = 20;

		byte1 = new Text(ipComposite, SWT.BORDER);
		byte1.setLayoutData(bytesGridDate);
		byte1.setTextLimit(3);

		byte1label = new Label(ipComposite, SWT.NONE);
		byte1label.setText(".");

		byte2 = new Text(ipComposite, SWT.BORDER);
		byte2.setLayoutData(bytesGridDate);
		byte2.setTextLimit(3);

		byte2label = new Label(ipComposite, SWT.NONE);
		byte2label.setText(".");

		byte3 = new Text(ipComposite, SWT.BORDER);
		byte3.setLayoutData(bytesGridDate);
		byte3.setTextLimit(3);

		byte3label = new Label(ipComposite, SWT.NONE);
		byte3label.setText(".");

		byte4 = new Text(ipComposite, SWT.BORDER);
		byte4.setTextLimit(3);
		byte4.setLayoutData(bytesGridDate);

		array = new Text[4];
		array[0] = byte1;
		array[1] = byte2;
		array[2] = byte3;
		array[3] = byte4;
		
		// Each octet field goes through modifyText for digit and range checks and through
		// keyPressed so '.' can advance to the next field.
		for(int i = 0;i < array.length;i++) {
			array[i].addModifyListener(this);
			array[i].addKeyListener(this);
		}

		// Begin (identification composite)

		Composite signalOptionsComposite = new Composite(commonComposite, SWT.NONE);
		GridLayout signalOptionsCompositeGridLayout = new GridLayout();
		signalOptionsCompositeGridLayout.numColumns = 3;
		signalOptionsComposite.setLayout(signalOptionsCompositeGridLayout);

		GridData signalOptionsCompositeGridData = new GridData(GridData.FILL_HORIZONTAL);
		signalOptionsCompositeGridData.horizontalSpan = 3;
		signalOptionsComposite.setLayoutData(signalOptionsCompositeGridData);

		deviceIdentificationlabel = new Label(signalOptionsComposite, SWT.NONE);
		deviceIdentificationlabel.setText(deviceIdentificationLabelTEXT);
		GridData deviceIdentificationlabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		deviceIdentificationlabelGridData.horizontalSpan = 3;
		deviceIdentificationlabelGridData.horizontalIndent = indent;
		deviceIdentificationlabel.setLayoutData(deviceIdentificationlabelGridData);

		secRadio = new Button(signalOptionsComposite, SWT.RADIO);
		secRadio.addSelectionListener(this);
		GridData secRadioGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);

		secRadioGridData.horizontalIndent = 0;
		secRadioGridData.horizontalIndent = indent;
		secRadio.setLayoutData(secRadioGridData);
		secRadio.setEnabled(true);

		Composite secTextComposite = new Composite(signalOptionsComposite, SWT.NONE);
		GridLayout secTextCompositeGL = new GridLayout(1, false);
		secTextCompositeGL.verticalSpacing = 0;
		secTextComposite.setLayout(secTextCompositeGL);

		secText = new Text(secTextComposite, SWT.BORDER);
		GridData secTextGridData = new GridData();
		secTextGridData.widthHint = 15;
		secText.setLayoutData(secTextGridData);
		secText.setOrientation(SWT.RIGHT_TO_LEFT);
		secText.addModifyListener(this);
		// Snapshot of the starting text; modifyText rolls back to the last all-digit value kept
		// here.
		secOldText = secText.getText();

		secLabel = new Label(signalOptionsComposite, SWT.NONE);
		secLabel.setText(secLabelText);

		singalRadio = new Button(signalOptionsComposite, SWT.RADIO);
		singalRadio.setText(singalRadioTEXT);
		singalRadio.addSelectionListener(this);
		GridData gdsingalRadio = new GridData(GridData.FILL_HORIZONTAL);
		gdsingalRadio.horizontalSpan = 3;
		gdsingalRadio.horizontalIndent = indent;
		singalRadio.setLayoutData(gdsingalRadio);
		// End (identification composite)

		identificationButton = new Button(commonComposite, SWT.PUSH);
		identificationButton.setText(identificationButtonText);
		GridData identificationButtonGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		identificationButtonGridData.verticalAlignment = GridData.END;
		identificationButton.setLayoutData(identificationButtonGridData);
		identificationButton.addSelectionListener(this);

		fsBtn = new Button(commonComposite, SWT.RADIO);
		fsBtn.setText(fsBtnTEXT);
		fsBtn.addSelectionListener(this);
		GridData fsBtnGridData = new GridData();
		fsBtnGridData.horizontalSpan = 3;

		fsBtn.setLayoutData(fsBtnGridData);

		Button fs_fake = new Button(commonComposite, SWT.RADIO);
		fs_fake.setVisible(visible);

		Composite fsPathTextComposite = new Composite(commonComposite, SWT.NONE);
		GridLayout fsPathTextCompositeGL = new GridLayout(1, false);
		fsPathTextCompositeGL.verticalSpacing = 0;
		fsPathTextComposite.setLayout(fsPathTextCompositeGL);
		GridData fsPathTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		fsPathTextGridData.horizontalSpan = 3;
		fsPathTextGridData.horizontalIndent = indentText;
		fsPathTextComposite.setLayoutData(fsPathTextGridData);

		fsPathText = new Text(fsPathTextComposite, SWT.BORDER);
		GridData fsPathTextGD = new GridData(GridData.FILL_HORIZONTAL);
		fsPathText.setLayoutData(fsPathTextGD);

		browseBut = new Button(commonComposite, SWT.PUSH);
		GridData browseButGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		browseBut.setLayoutData(browseButGridData);
		browseBut.addSelectionListener(this);
		browseBut.setText(browseButTEXT);

		// setText in the load methods fires modifyText, which primes secOldText and each octet's
		// "oldValue" data with the restored text.
		if (dialogType == UPLOAD_DIALOG) {
			loadUploadDialog();
		} else if (dialogType == DOWNLOAD_DIALOG) {
			loadDownloadDialog();
		}

		// Enable states depend on the restored selections, so they are set last
		devicesCombo.setEnabled(deviceBtn.getSelection());
		secText.setEnabled((deviceBtn.getSelection() || secRadio.getSelection()) && secRadio.getSelection());
		secLabel.setEnabled(secRadio.getSelection());

		// The octet fields start enabled only when the IP target was the remembered choice.
		ipComposite.setEnabled(toIPBtn.getSelection());
		byte1.setEnabled(toIPBtn.getSelection());
		byte2.setEnabled(toIPBtn.getSelection());
		byte3.setEnabled(toIPBtn.getSelection());
		byte4.setEnabled(toIPBtn.getSelection());

		fsPathText.setEnabled(fsBtn.getSelection());
		browseBut.setEnabled(fsBtn.getSelection());

	}

	private void loadUploadDialog() {
		// Only one of the three comparisons can be true, so one radio ends up selected; for
		// example buttonSelectedUpload == IP_BTN selects toIPBtn alone.
		deviceBtn.setSelection(buttonSelectedUpload == DEVICE_BTN);
		toIPBtn.setSelection(buttonSelectedUpload == IP_BTN);
		fsBtn.setSelection(buttonSelectedUpload == FS_BTN);
		byte1.setText(bytesUpload[0]);
		byte2.setText(bytesUpload[1]);
		byte3.setText(bytesUpload[2]);
		byte4.setText(bytesUpload[3]);
		secRadio.setSelection(signalKindUpload == SECONDS);
		singalRadio.setSelection(signalKindUpload == PERMANENT);
		secText.setText(secondsUpload);

		fsPathText.setText(pathTextUpload);

	}

	private void loadDownloadDialog() {
		deviceBtn.setSelection(buttonSelectedDownload == DEVICE_BTN);
		toIPBtn.setSelection(buttonSelectedDownload == IP_BTN);
		fsBtn.setSelection(buttonSelectedDownload == FS_BTN);
		byte1.setText(bytesDownload[0]);
		byte2.setText(bytesDownload[1]);
		byte3.setText(bytesDownload[2]);
		byte4.setText(bytesDownload[3]);
		secRadio.setSelection(signalKindDownload == SECONDS);
		singalRadio.setSelection(signalKindDownload == PERMANENT);
		secText.setText(secondsDownload);
		fsPathText.setText(pathTextDownload);

	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		// Radio buttons fire selection events both when they gain and when they lose selection, so
		// all three states are read instead of the source. The combo is enabled only for device,
		// the octets only for IP, the identification controls for either, and the path and browse
		// button only for the file system.
		if (obj == deviceBtn || obj == fsBtn || obj == toIPBtn) {
			boolean isToDeviceSelected = deviceBtn.getSelection();
			boolean isToIPSelected = toIPBtn.getSelection();
			boolean isFSSelected = fsBtn.getSelection();

			devicesCombo.setEnabled(isToDeviceSelected);

			ipComposite.setEnabled(isToIPSelected);
			deviceIdentificationlabel.setEnabled(isToDeviceSelected || isToIPSelected);
			byte1.setEnabled(isToIPSelected);
			byte2.setEnabled(isToIPSelected);
			byte3.setEnabled(isToIPSelected);
			byte4.setEnabled(isToIPSelected);
			byte1label.setEnabled(isToIPSelected);
			byte2label.setEnabled(isToIPSelected);
			byte3label.setEnabled(isToIPSelected);

			secRadio.setEnabled(isToDeviceSelected || isToIPSelected);
			secText.setEnabled(isToDeviceSelected || isToIPSelected);

			secLabel.setEnabled(isToDeviceSelected || isToIPSelected);
			singalRadio.setEnabled(isToDeviceSelected || isToIPSelected);
			identificationButton.setEnabled(isToDeviceSelected || isToIPSelected);

			fsPathText.setEnabled(isFSSelected);
			browseBut.setEnabled(isFSSelected);
		}

		// Either signal radio toggles the seconds text and label together; reading secRadio alone
		// covers both sources.
		if (obj == secRadio || obj == singalRadio) {
			boolean issecRadio = secRadio.getSelection();
			secText.setEnabled(issecRadio);
			secLabel.setEnabled(issecRadio);
		}

		if (obj == browseBut) {
			FileDialog dialog = new FileDialog(shell, browseDialogType);

			// For upload, the selected panel's name is offered as the default file name.
			if (parentDialog instanceof UploadProjectDialog) {
				if (((UploadProjectDialog)parentDialog).selectedPanel != null) {
					dialog.setFileName(((UploadProjectDialog)parentDialog).selectedPanel.getName());
				} 
			}
			
			dialog.setFilterExtensions(filterExtensions);
			// open returns null on cancel, which leaves the current path untouched.
			String res = dialog.open();
			if (res != null) {
				fsPathText.setText(res);
			}
		}

		// Identification goes through exec, so the shell is locked during the call and any
		// exception is logged.
		if (obj == identificationButton) {
			exec(IDENTIFY, null);
		}

		if (obj == devicesCombo) {
			// Remembers the pick so later reinitDevices calls reselect it after the combo is
			// rebuilt.
			newSelectedDevice = devicesCombo.getText();
		}
	}

	/**
	 * getTargetIP reports its own error and returns null. In seconds mode the secText content is
	 * parsed as a whole number; modifyText keeps it digits only, and an empty field makes parseInt
	 * throw NumberFormatException, which reaches exec's catch and is logged.
	 */
	private void identify() {
		String ip = getTargetIP();
		if (ip == null)
			return;
		if (secRadio.getSelection()) {
			String value = secText.getText();
			int sec = Integer.parseInt(value);
			BoardUtil.identify(ip, sec);
		} else {
			BoardUtil.identify(ip);
		}
	}

	/**
	 * REGISTERED adds a board, UNREGISTERED removes one, and LAN_DISCONNECTED clears everything.
	 * Other values are ignored.
	 */
	@Override
	public void comfortPanelChanged(BJEBoard board, int eventType) {
		switch (eventType) {
		// A board whose IP_ADDRESS is already in the list for its type is ignored, so repeated
		// registrations add nothing.
		case ComfortPanelTracker.REGISTERED:
			if (board.getPType() == Types.P9) {
				for (BJEBoard b : panels9) {
					if (b.IP_ADDRESS.equals(board.IP_ADDRESS)) {
						return;
					}
				}
			} else {
				for (BJEBoard b : panels12) {
					if (b.IP_ADDRESS.equals(board.IP_ADDRESS)) {
						return;
					}
				}
			}

			// For upload, the board always joins its list, but the combo shows it only when its
			// type equals the selected panel's type; with no selected panel, only the list
			// changes.
			if (parentDialog instanceof UploadProjectDialog) {

				Types boardPanelType = board.getPType();
				if (boardPanelType == Types.P9) {
					panels9.add(board);
				} else {
					panels12.add(board);
				}

				IPanel selectedPanel = ((UploadProjectDialog)parentDialog).selectedPanel;

				if (selectedPanel != null) {
					Types selectedPanelType = selectedPanel.getPanelType();

					if (boardPanelType == selectedPanelType) {
						devicesCombo.add(board.DESCRIPTION_TEXT);
						// setData keyed by the description stores the friendly name, which
						// selectedDevice reads back; the "PanelType" key holds the size of the
						// last board written.
						devicesCombo.setData(board.DESCRIPTION_TEXT, board.FRIENDLY_NAME);
						devicesCombo.setData("PanelType", boardPanelType.getPanelSize());

						if (selectedPanel != null) {
							String name = selectedPanel.getName();
							if (name != null) {
								// Picks the board whose friendly name best matches the panel name.
								selectedDevice(name, selectedPanelType);
							}
						}
					}
					if (boardPanelType == selectedPanelType) {
						reinitDevices(selectedPanelType);
					}
				}
			} else {

				// Parent dialog is not an upload dialog

				Types boardPanelType = board.getPType();
				if (boardPanelType == Types.P9) {
					panels9.add(board);
				} else {
					panels12.add(board);
				}
				// Download has no panel filter, so the combo is rebuilt from both lists.
				reinitDevices();

			}
			break;

		case ComfortPanelTracker.UNREGISTERED:

			Types boardPanelType = board.getPType();
			if (boardPanelType == Types.P9) {
				// List.remove matches by equals against the stored boards; the combo entry is
				// removed by its description text when present.
				panels9.remove(board);
			} else {
				panels12.remove(board);
			}

			int indx = devicesCombo.indexOf(board.DESCRIPTION_TEXT);
			if (indx != -1) {
				devicesCombo.remove(board.DESCRIPTION_TEXT);
				System.out.println(devicesCombo.getItemCount());
			}

			break;

		case ComfortPanelTracker.LAN_DISCONNECTED:
			// A lost LAN clears the combo and both lists; boards reappear only through new
			// REGISTERED events.
			devicesCombo.removeAll();
			panels9.clear();
			panels12.clear();
			break;

		}
	}

	/**
	 * Last accepted all-digit seconds text, restored as soon as a non-digit shows up.
	 */
	private String secOldText;

	@Override
	public void modifyText(ModifyEvent me) {

		Object src = me.getSource();

		if(src == secText) {
			String changedText = secText.getText();
			int l = changedText.length();
			for(int i = 0;i < l;i++) {
				if(Character.isDigit(changedText.charAt(i)) == false) {
					secText.setText(secOldText);
					secText.setSelection(i);
					return;
				}
			}
			secOldText = changedText;
		}
		
		// Each octet keeps its last accepted text in widget data under "oldValue"; an empty field
		// is accepted and stored as "".
		if(src == byte1 || src == byte2 || src == byte3 || src == byte4) {
			String key = "oldValue";
			Text srcByte = (Text) src;
			String newValue = srcByte.getText();
			if(newValue.equals("")) {
				srcByte.setData(key, "");
				return;
			}
			
			int l = newValue.length();
			boolean isValid = true;
			String msg = null;
			for(int i = 0;i < l;i++) {
				if(Character.isDigit(newValue.charAt(i)) == false) { 
					Object value = srcByte.getData(key);
					if(value != null) {
						srcByte.setText((String) value);
					} else {
						srcByte.setText("");
					}
					srcByte.setSelection(i);
					return;
				}
			}
			// Only digits reach this point and the limit is three characters, so parseInt cannot
			// overflow. Octets two to four allow 0 to 255, the first allows 0 to 223. For example
			// "224" in byte1 gets ip.first.octet and "256" in byte2 gets ip.any.octet; "256" in
			// byte1 fails both checks and the first-octet message wins because it is assigned
			// later.
			int v = Integer.parseInt(newValue);
			if((v > 255) && (src != byte1)) {
				isValid = false;
				msg = Messages.getString("ip.any.octet");
			} 
			
			if((v > 223) && (src == byte1)) {
				isValid = false;
				msg = Messages.getString("ip.first.octet");
			}
			
			if (!isValid) {
				ParametersObject params = new ParametersObject();
				// uploadPath carries the message text to the INVALID_IP_ERR handler.
				params.uploadPath = msg;
				Object obj = srcByte.getData(key);
				if(obj != null) {
					srcByte.setText((String) obj);
				} else {
					srcByte.setText("");
				}
				MessageHandler.handleMessage(MessageHandler.INVALID_IP_ERR, params);
				return;
			}
			srcByte.setData(key, newValue);
			// After three accepted digits, focus jumps to the next field with its text selected;
			// the fourth field keeps focus.
			if(l == 3) {
				for(int i = 0;i < 4;i++) {
					if(array[i] == src) {
						if(i != 3) {
							array[i+1].selectAll();
							array[i+1].setFocus();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Unregistering stops tracker events from reaching the disposed combo.
		BoardTrackerGUIAdapter.removeListener(this);
	}

/////////////////////////////////////////////////////////////////////////////////
///////////////////////////  UPLOAD METHODS  ////////////////////////////////////

	public void upload(IPanel panel) {
		
		if(panel == null) {
			MessageDialog.openErrorDialog(
					shell, 
					Messages.getString("project.upload.no.selected.panel.error.title"), 
					Messages.getString("project.upload.no.selected.panel.error.message")
				);
			return;
		}

		if (deviceBtn.getSelection() || toIPBtn.getSelection()) {
			// Upload to board
			String ip = getTargetIP();
			if (ip == null)
				return;

			// A typed IP of an unknown board gives null here, and the type and name checks are
			// then skipped.
			BJEBoard board = BoardStorageService.getBoardByIP(ip);
			if (null != board) {
				if(board.getPType() != panel.getPanelType()) {
					MessageDialog.openErrorDialog(shell, Messages.getString("error.msg.upload"), Messages.getString("error.failed.upload")+" "+ip+"! "+Messages.getString("panel.size.incorrect"));
					return;
				}
				// A name mismatch asks for confirmation only when
				// ProgramOptionsDialog.SHOW_RENAME_DIALOG_ON_UPLOAD is set; otherwise the upload
				// goes on.
				if (!panel.getName().equals(board.FRIENDLY_NAME)) {
					if (ProgramOptionsDialog.SHOW_RENAME_DIALOG_ON_UPLOAD) {
						String s = Messages.getString("project.upload.rename.dialog.msg") + "\n";
						String s1 = Messages.getString("name.of.panel") + " " + panel.getName() + "\n";
						String s2 = Messages.getString("name.of.board") + " " + board.FRIENDLY_NAME + "\n";
						int result = new RenameWarningDialog(  shell, 
																Messages.getString("project.upload.rename.dialog.title"), 
																s+s1+s2).open();
						// Upload continues only when the rename dialog returns OK_PRESSED.
						if (result != RenameWarningDialog.OK_PRESSED)
							return;
					} 
				}
			}
			
			// Truncate over-long panel names to 64 characters
			if(panel.getName().length()>64){
				// Example: a 70-character name keeps characters 0 to 63. The board's FRIENDLY_NAME
				// takes the new name too, and the selected combo item is rewritten with
				// DESCRIPTION_TEXT.
				String newName = panel.getName().substring(0, 64);
				panel.setName(newName);
				if (board != null) {
					board.FRIENDLY_NAME = newName;
					int selIndex = devicesCombo.getSelectionIndex();
					if (selIndex != -1) {
						devicesCombo.setItem(selIndex, board.DESCRIPTION_TEXT);
					}
				}
				
			}
			
			String taskName = Messages.getString("progress.upload.msg");
			new ProgressDialog(ProgressDialog.UPLOAD_TO_BOARD, taskName);
			ProgressDialog.setMax(400);
			// This refers to the same object as panel, so the truncated name is what gets checked
			// and uploaded.
			IPanel copy_of_selected_panel = panel;
			// A failed check returns after the progress dialog is already open; exec's finally
			// then calls ProgressDialog.done.
			if (doConsistencyCheck(copy_of_selected_panel) == false)
			{
				return;
			}
			BoardUtil.uploadToBoard(ip, copy_of_selected_panel);
		} else {
			String path = fsPathText.getText();
			// Only an empty path is rejected at this point.
			if (path.equals("")) {
				MessageDialog.openErrorDialog ( shell,
												Messages.getString("project.upload.no.selected.file.error.title"),
												Messages.getString("project.upload.no.selected.file.error.message")
											);
				return;
			}
			
			String taskName = Messages.getString("progress.upload.msg");

			new ProgressDialog(ProgressDialog.UPLOAD_TO_FS, taskName);
			ProgressDialog.setMax(200);
			IPanel copy_of_selected_panel = panel;
			if (doConsistencyCheck(copy_of_selected_panel) == false)
			{
				return;
			}
			BoardUtil.uploadToFS(path, copy_of_selected_panel);
		}		
	}

/////////////////////////////////////////////////////////////////////////////////
/////////////////////////////  DOWNLOAD METHODS //////////////////////////////////

	public void download() {
		// Progress opens before the target is resolved; if getTargetIP returns null, exec's
		// finally calls ProgressDialog.done.
		if (deviceBtn.getSelection() || toIPBtn.getSelection()) {
			new ProgressDialog(ProgressDialog.DOWNLOAD_FROM_BOARD, Messages.getString("project.download.progress"));
			ProgressDialog.setMax(300);
			String ip = getTargetIP();
			if (ip == null)
				return;
			BoardUtil.downloadFromBoard(ip);
		} else { // Download from the file system
			new ProgressDialog(ProgressDialog.DOWNLOAD_FROM_FS, Messages.getString("project.download.progress"));
			ProgressDialog.setMax(200);
			String path = fsPathText.getText();
			if (path.equals("")) {
				// An empty path is reported through MessageHandler rather than an error dialog.
				MessageHandler.handleMessage(MessageHandler.NO_PATH_SPECIFIED_ERR, null);
				return;
			}
			if (validatePanel(path)) {
				BoardUtil.downloadFromFS(path,null, false);
			} else {
				// Rejected projects close the progress dialog here, since no download call
				// follows.
				ProgressDialog.close();
			}
		}
	}

/////////////////////////////////////////////////////////////////////////////////

	private boolean validatePanel(String path) {
		// The extension test is case-sensitive, so "name.CP" is rejected. ConfigUtils then
		// decides: OK returns true, INCORRECT and UNSUPPORTED show different messages, and any
		// other status returns false without a message.
		if(path.endsWith(".cp") || path.endsWith(".zip")) {
			int state = ConfigUtils.validateCPProject(path);
			switch(state) {
			case ConfigUtils.PROJECT_STATUS_OK:
				return true;
			case ConfigUtils.PROJECT_STATUS_INCORRECT:
				MessageDialog.openErrorDialog(
						shell, 
						Messages.getString("constant.error"), 
						Messages.getString("error.download.project.incorrect")
				);
				return false;
			case ConfigUtils.PROJECT_STATUS_UNSUPPORTED:
				MessageDialog.openErrorDialog(
						shell, 
						Messages.getString("constant.error"), 
						Messages.getString("error.download.projectversion.incorrect")
				);
				return false;
			}
			return false;
		} else {
			MessageDialog.openErrorDialog(
					shell, 
					Messages.getString("constant.error"), 
					Messages.getString("error.download.project.incorrect")
			);
			return false;
		}
	}


	/**
	 * In device mode the combo text is looked up by description in BoardStorageService to get its
	 * IP_ADDRESS. Otherwise the four octets are joined with dots, and any exception from the
	 * IPAddress constructor counts as an invalid address and reports ip.four.bytes. Every failure
	 * shows a message and returns null.
	 */
	private String getTargetIP() {
		if (deviceBtn.getSelection()) {
			String key = devicesCombo.getText();
			if (key.equals("")) {
				MessageHandler.handleMessage(MessageHandler.NO_BOARD_SELECTED_ERR, null);
				return null;
			}
			return BoardStorageService.getBoardByDescription(key).IP_ADDRESS;
		}
		
		// read IP
		StringBuffer sb = new StringBuffer( 15 );
		sb.append( byte1.getText() );
		sb.append( "." );
		sb.append( byte2.getText() );
		sb.append( "." );
		sb.append( byte3.getText() );
		sb.append( "." );
		sb.append( byte4.getText() );
		String ip = sb.toString();
		
		try {
			new IPAddress(ip);
		} catch (Exception e) { // Incorrect
			ParametersObject params = new ParametersObject();
			params.uploadPath = Messages.getString("ip.four.bytes");
			MessageHandler.handleMessage(MessageHandler.INVALID_IP_ERR, params);
			return null;
		}
		return ip;
	}

	/**
	 * A null result passes. The first error entry with a non-blank message blocks the upload with
	 * CONSISTENCY_CHECK_ERR. Warnings and blank-message errors are ignored.
	 */
	private boolean doConsistencyCheck(IPanel panel_to_check)
	{
		Vector<ConsistencyCheckError> check_errors = ConsistencyChecker.checkPanel(panel_to_check);
		if (check_errors != null)
		{
			for (int i = 0; i<check_errors.size(); i++)
			{
				boolean isError = (check_errors.elementAt(i)).isError;
				if (isError)
				{
					String msg = (check_errors.elementAt(i)).message;
					if ( (msg != null) && !(msg.trim().equals("")))
					{
						// The handler gets no parameters, so the failing entry's message is not
						// passed along.
						MessageHandler.handleMessage(MessageHandler.CONSISTENCY_CHECK_ERR, null);
						return false;
					}
				}
			}
		}
		return true;
	}
/////////////////////////////////////////////////////////////////////////////////

	
	public void exec(int id, ParametersObject params) {
		try {

			lockDialog();

			switch (id) {
			case IDENTIFY:
				identify();
				break;
			case UPLOAD:
				ProjectAction.setInUpload(true);

				upload(params.panelToUpload);
				ProjectAction.setInUpload(false);
				saveCurrentStateUpload();
				break;
			case DOWNLOAD:
				ProjectAction.setInDownload(true);

				download();
				ProjectAction.setInDownload(false);
				saveCurrentStateDownload();
				break;
			}

		} catch (Throwable exc) {
			// Any Throwable, Errors included, is logged with the id and params instead of
			// propagating, so callers of exec never see it.
			Activator.log(Status.ERROR, getClass().getName() + " exec() id: " + id + " params: " + params, exc);
		} finally {
			if (id == UPLOAD) {
				ProjectAction.setInUpload(false);
			} else if (id == DOWNLOAD) {
				ProjectAction.setInDownload(false);
			}
			unlockDialog();
			ProgressDialog.done();
			if(IS_OPERATION_SUCCESSFUL) {
				// The static flag is cleared before disposing, so the next dialog does not close
				// itself at once.
				IS_OPERATION_SUCCESSFUL = false;
				if (parentDialog instanceof UploadProjectDialog) {
					((UploadProjectDialog)parentDialog).dispose();
				}
				if (parentDialog instanceof DownloadProjectDialog) {
					((DownloadProjectDialog)parentDialog).dispose();
				}
			}
		}
	}

	/**
	 * Disables the whole shell under a wait cursor; unlockDialog reverses both, and exec pairs the
	 * two through finally.
	 */
	private void lockDialog(){
		GuiUtil.setCursor(SWT.CURSOR_WAIT);
		shell.setEnabled(false);
	}

	private void unlockDialog(){
		GuiUtil.setCursor(SWT.CURSOR_ARROW);
		shell.setEnabled(true);
	}

	private void saveCurrentStateUpload() {
		// If neither device nor IP is selected, the file-system choice is stored.
		if(deviceBtn.getSelection()) {
			buttonSelectedUpload = DEVICE_BTN;
		} else if(toIPBtn.getSelection()) {
			buttonSelectedUpload = IP_BTN;
		} else {
			buttonSelectedUpload = FS_BTN;
		}

		if(secRadio.getSelection()) {
			signalKindUpload = SECONDS;
		} else {
			signalKindUpload = PERMANENT;
		}
		bytesUpload[0] = byte1.getText();
		bytesUpload[1] = byte2.getText();
		bytesUpload[2] = byte3.getText();
		bytesUpload[3] = byte4.getText();
		secondsUpload = secText.getText();
		// The device is remembered only when a pick or restore set newSelectedDevice; otherwise ""
		// means nothing is reselected next time.
		if (newSelectedDevice != null) {
			selectedDeviceUpload = newSelectedDevice;
		} else {
			selectedDeviceUpload = "";
		}
		pathTextUpload = fsPathText.getText();
	}

	private void saveCurrentStateDownload() {
		// Same as saveCurrentStateUpload, but writing the download fields.
		if(deviceBtn.getSelection()) {
			buttonSelectedDownload = DEVICE_BTN;
		} else if(toIPBtn.getSelection()) {
			buttonSelectedDownload = IP_BTN;
		} else {
			buttonSelectedDownload = FS_BTN;
		}

		if(secRadio.getSelection()) {
			signalKindDownload = SECONDS;
		} else {
			signalKindDownload = PERMANENT;
		}
		bytesDownload[0] = byte1.getText();
		bytesDownload[1] = byte2.getText();
		bytesDownload[2] = byte3.getText();
		bytesDownload[3] = byte4.getText();
		secondsDownload = secText.getText();
		if (newSelectedDevice != null) {
			selectedDeviceDownload = newSelectedDevice;
		} else {
			selectedDeviceDownload = "";
		}
		pathTextDownload = fsPathText.getText();
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		Object obj = e.getSource();
		if(obj == byte1 || obj == byte2 || obj == byte3 || obj == byte4) {
			if(e.character == '.') { 
				Text src = (Text)obj;
				String text = src.getText();
				
				if(text.equals("")) {
					return;
				}

				for(int i = 0;i < array.length;i++) {
					if(obj == array[i]) {
						if(i != 3) {
							array[i+1].selectAll();
							array[i+1].setFocus();
							return;
						}
					}
				}
				
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Not used
	}

	/**
	 * Rebuilds the combo for ptype, then scans the stored friendly names with isBetter and stops
	 * at an exact match. The best match is selected only when the user's pick is missing or not in
	 * the combo. Example: name "Lobby" with items "lobby panel" then "Lobby" picks "lobby panel"
	 * first, then replaces it with the exact "Lobby" and stops.
	 */
	public void selectedDevice(String name, Types ptype) {
		String best = null;
		int bestIndex = -1;
		
		reinitDevices(ptype);
		
		for (int i=0;i<devicesCombo.getItemCount();i++) {
			String friendlyName = (String)devicesCombo.getData(devicesCombo.getItem(i));
			if (isBetter(name, best, friendlyName)) {
				best = friendlyName;
				bestIndex = i;
				if (best.equals(name)) {
					break;
				}
			}
		}
		if (newSelectedDevice == null || devicesCombo.indexOf(newSelectedDevice) == -1) {
			if (best != null) {
				devicesCombo.select(bestIndex);
			}
		}
	}

	/**
	 * Clears the combo and refills it from one list; every non-P9 type uses panels12.
	 */
	private void reinitDevices(Types type) {
		devicesCombo.removeAll();
	
		if(type == Types.P9) {
			reinitDevices(panels9);
		} else {
			reinitDevices(panels12);
		}
	}
	
	/**
	 * Download view: panels9 boards first, then panels12.
	 */
	private void reinitDevices() {
		
		devicesCombo.removeAll();
		
		reinitDevices(panels9);
		reinitDevices(panels12);
	}
	
	/**
	 * Appends without clearing, so callers clear the combo first. With no pick yet, the remembered
	 * device text is selected if present and adopted as newSelectedDevice; otherwise the current
	 * pick is reselected if it is still listed.
	 */
	private void reinitDevices(List<BJEBoard> devices) {
		
		for (BJEBoard board : devices) {
			devicesCombo.add(board.DESCRIPTION_TEXT);
			devicesCombo.setData(board.DESCRIPTION_TEXT, board.FRIENDLY_NAME);
			devicesCombo.setData("PanelType", board.getPType().getPanelSize());
		}
		
		if (newSelectedDevice == null) {
			synchronized (devicesCombo) {
				int index = -1;
				if (dialogType == UPLOAD_DIALOG) {
					index = devicesCombo.indexOf(selectedDeviceUpload);
				} else if (dialogType == DOWNLOAD_DIALOG) {
					index =  devicesCombo.indexOf(selectedDeviceDownload);
				}
				if (index != -1) {
					devicesCombo.select(index);
					newSelectedDevice = devicesCombo.getText();
				}
			}
		} else {
			int index = devicesCombo.indexOf(newSelectedDevice);
			if (index != -1) {
				devicesCombo.select(index);
			}
		}
	}
	
	/**
	 * Ranking of a candidate against the current best: an exact match always wins; a
	 * case-insensitive match wins unless best already matches that way; once best matches
	 * case-insensitively nothing else wins. Otherwise a case-insensitive prefix wins if there is
	 * no best yet, or if test starts with name exactly and best does not. Example with name
	 * "Hall": "hallway" wins over null, then "Hall 2" beats "hallway".
	 */
	private boolean isBetter(String name, String best, String test) {
		if (name.equals(test)) {
			return true;
		}
		if (name.equalsIgnoreCase(test)) {
			return !name.equalsIgnoreCase(best);
		}

		if (name.equalsIgnoreCase(best)) {
			return false;
		}

		String _name = name.toLowerCase();
		String _test = test.toLowerCase();

		if (_test.startsWith(_name)) {
			if (best == null) {
				return true;
			}
			if (!best.startsWith(name) && test.startsWith(name)) {
				return true;
			}
		}

		return false;
	}
	
}
