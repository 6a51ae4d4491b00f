/*
 * Turns integer message codes into localized dialogs for upload, download, connection and project
 * errors, plus the two success notices. handleMessage switches on the code and calls one private
 * builder per case. Each builder reads its title and body text through Messages.getString. Some
 * builders also look up the board by its IP in BoardStorageService and put its description into
 * the body. Every builder ends in openInformationDialog, which makes sure the dialog opens on the
 * workbench display thread. The two success builders also set the shared
 * CommonOperations.IS_OPERATION_SUCCESSFUL flag to true before the dialog opens.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.util.ParametersObject;
import com.zennotec.ipp.impl.core.dialogs.CommonOperations;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A central class to handle messages generated mainly from IPP. The messages
 * are constant values and are generated from one place
 */
public class MessageHandler {
    /** message constants start from here */
    public static final int UPLOAD_SUCCESSFUL_MSG = 0;
    /**
     * Codes 0 to 9 are handled in one block; 11 and 12 are the panel type and size codes further
     * down. No constant uses 10, so handleMessage shows nothing for it.
     */
    public static final int UPLOAD_TO_BOARD_FAILED_ERR = 1;
    public static final int UPLOAD_TO_FS_FAILED_ERR = 2;

    public static final int NO_CONNECTION_TO_BOARD_ERR = 3;
    public static final int NO_BOARD_SELECTED_ERR = 4;
    public static final int CONSISTENCY_CHECK_ERR = 5;
    public static final int NO_PATH_SPECIFIED_ERR = 6;
    public static final int DOWNLOAD_FROM_FS_FAILED_ERR = 7;
    public static final int DOWNLOAD_SUCCESSFUL_MSG = 8;
    public static final int DOWNLOAD_FROM_BOARD_FAILED_ERR = 9;
    /**
     * The numbering goes on at 13 because 11 and 12 are taken by the panel type and size codes
     * declared below. A new code must not reuse any value already in the switch, or it would not
     * compile.
     */
    public static final int UPLOAD_NO_SPACE_ERR = 13;
    public static final int READ_ONLY_PROJECT_ERR = 14;
    public static final int LOGIN_TO_BOARD_FAILED_ERR = 15;
    public static final int INVALID_IP_ERR = 16;
    public static final int UPLOAD_TO_BOARD_FAILED_INCOMPAT_VER = 17;
    /**
     * Despite having no _ERR suffix, this code opens the download error dialog for an empty zip.
     */
    public static final int EMPTY_DOWNLOAD_PANEL_ZIP = 18;
    
    public static final int NO_SPACE_ON_HARDDISK_ERR = 19;
    
    /**
     * Codes 20 to 22 share the "project.download.error" title with the other download failures.
     * They differ only in the body text.
     */
    public static final int DOWNLOAD_FAILED_INCOMPL_CONFIG               = 20;
    public static final int DOWNLOAD_FS_FAILED_MISSING_PLUGINS           = 21;
    public static final int DOWNLOAD_BOARD_FAILED_MISSING_PLUGINS        = 22;

    /**
     * different error codes
     */
    public static final int UPLOAD_TO_BOARD_FAILED_ERR_PANEL_TYPE = 11;
    /**
     * These values fall inside the range 0 to 22 used by the other constants. Any value that gets
     * a case must stay unique.
     */
    public static final int UPLOAD_TO_BOARD_FAILED_ERR_PANEL_SIZE = 12;

