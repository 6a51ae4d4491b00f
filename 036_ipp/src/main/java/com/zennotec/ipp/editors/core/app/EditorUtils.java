package com.zennotec.ipp.editors.core.app;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.CPResourceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class for editor related operations
 *
 */
public class	EditorUtils
{
	/**
	 * Compares 2 configuration nodes and returns the changes
	 * @param oldNode the old configuration node
	 * @param newNode the new configuration node
	 */
	public static Vector<String>	compareConfigs(ConfigNode oldNode, ConfigNode newNode)
	{
		// collect the changes in a vector of strings
		Vector<String> changes = new Vector<String>();
		Enumeration<String> newProps = newNode.propertyKeys();
		Enumeration<String> oldProps = oldNode.propertyKeys();
		boolean found = false;
		// iterate all the new node properties
		if (newProps != null)
		{
			while (newProps.hasMoreElements())
			{
				//retrieve the new node key
				String newKey = newProps.nextElement();
				// retrieve the new node property
				Object newValue = newNode.getProperty(newKey);
				found = false;
				// iterate the old properties looking for this prop
				oldProps = oldNode.propertyKeys();
				if (oldProps != null)
				{
					while (oldProps.hasMoreElements() && !found)
					{
						//get the property from the old node 
						String propKey = oldProps.nextElement();
						// The value is read by newKey but used only once the keys match, so it is
						// the old node's value for that key.
						Object propValue = oldNode.getProperty(newKey);
						// compare the keys and the values 
						if (newKey.equals(propKey))
						{
							found = true;
							if (!propValue.equals(newValue))
							{
								// add a changes string
								changes.add(getString(newNode, newKey, newValue, "Set Value"));
							}
						}
					}
					// A key that is missing from the old node is reported as set, the same as a
					// changed value.
					if (!found)
					{
						// add a changes type string
						changes.add(getString(newNode, newKey, newValue, "Set Value"));
					}
				}
				else
				{
					// add a changes type string
					changes.add(getString(newNode, newKey, newValue, "Set Value"));
				}
			}
		}
		// iterate all the old node properties
		oldProps = oldNode.propertyKeys();
		// iterate the old node props
		if (oldProps != null)
		{
			while (oldProps.hasMoreElements())
			{
				//retrieve the old node key
				String oldKey = oldProps.nextElement();
				// retrieve the old node property
				Object oldValue = oldNode.getProperty(oldKey);
				found = false;
				// iterate the new nodes props searching for "oldKey"
				newProps = newNode.propertyKeys();
				if (newProps != null)
				{
					while (newProps.hasMoreElements() && !found)
					{
						String propKey = newProps.nextElement();
						if (oldKey.equals(propKey))
						{
							found = true;
						}
					}
					if (!found)
					{
						// add a changes type string
						changes.add(getString(newNode, oldKey, oldValue, "Delete Value"));
					}
				}
				else
				{
					// add a changes type string
					changes.add(getString(newNode, oldKey, oldValue, "Delete Value"));
				}
			}
		}
		// iterate all the children of the node
		int children = newNode.getChildrenCount();
		// Children are matched by name. A matched child is compared recursively, and an unmatched
		// new child is dumped whole as "Set Value".
		for (int i = 0; i < children; i ++)
		{
			// get a child
			ConfigNode newChild = newNode.getChildAt(i);
			// get the corresponding child from the first node
			ConfigNode oldChild = oldNode.getChild(newChild.getName());
			// if it exists call compareConfigs recursively
			if (oldChild != null)
			{
				changes.addAll(compareConfigs(oldChild, newChild));
			}
			else
			{
				changes.addAll(printNode(newChild, "Set Value"));
			}
		}
		// iterate all the children of the old node
		children = oldNode.getChildrenCount();
		// This second pass reports old children with no namesake in the new node as "Delete
		// Value", including all their descendants.
		for (int i = 0; i < children; i ++)
		{
			// get a child
			ConfigNode oldChild = oldNode.getChildAt(i);
			// get the corresponding child from the new node
			ConfigNode newChild = newNode.getChild(oldChild.getName());
			// if it no longer exists record its deletion
			if (newChild == null)
			{
				changes.addAll(printNode(oldChild, "Delete Value"));
			}
		}

		// return the vector of changes
		return changes;
	}
	
	/**
	 * Retrieves a formated string of the config node property 
	 * @param node the node affected
	 * @param key the key of the property
	 * @param value the value of the property
	 * @return a formated string
	 */
	public static String getString(ConfigNode node, Object key, Object value, String operData) 
	{
		// An example is "[Set Value][root.child.key=value]". null keys or values print as "null".
		return "["+operData + "][" + nodePath(node) + "." + key + "=" + value + "]";
	}
	
	//
	// Private function used for the local methods to print node contents
	//
	private static Vector<String> printNode(ConfigNode node, String operData)
	{
		Vector<String> changes = new Vector<String>();

		Enumeration<String> props = node.propertyKeys();

		// iterate all the props of the node
		if (props != null)
		{
			while (props.hasMoreElements())
			{
				//retrieve the new node key
				String newKey = props.nextElement();
				// retrieve the new node property
				Object newValue = node.getProperty(newKey);
				changes.add(getString(node, newKey, newValue, operData));
			}
		}
	
		// recurse all the children			
		int children = node.getChildrenCount();
		for (int i = 0; i < children; i ++)
		{
			// get a child
			ConfigNode child = node.getChildAt(i);
			changes.addAll(printNode(child, operData));
		}

        return changes;
	}
	
	/**
	 * Retrieves the path of a node
	 */
	private static String nodePath(ConfigNode node)
	{
		String result = node.getName();
		// This prefixes ancestor names up to the root. For example, root "a", parent "b" and node
		// "c" give "a.b.c".
		while (node.getParent() != null)
		{
			result = node.getParent().getName() + "." + result;
			node = node.getParent();
		}
		
		return result;
	}
	
	/**
	 * Compares a table of localized properties with the properties stored for the object
	 * @param props the table with pairs of keys and values
	 * @param appl the IObject whose properties are compared
	 * @param manager the resource manager
	 */
	public static Vector<String> compareLocalizedProps(Hashtable<String, String> props,
													   CPResourceManager manager, IObject appl)
	{
		// collect the changes in a vector of strings
		Vector<String> changes = new Vector<String>();
		changes.add("[localization table]");

		UTF8Properties p = CPResourceManager.getProperties(appl);
		// The object's stored properties act as the new side: their keys that are missing from the
		// table, or differ from it, are reported as "Set Value".
		for (Object key : p.keySet())
		{
			String value = (String) p.get(key);
			
			if (props.containsKey(key))
			{
				String value1 = props.get(key);
				if (!value.equals(value1))
				{
					changes.add(getString(appl.getNode(), key, value, "Set Value"));
				}
			}
			else
			{
				changes.add(getString(appl.getNode(), key, value, "Set Value"));
			}
		}
			
		for (String key: props.keySet())
		{
			// Table keys that are absent from the stored properties are reported as "Delete
			// Value".
			if (!p.containsKey(key))
			{
				String value = props.get(key);
				changes.add(getString(appl.getNode(), key, value, "Delete Value"));
			}
		}
		
		// Only the header line is present, so nothing changed and an empty vector is returned.
		if (changes.size() == 1)
		{
			changes.remove(0);
		}
		
		return changes;
	}
}
