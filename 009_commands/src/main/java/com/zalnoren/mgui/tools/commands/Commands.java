package com.zalnoren.mgui.tools.commands;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides pluggable commands for the Command Shell that are useful for development,
 * debug and analyze of applications that uses mGUI packages.<br> 
 * The implemented commands are: <br>
 * <li>minimize/min - calls Env. setDesktopState(DESKTOP_MINIMIZED).
 * <li>restore/res - calls Env.setDesktopState(DESKTOP_RESTORED)
 * <li>recycledump/rd - dumps the stored empty instances 
 *                      in the mGUI Recycler.
 * <li>recycleclear/rc - clears the mGUI Recycler.
 * <li>recycleset/rset - sets max fields on the recycler.
 * <li>recycleenable/re - sets enable field on the recycler.
 * <li>nativememory/mem - dumps the current java and native memory.
 * <li>imgdebug/imgd - executes the image debug environment commands ('clear'/'dump').
 */
public class Commands implements PluggableCommands {
  //the command descriptions that can be invoked
  //this commands
  CommandInfo[] commands;
  //refference to the java runtime
  protected static Runtime rt = Runtime.getRuntime();
  
  /////////////////////////////////////////////////////////////////////////////////////////
  //constants

  //the name of the interface
  public static final String MGUI_PLUGGABLE_COMMANDS =
    "com.zalnoren.util.pcommands.PluggableCommands";

  //debug flag
  private static boolean DEBUG = Boolean.getBoolean("mgui.debug");
  
  /////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Creates new instace of the pluggable command.
   */
  public Commands() {
    // The array is filled here so getGroupName, getGroupHelpMessage and getCommandsInfo work
    // before the service is registered.
    initCommands();
  }

  /**
   * Initialize the commands that can be executed.
   */
  private void initCommands() {
    // The size must equal the number of entries filled below. An empty slot would throw
    // NullPointerException in checkCommand.
    commands = new CommandInfo[8];
    
    //CommandInfo(String []names, String description, String[] params)
    
    //minimize command
    String[]names = {"minimize", "min"};
    String help = "Minimizes the mGUI Environment. Shortcut: min";
    String[]params = {""};
    commands[0] = new CommandInfo(names,help, params);
    
    //restore command
    names = new String[]{"restore", "res"};
    help = "Restores the mGUI Environment. Shortcut: res";
    params = new String[]{""};
    commands[1] = new CommandInfo(names,help, params);
    
    //recyclerdump command
    names = new String[]{"recycledump", "rd"};
    help = "Dump info for stored empty instances in mGUI Recycler. Shortcut: rd";
    params = new String[]{""};
    commands[2] = new CommandInfo(names,help, params);
    
    //recycle clear command
    names = new String[]{"recycleclear", "rc"};
    help = "Clear all stored empty instances in mGUI Recycler this also call System Garbage Collector. Shortcut: rc";
    params = new String[]{""};
    commands[3] = new CommandInfo(names,help, params);
    
    //recycle set command
    names = new String[]{"recycleset", "rset"};
    help = "Set new capacaty for class <Class name> <max>. Shortcut: rset";
    params = new String[]{""};
    commands[4] = new CommandInfo(names,help, params);
    
    //recycle enable command
    names = new String[]{"recycleenable", "re"};
    help = "Enable or disable recycler <true/false>. Shortcut: re";
    params = new String[]{""};
    commands[5] = new CommandInfo(names,help, params);
    
    //get the native memory
    names = new String[]{"nativememory", "mem"};
    help = "Dump java and native memory. Shortcut: mem";
    params = new String[]{""};
    commands[6] = new CommandInfo(names,help, params);
    
    //the imgdebug
    names = new String[]{"imgdebug", "imgd"};
    help = "imgdebug <'clear'/'dump'> Executes custom Env commands for debuging images. Shortcut: imgd";
    params = new String[]{""};
    commands[7] = new CommandInfo(names,help, params);
  }
  