    /**
     * Method to handle messages
     */
    public static void handleMessage(int msg_code, ParametersObject paramObj) {
        // There is no default branch, so an unknown code such as 10 or 23 returns quietly with no
        // dialog. paramObj is read only for codes 1, 3, 9, 11, 12, 15, 16 and 17. A caller may
        // pass null for the other codes without failing here.
        switch (msg_code) {
        case UPLOAD_SUCCESSFUL_MSG:
            uploadSuccessfulMessage();
            break;

        // Cases that take paramObj build a text that names the board by its IP, or, for
        // INVALID_IP_ERR, use text supplied by the caller.
        case UPLOAD_TO_BOARD_FAILED_ERR:
            uploadToBoardFailedMessage(paramObj);
            break;

        case UPLOAD_TO_FS_FAILED_ERR:
            uploadToFSFailedMessage();
            break;

        case NO_CONNECTION_TO_BOARD_ERR:
            noConnectionToBoardException(paramObj);
            break;

        case NO_BOARD_SELECTED_ERR:
            noBoardSelectedErr();
            break;

        case CONSISTENCY_CHECK_ERR:
            consistencyCheckErr();
            break;

        case NO_PATH_SPECIFIED_ERR:
            noPathSpecifiedErr();
            break;

        case DOWNLOAD_FROM_FS_FAILED_ERR:
            downloadFromFSFailedErr();
            break;

        case DOWNLOAD_SUCCESSFUL_MSG:
            downloadSuccessfulMsg();
            break;

        case DOWNLOAD_FROM_BOARD_FAILED_ERR:
            downloadFromBoardFailedError(paramObj);
            break;

        // Codes 11 and 12 begin the same way as UPLOAD_TO_BOARD_FAILED_ERR. They then add a
        // sentence giving the panel type or size as the reason.
        case UPLOAD_TO_BOARD_FAILED_ERR_PANEL_TYPE:
            uploadToBoardFailedPanelTypeMessage(paramObj);
            break;

        case UPLOAD_TO_BOARD_FAILED_ERR_PANEL_SIZE:
            uploadToBoardFailedPanelSizeMessage(paramObj);
            break;

        case UPLOAD_NO_SPACE_ERR:
            uploadNoSpaceErr();
            break;

        case READ_ONLY_PROJECT_ERR:
            readOnlyProjectErr();
            break;

        case LOGIN_TO_BOARD_FAILED_ERR:
            loginToBoardFailedErr(paramObj);
            break;

        case INVALID_IP_ERR:
            invalidIPErr(paramObj);
            break;

        case UPLOAD_TO_BOARD_FAILED_INCOMPAT_VER:
            incompatibleBoardVersion(paramObj);
            break;

        // paramObj is handed on here, but emptyDownloadPanelZip never reads it. The dialog text is
        // fixed.
        case EMPTY_DOWNLOAD_PANEL_ZIP:
            emptyDownloadPanelZip(paramObj);
            break;
            
        case NO_SPACE_ON_HARDDISK_ERR:
            noSpaceonHarddiskErr();    
            break;
            
        case DOWNLOAD_FAILED_INCOMPL_CONFIG:
            downloadFailedIncompleteConfiguration();
            break;
            
        case DOWNLOAD_FS_FAILED_MISSING_PLUGINS:
            downloadFSFailedMissingPlugins();   
            break;
            
        case DOWNLOAD_BOARD_FAILED_MISSING_PLUGINS:
            downloadBoardFailedMissingPlugins();   
            break;
        }
    }
    
    /**<b>Error Message: Incomplete Project configuration</b>*/
    private static void downloadFailedIncompleteConfiguration() {
        String title = Messages.getString( "project.download.error" ); 
        String msg   = Messages.getString( "project.download.failed.incompl.config" );
        openInformationDialog( title, msg );
    }
    
    /**<b>Error Message: Missing plugins, file system download failed</b>*/
    private static void downloadFSFailedMissingPlugins() {
        String title = Messages.getString( "project.download.error" ); 
        String msg1   = Messages.getString( "project.download.fs.failed" );
        String msg2   = Messages.getString( "project.download.missing.plugins" ); 
        // The two localized parts are joined with a newline, so the dialog shows the general file
        // system failure on the first line and the missing plugins note on the second.
        openInformationDialog( title, msg1 + "\n" + msg2 ); 
    }

    /**<b>Error Message: Missing plugins, Board download failed</b>*/
    private static void downloadBoardFailedMissingPlugins() {
        String title = Messages.getString( "project.download.error" ); 
        String msg1   = Messages.getString( "project.download.board.failed" );
        String msg2   = Messages.getString( "project.download.missing.plugins" ); 
        // Same layout as the file system variant: board failure on the first line, missing plugins
        // on the second.
        openInformationDialog( title, msg1 + "\n" + msg2 );
    }
    
