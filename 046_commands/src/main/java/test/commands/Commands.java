/*
 * Provides a pluggable command group whose one command prints the current desktop's MGUI component
 * tree. The constructor fills the command table. executeCommand maps a name to a table index
 * through checkCommand, and index 0 starts a recursive dumpMGUI from the desktop. Each child level
 * is indented by two more spaces. getSpaces supplies padding so columns line up. dumpTable prints
 * a Hashtable's entries sorted by key, with keys padded to the longest one.
 */
package test.commands;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Commands implements PluggableCommands {
	/**
	 * The position of each entry is the index that checkCommand returns and that the switch in
	 * executeCommand handles.
	 */
	CommandInfo[] commands;
	private String[] names, params;
	private String description;
	protected static Runtime rt = Runtime.getRuntime();

	public Commands() {
		initCommands();
	}

	private void initCommands() {
		commands = new CommandInfo[1];
		// Both aliases are lowercase, which they must be, because checkCommand lowercases only the
		// input; "MGUI" therefore matches index 0.
		names = new String[] { "mgui", "mgui" };
		description = "Dumps All MGUI Components in the Desktop.";
		params = new String[] { "" };
		commands[0] = new CommandInfo(names, description, params);
	}

	/**
	 * Returns the index of the first entry with a name equal to the lowercased command, or -1 when
	 * none matches. A null command throws here, which executeCommand catches.
	 */
	protected int checkCommand(String command) {
		command = command.toLowerCase();
		for (int i = 0, n = commands.length; i < n; i++) {
			final String[] names = commands[i].getNames();
			for (int j = 0, len = names.length; j < len; j++) {
				if (command.equals(names[j]))
					return i;
			}
		}
		return -1;
	}

	public void executeCommand(String command, String[] parameteres,
	PrintStream output) {
		String res = "Command '" + command + "' completed successfully";
		// Any Throwable, including one raised by the desktop or by a null command, is reported on
		// output with its message. The stack trace goes to standard error.
		try {
			int cmd = checkCommand(command);
			switch (cmd) {
				case 0:
					output.println("CurrentDesktop:");
					dumpMGUI(output, Env.getShared().getCurrentDesktop(),"  ");
					break;
				// Reached for the -1 that checkCommand returns on an unknown name.
				default:
					res = "No such command!";
			}

			output.println(res);
		} catch (Throwable e) {
			res = "Error occured while executing command '" + command + "' : "
			+ e.getMessage();
			output.println(res);
			e.printStackTrace();
		}
	}

	public CommandInfo[] getCommandsInfo() {
		return commands;
	}

	public String getGroupHelpMessage() {
		return "Holds the pluggable commands of the Sample Device";
	}

	public String getGroupName() {
		return "cp";
	}

	private void dumpTable(PrintStream output, Hashtable table) {
		Vector names = new Vector(table.size());
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			names.addElement(keys.nextElement());
		}
		int maxStringWidth = maxStringWidth(names);
		sortVector(names);

		for (int i = 0; i < names.size(); i++) {
			Object name = names.elementAt(i);
			String str = name.toString();
			// Example: keys "a" and "abc" give width 3, so "a" prints as "a   = value".
			dump(output, str, maxStringWidth, table.get(name));
		}
	}

	private void dumpVector(PrintStream out, Vector names) {
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			out.println(name);
		}
	}

	/**
	 * Prints onto given output stream in human readable form all MGUI
	 * components under the given one using the specified prefix for each
	 * sub-component (to indicate hierarchical relations)
	 * 
	 */
	private void dumpMGUI(PrintStream out, PComponent comp, String space) {
		if (comp != null) {
			out.print(space);
			StringBuffer info = new StringBuffer(100);
			// A disposed component gets no details, so info stays empty and is padded to the full
			// 100 spaces.
			if (comp.isDisposed())
				out.print("DISPOSED !!!");
			else {
				info
				.append("visible=")
				.append(comp.isVisible() ? "yes" : "NO ")
				.append(", valid=")
				.append(comp.isValid() ? "yes" : "NO")
				.append(", opaque=")
				.append(comp.isOpaque() ? "yes" : "no")
				.append(", validRoot=")
				.append(comp.isValidateRoot() ? "YES" : "no ")
				.append(" flags=")
				.append((Object) comp.getFlags());
				try {
					Rectangle r = comp.getBounds();
					String loc = r.x + ";" + r.y;
					info.append(", at:(").append(loc).append("),");
					// Pads the location to 6 characters so the size column lines up. For example,
					// "5;7" has length 3 and gets 3 spaces; longer locations get none.
					if (loc.length() < 6)
						info.append(getSpaces(6 - loc.length()));
					info.append(" size:").append(r.width).append("x").append(
							r.height);
				} catch (Throwable e) {
					info.append(" BOUNDS error: ").append(e);
				}

			}
			out.print(info);
			// Pads every line to at least 100 characters so the " -> " column aligns. Longer info
			// is printed whole, not cut.
			if (info.length() < 100)
				out.print(getSpaces(100 - info.length()));

			out.println(" -> " + comp);

			// Children are printed depth first after their parent. Null entries print "NULL" at
			// the child indent.
			PComponent[] subs = comp.getComponents();
			if (subs != null) {
				for (int i = 0; i < subs.length; i++) {
					dumpMGUI(out, subs[i], "  " + space);
				}
			}
		} else {
			out.println(space + "NULL");
		}
	}

	/**
	 * Sorts vector of Strings in array by their values by simple Bubble
	 * algorithm.
	 * 
	 * @param strings
	 *            vector with Strings to be sorted
	 */
	private static void sortVector(Vector strings) {
		// For each position i, any later element that sorts lower is swapped in, so position i
		// ends up holding the smallest remaining string. Example: [c,a,b] becomes [a,c,b] when
		// i=0, then [a,b,c] when i=1.
		for (int i = 0; i < strings.size() - 1; i++) {
			for (int j = i + 1; j < strings.size(); j++) {
				// compare the Strings at i'th and j'th position in vector and
				// change them if needed
				Object oi = strings.elementAt(i);
				Object oj = strings.elementAt(j);
				String si = oi.toString();
				String sj = oj.toString();
				if (si.compareTo(sj) > 0) {
					// swap them
					strings.setElementAt(oj, i);
					strings.setElementAt(oi, j);
				}
			}
		}
	}

	/**
	 * Returns the number of chars in longest String in given Vector.
	 * 
	 * @param strings
	 *            vector of String constants; can not be null
	 * @return the width (in characters) of the longest string in 'strings' used
	 *         together with 'getSpaces()' to align the cells properly
	 */
	private static int maxStringWidth(Vector strings) {
		int maxWidth = 0;
		for (int i = 0; i < strings.size(); i++) {
			int currentWidth = strings.elementAt(i).toString().length();
			if (currentWidth > maxWidth)
				maxWidth = currentWidth;
		}
		return maxWidth;
	}

	/**
	 * Pads str to maxStr and limit's decimal text to max characters. Example: limit 42 with max 4
	 * adds 2 spaces.
	 */
	private static void dump(PrintStream output, String str, int maxStr,
	int limit, int max, int size) {
		output.println(str + getSpaces(maxStr - str.length())
		+ " max: " + limit + getSpaces(max - (limit + "").length())
		+ " size:" + size);
	}

	private static void dump(PrintStream output, String key, int maxStr,
	Object value) {
		output.println(key + getSpaces(maxStr - key.length())
		+ " = " + value);
	}

	/**
	 * Zero or a negative num returns an empty string. That is why callers passing a width smaller
	 * than the text get no padding rather than an error.
	 */
	private static String getSpaces(int num) {
		String res = "";
		for (int i = 0; i < num; i++) {
			res += " ";
		}
		return res;
	}

}