  /**
   * Check whether command with <code>commandName</code> is implemented.
   * 
   * @param commandName the name of the command
   * @return the index of the command in the <code>commands</code> array 
   *         if there is no command with such name the method returns -1
   */
  protected int checkCommand(String commandName) {
    // Input is lowercased so "MIN" and "min" both match. The stored names are all lowercase, so
    // they must stay that way. A null name throws here.
    commandName = commandName.toLowerCase();
    
    // The returned index is the case number in executeCommand, so the order of this array must
    // match those cases, 0 to 7.
    for(int i = 0, length = commands.length; i < length; i++) {
      String []names = commands[i].getNames();
      
      for(int j = 0; j < names.length; j++) {
        if(commandName.equals(names[j])) {//checking for the shorts
          return i;
        }
      }
    }
    
    return -1;
  }

  /**
   * Execute the command.
   */
  public void executeCommand(String commandName, String[]args, PrintStream stream) {
    // This default marks success. It starts with "Command", so the check at the end never prints
    // it. DEBUG is read once when the class loads, but the Activator reads mgui.debug on each
    // call.
    String message = "Command '" + commandName + "' completed successfully";
    
    switch(checkCommand(commandName)) {
    case -1:
      message = "No such command!";
      break;
    case 0://minimize
      try {
        Env.getShared().setDesktopState(Env.DESKTOP_MINIMIZED);
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 1://restore
      try {
        Env.getShared().setDesktopState(Env.DESKTOP_RESTORED);
      } catch(Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 2://recycledump
      try {
        recyclerDump(stream);
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 3://recycleclear
      try {
        Recycler.clearStoredClasses();
        // The used figure is total minus free heap bytes, read after the gc request. It may still
        // include garbage the collector has not yet reclaimed.
        System.gc();
        stream.println("Used memory is: " + (rt.totalMemory() - rt.freeMemory()));
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 4://recycleset
      try {
        // A null args array throws here and falls to the outer Throwable handler.
        if(args.length != 2) {
          message = "Error occured while executing command '" +
                      commandName +
                      "' : reuqired 2 parameters";
        } else {
          String cn = args[0];
          String maxSt = args[1];
          
          try {
            // Needs a fully qualified class name. Only an unknown class or a non-integer max gets
            // a specific message. Other failures from setClassCapacity reach the outer handler.
            Class clazz = Class.forName(cn);
            int max = Integer.parseInt(maxSt);
            
            Recycler.setClassCapacity(clazz, max);
          } catch (ClassNotFoundException cnf) {
            message = "Error occured while executing command '" +
                      commandName +
                      "' : no such class " + cn;
          } catch (NumberFormatException nfe) {
            message = "Error occured while executing command '" +
                      commandName +
                      "' : invalid integer " + maxSt;
          }
        }
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 5://recycleenable
      try {
        if(args.length != 1) {
          message = "Error occured while executing command '" +
                      commandName +
                      "' : reuqired 1 parameter";
        } else {
          String command = args[0].toLowerCase();
          
          if(command.equals("true")) {
            Recycler.setEnabled(true);
            stream.println("Recycler is enabled.");
          } else if(command.equals("false")) {
            // Stored instances are dropped before disabling, so a disabled recycler holds nothing.
            Recycler.clearStoredClasses();
            Recycler.setEnabled(false);
            stream.println("Recycler has been emptied and now is disabled. ");
          } else {
            message = "Invalid parameter must be true or false for command '" +
                       commandName + "'";
          }
        }
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 6://get the native memory
      try {
        String res  = "Overlay do not support this command!";
        
        Object result = Env.getShared().execEnvCommand("EC_GET_MEM_USAGE");
              
        // Any non-String result, null included, keeps the "not supported" text.
        if(result != null && result instanceof String) {
          res = (String) result;
        }
        
        stream.println(res);
      } catch (Throwable t) {
        if(DEBUG) {
          t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
      }
      break;
    case 7: //the imgdebug
    	try {
    		final String CLEAR = "clear";
    		final String DUMP = "dump";
    		
    		if(args.length != 1) {
    			message = "Error occured while executing command '" +
					  commandName +
					  "' : reuqired 1 parameter 'clear' or 'dump'";
    		} else {
    			Env env = Env.getShared();
    			
    			// Lowercased before comparing with CLEAR and DUMP, so "Dump" is accepted too.
    			String op = args[0].toLowerCase();
    			if(op.equals(CLEAR)) {
    				//call the env command to execute the operation
    				env.execEnvCommand("EC_IMG_CLEAR");
    			} else if(op.equals(DUMP)) {
    				//call the env command to execute the operation
    				env.execEnvCommand("EC_IMG_DUMP");
    			} else {
    				// Printed directly. message stays at its success value, so nothing more is
    				// printed after it.
    				stream.println("Invalid operation supported 'clear' or 'dump'.");
    			}
    		}
    	} catch (Throwable t) {
    		if(DEBUG) {
        	t.printStackTrace();
        }
        message = "Error occured while executing command '" + commandName + "' : " + t.getMessage();
    	}
    	break;
    }
    
    // Only error texts are printed. Every error begins with "Error", "No such" or "Invalid", so a
    // successful command prints nothing beyond its own output.
    if (!message.startsWith("Command")) {
      stream.println(message);
    }
  }

  /**
   * Gets the human readable help for the pluggable commands.
   */
  public CommandInfo[] getCommandsInfo() {
    return commands;
  }

  /**
   * Returns the help message for this group of commands.
   */
  public String getGroupHelpMessage() {
    return "Holds the pluggable commands of the mGUI Library";
  }

  /**
   * Gets the group name of the pluggable commands.
   */
  public String getGroupName() {
    return "mgui";
  }
  
  /**
   * This method gets the data from the mGUI Recycler and prints it
   * sorted by key, one line per key with its max and size values.
   * 
   * @param out the <code>PrintStream</code> where the data will
   *        be written
   */
  private void recyclerDump(PrintStream out) {
    //get the entire info
    Hashtable recyclerInfo = Recycler.getFullInfo();
    
    // Each value is an int[] read as {max, size}.
    if(recyclerInfo.size() == 0) {
      out.println("Recycler is empty.");
    } else {
      //needed for sorting
      Vector vt = new Vector(recyclerInfo.size());
      
      //find the longest key
      int max = 0;
      //the longest value
      int maxMax = 0;
      
      //initialize the vector dat that needs to be sorted
      for(Enumeration e = recyclerInfo.keys(); e.hasMoreElements();) {
        String k = (String) e.nextElement();
        
        if(k.length() > max) {
          max = k.length();
        }
        
        //now see for the length of the max if is bigger than the previous one
        int[] v = (int[]) recyclerInfo.get(k);
        // Only positive max values widen the column, so maxMax starts at 0 and stays 0 if all are
        // 0 or negative.
        if(v[0] > maxMax) {
          maxMax = v[0];
        }
        
        vt.addElement(k);
      }
      
      //convert to integer and check the length of the string
      maxMax = ("" + maxMax).length();
      
      //sort
      for(int i = 0; i < vt.size()-1; i++) {
        for(int j = i+1; j < vt.size(); j++) {
          String str1 = (String) vt.elementAt(i);
          String str2 = (String) vt.elementAt(j);
          
          if(str1.compareTo(str2) > 0) {
            vt.setElementAt(str2, i);
            vt.setElementAt(str1, j);
          }
        }
      }
      
      //print
      for(int i = 0; i < vt.size(); i++) {
        String key = (String) vt.elementAt(i);
        int[] val = (int[]) recyclerInfo.get(key);
        
        // Pads both columns. With keys "a" and "abc", "a" gets 2 spaces. With max values 7 and
        // 1024, 7 gets 3 spaces before " size:".
        out.println(key + getSpaces(max - key.length()) + " max: " + val[0] + getSpaces(maxMax - ("" + val[0]).length()) +
                    " size:" + val[1]);
      }
      
      recyclerInfo.clear();
    }
  }
  
  /**
   * Gets a string of the given number of spaces.
   * 
   * @param count how many spaces
   * @return the string of spaces
   */
  private String getSpaces(int count) {
    // A negative count gives an empty string. For example, "-5" is 2 characters but the width is
    // only 1 when the other max values are single digits.
    if(count < 0) {
      return "";
    }
    
    String res = "";
    
    for(int i = 0; i < count; i++) {
      res += " ";
    }
    
    return res;
  }
}
