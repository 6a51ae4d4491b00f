package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.MimeObject;
import com.zalnoren.mbs.impl.browser.core.MimeSupport;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.FileManager;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/*******************************************************************************
 * Class ApplicationParser is a parser for every file
 * which is not an HTML document, image, animation, sound or applet.
 * This parser just downloads the file and it can open
 * the file with the program configured for its MIME type.
 */

public class ApplicationParser 
 implements Parser
{

	/**
	 * -1 before construction, 0 once constructed, 1 after parse() has finished, whatever the
	 * outcome.
	 */
	private int parserState = -1;

    private WindowImpl frame;
    private MimeObject mime;
    private InputStream inStream;
    private volatile boolean mustStop;
    private File tempFileName;	// name of file to download in
    private String urlString;
    private Process process;    
    private boolean shouldOpen;
	
    /*Used for debugging only.*/
    public static final boolean DUMP = Boolean.getBoolean("browser.parser.exceptions");
    public static final boolean DEBUG = Boolean.getBoolean("browser.download.debug");
	/**
	 * The property is read on every call, so downloads can be switched off while the parser
	 * exists.
	 */
	public boolean downloadDisabled()
	{
		return Boolean.getBoolean("browser.download.disable");
	}
    
	/**
	 * Stays -1 for non-HTTP connections, and also when the server sends no Content-Length, because
	 * getContentLength() returns -1 then.
	 */
	private int totalLength = -1;
	private int readedLength = 0;
	
	/**
	 * Constructs the parser, initalize it.
     * Initialize URL, MIME object and URL connection to read from.
     * Formulates name of file to be downloaded in.
	 * @param frame is a frame to dowload in.
	 * @param conn is the connection to read from.
	 * @param mime is a MIME object, which stores information about
	 * mime type.
	 * @param shouldOpen whether to run the parsed data or not.
	 */
	public ApplicationParser (WindowImpl frame,
            URLConnection conn,
            MimeObject mime, boolean shouldOpen) 
    throws IOException
    {
		parserState = 0;
		mustStop = false;
		this.frame = frame;        
		this.mime = mime;        
		// The view is told a download is starting even when downloads are disabled. In that case
		// the stream and file stay null, and saveData() returns before touching them.
		frame.getBrowserView().downloadStarting();
		if (downloadDisabled())
		{
			return;
		}
        inStream = conn.getInputStream();
        if (conn instanceof HttpURLConnection) {
        	totalLength = ((HttpURLConnection)conn).getContentLength();  
        }                 
        this.shouldOpen = shouldOpen;
        
	    File directory = FileManager.getFile(AdvancedPanel.getDownloadAddress(frame.getBrowserView().getContext()));
	    if (!directory.exists())
	    {
	    	// Only the last path element is created, and the result is not checked. Any failure
	    	// shows up when saveData() opens the output file.
	    	directory.mkdir();
	    }            
        ParseURL parsedURL = frame.getParsedURL();        
        urlString = parsedURL.toString();        
        String filename = parsedURL.getPath();
        if (filename.length() == 0)
        {
        	filename = urlString;
        }
        /*Unify path separator*/
        filename = filename.replace('\\', '/');
        // Keeps only the last segment. For example "/dir/a\b.zip" becomes "b.zip" once separators
        // are unified.
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        filename = MimeSupport.addExtensionToName(filename, mime);
	    tempFileName = FileManager.getFile(AdvancedPanel.getDownloadAddress(frame.getBrowserView().getContext()), filename);             
    }
    
    /**
     * Read data from stream and write it on disk.
     * Run the configured program on the downloaded file if requested.
     */
	public void parse () 
    throws IOException
    {
        // false when stopped, disabled, without a stream, or on any I/O error while opening or
        // writing.
        boolean saved = saveData (inStream);
        parserState = 1;
        frame.setFinisedParsing(!mustStop, false, true);
        
        if (!mustStop && saved)
        {
            frame.getBrowserView().setDefaultStatus("Downloaded in: "+tempFileName);
        }

        // The program starts only when the file was completely written. A stop or failure never
        // launches it.
        if(shouldOpen) {
            if (saved)
            {
                runFile();
            }
        }
    }
    
    
	  
	/**
	 * @see com.zalnoren.mbs.impl.browser.core.parser.Parser#getParseState()
	 */
	public int getParseState() {
		return parserState;
	}
 
	/*
     * Returns whether the parser has been told to stop.
     */
	public boolean isStopped() {
		return mustStop;
	}

	/**
	 * @see com.zalnoren.mbs.impl.browser.core.parser.Parser#mustStop()
	 */
	public void mustStop() {
		mustStop = true;
	}

    // save data form the stream to the file on disk
    private boolean saveData (InputStream stream) {
        if (mustStop)
		{
            return false;
		}
        if (downloadDisabled())
        {
        	if (DEBUG)
    		{
    			System.out.println("Ignore download");
    		}
        	return false;
        }
        if (DEBUG)
		{
			System.out.println("Start downloading");
		}
        if (stream == null) return false;
        FileOutputStream out;
        try 
        { 
        	out = new FileOutputStream(tempFileName); 
        }
        catch (IOException e) {
            frame.getBrowserView().setDefaultStatus("Cannot download program, because "+e);
            if (DUMP) e.printStackTrace();
            return false;
        }
        // Data is copied in 10240-byte chunks, and the status is refreshed after every chunk.
        int block_size = 10240;
        byte buf[] = new byte[block_size];
        int read;
        try {
            do
            {
                read = stream.read(buf);
                if (read != -1)
                {
                    out.write(buf, 0, read);
                    readedLength+=read;
                }
                // The percentage is shown only when the total is known. For example 5120 of 10240
                // bytes gives 50%.
                frame.getBrowserView().setDefaultStatus("Loading "+readedLength+" / "+totalLength+
                		" bytes ( "+(totalLength > 0 ? (long)readedLength * 100 /totalLength : 0)+"% ) "+ "of "+ tempFileName.getName());
            }while(!mustStop && read != -1);
         
            // A stop mid-transfer leaves the partial file on disk and reports it as not saved.
            if (mustStop) return false;
            return true;
        }
        catch (IOException e) {
            frame.getBrowserView().setDefaultStatus("Cannot download program, because "+e);
            if (DUMP) e.printStackTrace();
            return false;
        }           
        finally
        {
        	try 
            {
        		// Closes the connection stream as well as the file. Close errors are only printed
        		// when DUMP is set.
        		stream.close();
        		out.close();
            }
            catch (IOException e) 
            {
                if (DUMP) e.printStackTrace();
            }  
        }
    }
    
    // start the configured program on the file which has just been downloaded
    private void runFile () throws IOException {
        // Each element becomes a separate argument, so the parameters string reaches the program
        // as one argument and is not split on spaces.
        String pars[] = new String[3];
        pars[0] = mime.getProgramLocation();
        pars[1] = mime.getProgramParameters();
        pars[2] = tempFileName.getAbsolutePath();
        if (DEBUG) System.out.println("starting program "+pars[0]+" with arguments: "+pars[1]+" with file "+pars[2]);
        process = Runtime.getRuntime().exec(pars);
        frame.getBrowserView().setDefaultStatus("Started program " + pars[0]);
        try {
            // Blocks the parsing thread until the program exits. An interrupt simply stops the
            // wait.
            process.waitFor();
        }
        catch (InterruptedException e) {
            return;
        }
    }
}