    /**<b>Error Message: no space on harddisk</b>*/
    private static void noSpaceonHarddiskErr() {
        String title = Messages.getString( "create.new.project.error" ); //$NON-NLS-1$
        String msg = Messages.getString( "create.new.project.no.space.msg" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: invalid IP</b>*/
    private static void invalidIPErr(final ParametersObject paramObj) {
        final String title = Messages.getString( "ip.invalid" ); //$NON-NLS-1$
        // The body is not a localized key. It is the caller's paramObj.uploadPath string shown as
        // is, so paramObj must be non-null and that field must hold the text to display.
        final String msg = paramObj.uploadPath;

        openInformationDialog( title, msg );
    }

    /**<b>Error Message: Login to board failed</b>*/
    private static void loginToBoardFailedErr(final ParametersObject paramObj) {
        String title = Messages.getString( "login.failed.title" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( Messages.getString( "login.failed.to" ) );
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: read only project</b>*/
    private static void readOnlyProjectErr() {
        String title = Messages.getString( "project.save.failed" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.readonly.save" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: No space for upload</b>*/
    private static void uploadNoSpaceErr() {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.upload.nospace.error" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: No path specified to save downloaded file</b>*/
    private static void noPathSpecifiedErr() {
        String title = Messages.getString( "constant.error" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.download.pathmissing" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: file system download failed</b>*/
    private static void downloadFromFSFailedErr() {
        String title = Messages.getString( "project.download.error" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.download.fs.failed" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Info Message: project download successful</b>*/
    private static void downloadSuccessfulMsg() {
        // The flag is set before the dialog opens, so it is already true when the dialog shows and
        // stays true after handleMessage returns. No method in this class sets it back to false.
        CommonOperations.IS_OPERATION_SUCCESSFUL = true;
        String title = Messages.getString( "project.download.title" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.download.successful" ); //$NON-NLS-1$
        openInformationDialog( title, msg );

    }

    /**<b>Error Message: project download failed</b>*/
    private static void downloadFromBoardFailedError(final ParametersObject paramObj) {
        String title = Messages.getString( "project.download.error" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        // The "download.from" prefix is always added here, unlike in the login message. The board
        // details or a single space follow, then the IP, then " " and the "download.failed" text.
        buffer.append( Messages.getString( "download.from" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip ); 
        buffer.append( " " + Messages.getString( "download.failed" ) );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );

    }

    /**<b>Error Message: upload to file system failed</b>*/
    private static void uploadToFSFailedMessage() {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        String msg = Messages.getString( "error.failed.zip" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Info Message: upload successful</b>*/
    private static void uploadSuccessfulMessage() {
        // Like the download success path, this marks the shared operation as successful before
        // showing the information dialog.
        CommonOperations.IS_OPERATION_SUCCESSFUL = true;
        String title = Messages.getString( "info.upload.title" ); //$NON-NLS-1$
        String msg = Messages.getString( "info.upload.message" ); //$NON-NLS-1$    
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: upload to board failed</b>*/
    private static void uploadToBoardFailedMessage(final ParametersObject paramObj) {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        // The "error.failed.upload" prefix is always present. Only the board description and IP
        // label depend on whether the lookup found a board.
        buffer.append( Messages.getString( "error.failed.upload" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );

    }

    /**<b>Error Message: upload to board failed due to invalid panel type</b>*/
    private static void uploadToBoardFailedPanelTypeMessage(final ParametersObject paramObj) {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        buffer.append( Messages.getString( "error.failed.upload" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip ).append( ". " );
        buffer.append( Messages.getString( "error.failed.upload.panelType" ) );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: upload to board failed due to invalid panel size</b>*/
    private static void uploadToBoardFailedPanelSizeMessage(final ParametersObject paramObj) {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        buffer.append( Messages.getString( "error.failed.upload" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        // Same build as the panel type message; only the last localized key differs.
        buffer.append( ip ).append( ". " );
        buffer.append( Messages.getString( "error.failed.upload.panelSize" ) );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: incompatible board version</b>*/
    private static void incompatibleBoardVersion(final ParametersObject paramObj) {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        // The version mismatch text comes first, then the board description or a space, then the
        // IP. Nothing follows the address.
        buffer.append( Messages.getString( "error.incompatible.cp.version" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );

    }

    /**<b>Error Message: empty download zip</b>*/
    private static void emptyDownloadPanelZip(final ParametersObject paramObj) {
        // paramObj is accepted only to match the dispatch call. Title and body are both fixed
        // keys.
        String title = Messages.getString( "error.msg.download" ); //$NON-NLS-1$
        String msg = Messages.getString( "error.msg.download.empty.zip" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: consistency check failed</b>*/
    private static void consistencyCheckErr() {
        String title = Messages.getString( "project.upload.consistency.check.error.title" ); //$NON-NLS-1$
        String msg = Messages.getString( "project.upload.consistency.check.error.message" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: No connection to board</b>*/
    private static void noConnectionToBoardException(final ParametersObject paramObj) {
        String title = Messages.getString( "connection.error" ); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer( 40 );
        // Board text is built as in the upload failures, with the connection failure prefix placed
        // before the board details.
        buffer.append( Messages.getString( "error.msg.failed.connect" ) );
        String ip = paramObj.ip;
        BJEBoard board = BoardStorageService.getBoardByIP( ip );
        if ( board != null ) {
            buffer.append( "\n'" );
            buffer.append( board.DESCRIPTION_TEXT );
            buffer.append( "',\n" );
            buffer.append( Messages.getString( "upload.constant.ip.address" ) );
            buffer.append( ":  " );
        } else {
            buffer.append( " ");
        }
        buffer.append( ip );
        String msg = buffer.toString();
        buffer = null;
        openInformationDialog( title, msg );
    }

    /**<b>Error Message: No board selected when uploading</b>*/
    private static void noBoardSelectedErr() {
        String title = Messages.getString( "error.msg.upload" ); //$NON-NLS-1$
        String msg = Messages.getString( "upload.error.no.device.selected" ); //$NON-NLS-1$
        openInformationDialog( title, msg );
    }

    /**
     * Public entry point that is also used outside handleMessage. It can be called from any
     * thread, and the dialog always opens on the workbench display thread.
     */
    public static void openInformationDialog(final String title, final String msg) {
        // Compares the calling thread with the display's UI thread. When they match, the dialog is
        // opened directly instead of being queued.
        if ( Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread() ) {
            MessageHandler.openInformationDialog0( title, msg );
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    MessageHandler.openInformationDialog0( title, msg );
                }
            };
            
            // syncExec runs the runnable on the UI thread and blocks this thread until it
            // finishes. The caller therefore continues only after openInformationDialog0 has
            // returned.
            PlatformUI.getWorkbench().getDisplay().syncExec( runnable );
        }
    }

    private static void openInformationDialog0(final String title, final String msg) {
        // Runs only on the display thread through openInformationDialog. The active workbench
        // window's shell is used as the dialog parent.
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        MessageDialog.openInformationDialog( shell, title, msg );
    }
}
