/*
 * Parses a textual condition into a tree of Expression nodes and evaluates it against an IObject.
 * The constructor trims the text, and parse either splits it into two bracketed sub-expressions
 * joined by an operator or hands it to parseSimple. parseSimple handles a leading unary operator,
 * a "left operator rest" chain or a lone constant. setExpectedType gives each constant its type;
 * "${...}" constants are resolved at evaluation time through a MetaDataManager descriptor or the
 * config tree searched by getConfigNode and extractValue, and "@{...}" ones through system
 * properties. Operator nodes pass their children to Operator.evaluate.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.impl.core.Activator;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

public class Expression {

    // The operation we can perform.
    private Operator op;
    // If op is unary then right is the condition
    // to be checked. If op is non-unary then
    // left and right are the two conditions
    // that will be checked
    private Expression left;
    private Expression right;
    // If this expression contains a standalone condition
    // then no left, right or op are present, but the constant
    // is set.
    private Object constant;
    // The expression type(it is an integer value or a string or a config value?)
    private ConstType type;

    /**
     * INT and DOUBLE constants already hold the parsed number, STRING holds the text without
     * surrounding quotes, CONFIG keeps the full "${...}" text, and SYS_PROP holds only the key
     * between "@{" and "}".
     */
    enum ConstType {
        INT, DOUBLE, STRING, CONFIG, SYS_PROP
    }

    /**
     * raw must be non-null and not blank, since parse reads its first character; each operand
     * becomes a child Expression built through this constructor.
     */
    public Expression(String raw) {
        parse(raw.trim());
    }

    public String toString() {
        if (constant != null) {
            return constant.toString();
        } else {
            return (left != null ? left.toString() : "") + ' ' +
                    (op != null ? op.toString() : "NULL OPERATOR!") + ' ' + (right != null ? right.toString() : "");
        }
    }

    /**
     * Parses exp anew on every call, then evaluates with metadata descriptors allowed in
     * resolution.
     */
    public static Object evaluate(String exp, IObject obj) {
        Expression e = new Expression(exp);
        return e.evaluate(obj);
    }

    Object evaluate(IObject obj) {
        return evaluate(obj, true);
    }

    /**
     * usePdInResolve only affects a CONFIG constant at this node; it is not passed to op.evaluate.
     * Other constants are returned as stored, so "3" yields Integer 3 and "3.5" yields Double 3.5.
     */
    Object evaluate(IObject obj, boolean usePdInResolve) {
        Object res = null;
        if (constant != null) {
            switch (type) {
                case CONFIG : res = resolve((String) constant, obj, usePdInResolve);
                                break;
                case SYS_PROP: res = resolveSystemProperty((String) constant);
                                break;
                default: res = constant;
            }
        } else {
            res = op.evaluate(left, right, obj);
        }

        return res;
    }

    /**
     * A CONFIG constant must resolve to a Boolean, or a RuntimeException is thrown. Any other
     * constant goes through Boolean.valueOf of its text, so only "true" in any letter case gives
     * true and numbers give false. Operator nodes must return a Boolean.
     */
    boolean booleanValue(IObject obj) {
        boolean res = false;
        if (constant != null) {
            if (type == ConstType.CONFIG) {
                Object o = resolve((String) constant, obj);
                if (o == null) {
                    throw new RuntimeException("Failed to find property: " + constant);
                }
                if (!(o instanceof Boolean)) {
                    throw new RuntimeException("Bad value for property: " + constant + " : " + o);
                }
                res = (Boolean) o;
            } else {
                String boolS = constant.toString();
                res = Boolean.valueOf(boolS);
            }
        } else {
            res = (Boolean) op.evaluate(left, right, obj);
        }

        return res;
    }

    /**
     * INT constants are returned directly. A CONFIG value that is not already an Integer is parsed
     * from its text, so "12" gives 12 while "1.5" raises "Non-integer expression". DOUBLE, STRING
     * and SYS_PROP constants are always rejected.
     */
    int integerValue(IObject obj) {
        int res = -1;
        if (constant != null) {
            if (type == ConstType.INT) {
                res = (Integer) constant;
            } else if (type == ConstType.CONFIG) {
                try {
                    Object o = resolve((String) constant, obj);
                    if (o == null) {
                        throw new RuntimeException("Failed to find property: " + constant);
                    }
                    if (!(o instanceof Integer)) {
                        res = Integer.parseInt(resolve((String) constant, obj).toString());
                    } else {
                        res = (Integer) o;
                    }
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Non-integer expression");
                }
            } else {
                throw new RuntimeException("Non-integer expression");
            }
        } else {
            res = (Integer) op.evaluate(left, right, obj);
        }

        return res;
    }

    /**
     * Only a CONFIG constant has a node; its two leading characters and closing brace are
     * stripped, so "${ panel.size }" becomes "panel.size".
     */
    ConfigNode findNode(IObject obj) {
        if (type != ConstType.CONFIG) {
            return null;
        }
        String path = (String) constant;
        // remove the match ${...}
        path = path.substring(2, path.length() - 1).trim();
        return PropertyDescriptorImpl.findConfigNode(obj, path);
    }

    /**
     * Works in two passes. The first decides whether a '(' at position 0 wraps the whole text. The
     * second finds up to two top-level bracket groups inside that wrapper, ignoring brackets
     * within double quotes. For "((a > 3) AND (b > 4))" the groups are "(a > 3)" and "(b > 4)",
     * and the text between them, "AND", is looked up as the operator.
     */
    private void parse(String raw) {
        // Get rid of any unnecessary brackets
        // See if there is a left expression
        boolean hasBrackets = raw.charAt(0) == '(';
        // The nesting depth for inner brackets.
        int brCount = 0;
        // This looks for unnecessary brackets like:
        // ((((a > 3) OP (b > 4))))
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == '(') {
                brCount++;
            } else if (raw.charAt(i) == ')') {
                brCount--;
                // When the bracket at position 0 closes before the end and another '(' follows, as
                // in "(a > 3) AND (b > 4)", it does not wrap everything and the text is scanned as
                // is.
                if ((hasBrackets) && (brCount == 0) &&
                        (raw.indexOf('(', i) > 0)) {
                    hasBrackets = false;
                }
            }
        }
        // A wrapper that is still set must be closed by the last character.
        if ((hasBrackets) && (raw.charAt(raw.length() - 1) != ')')) {
            throw new IllegalArgumentException("Bad input format: " + raw);
        }
        int brackets = 0;
        // The bounds of the left expression
        int startLeft = -1;
        int endLeft = -1;
        // The bounds of the right expression
        int startRight = -1;
        int endRight = -1;

        boolean inQuotes = false;
        // With a wrapper, the scan skips the first and last characters so that groups are found
        // one level inside.
        int endRaw = hasBrackets ? raw.length() - 1 : raw.length();
        for (int i = hasBrackets?1:0; i < endRaw; i++) {
            if (raw.charAt(i) == '"') {
                inQuotes = !inQuotes;
            }
            if (!inQuotes) {
                if (raw.charAt(i) == '(') {
                    if ((++brackets) == 1) {
                        if (startLeft == -1) {
                            startLeft = i;
                        } else if ((endLeft != -1) && (startRight == -1)) {
                            startRight = (startRight == -1) ? i : startRight;
                        } else if (endLeft == -1) {
                            throw new IllegalArgumentException("Unexpected '(' at: " + i + " in " + raw);
                        }
                    }
                } else if (raw.charAt(i) == ')') {
                    brackets--;
                    if (brackets < 0) {
                        throw new IllegalArgumentException("Unexpected ')' at: " + i + " in " + raw);
                    }
                    // Returning to depth zero ends the left group until a right group has started;
                    // after that it ends the right group.
                    if (brackets == 0) {
                        if (startRight == -1) {
                            endLeft = i;
                        } else {
                            endRight = i;
                        }
                    }
                }
            }
        }
        if (inQuotes) {
            throw new IllegalArgumentException("Bad format, quotes not closed: " + raw);
        }

        if ((startLeft != -1) && (startRight != -1)) {
            left = new Expression(raw.substring(startLeft, endLeft + 1));
            right = new Expression(raw.substring(startRight, endRight + 1));
            op = Operator.valueOfStringOp(raw.substring(endLeft + 1, startRight).trim());
        } else {
            // Without two groups, the text minus any wrapper is treated as a simple expression.
            parseSimple(raw.substring(hasBrackets?1:0, endRaw).trim());
        }
    }

    /**
     * Takes the first unary Operator, in declaration order, whose text prefixes s, and parses the
     * remainder as right. Otherwise the first token is the left operand: a double-quoted string,
     * or the text up to the first space after position 0. The next space-delimited token must name
     * an operator, and everything after it is parsed recursively, so "a X b Y c" groups as a, X,
     * then "b Y c".
     */
    private void parseSimple(String s) {
        // Check for a leading unary operator
        Operator[] ops = Operator.values();
        Operator unary = null;
        for (Operator o : ops) {
            if ((o.isUnary()) && (s.startsWith(o.stringValue()))) {
                unary = o;
                break;
            }
        }
        if (unary != null) {
            op = unary;
            right = new  Expression(s.substring(unary.stringValue().length()).trim());
        } else {
            int leftExpStart = 0;
            int leftExpEnd = -1;
            boolean quoted = false;
            if (s.charAt(0) == '"') {
                // search for the end of the quote.
                leftExpEnd = s.indexOf('"', 1);
                if (leftExpEnd == -1) {
                    throw new IllegalArgumentException("Bad format, expected closing quote for: " + s);
                }
                quoted = true;
            } else {
                leftExpEnd = s.indexOf(' ', 1);
            }

            // A token with no following space, or whose closing quote or space is the last
            // character, means the whole string is one constant. For "\"abc\"" leftExpEnd becomes
            // 4 and the constant is abc.
            if ((leftExpEnd == -1) || (leftExpEnd == s.length() - 1)) {
                leftExpEnd = s.length() - (quoted ? 1 : 0);
                // no operator, so the entire string is just a constant to be evaluated.
                constant = s.substring(quoted ? leftExpStart + 1 : leftExpStart, leftExpEnd);
                setExpectedType();
                // The "@{" and "}" wrapper is removed here, while CONFIG constants keep theirs for
                // resolve and findNode to strip.
                if (type == ConstType.SYS_PROP) {
                    constant = ((String) constant).substring(2, ((String) constant).length() - 1).trim();
                }
                return;
            }

            // A quoted left operand keeps its quotes so the child parses it as a quoted constant.
            left = new Expression(s.substring(leftExpStart, quoted ? leftExpEnd + 1 : leftExpEnd));
            int pos = quoted ? (leftExpEnd + 1) : leftExpEnd;
            // supposed to be a space, search for the next non-space character
            while (s.charAt(pos) == ' ') {
                pos++;
            }
            // The operator must be followed by a space and a right operand, so a text such as "a
            // X" fails here.
            int nextSpace = s.indexOf(' ', pos);
            if (nextSpace == -1) {
                throw new IllegalArgumentException("Bad format, expected space near: " + pos + " at " + s);
            }
            // Now search for the end of the operator string, we only have simple operators here, these don't have parameters.
            op = Operator.valueOfStringOp(s.substring(pos, nextSpace).trim());
            if (op == null) {
                throw new IllegalArgumentException("Bad format, expected operator near: " + pos + " at " + s);
            }
            right = new Expression(s.substring(nextSpace + 1).trim());
        }
    }

    /**
     * Wrappers are checked before numbers, so "${1}" is CONFIG rather than INT. Integer is tried
     * before Double, so "7" becomes Integer 7 and "7.0" becomes Double 7.0; anything else stays a
     * String.
     */
    private void setExpectedType() {
        String val = (String) constant;
        if ((val.startsWith("${")) && (val.endsWith("}"))) {
            type = ConstType.CONFIG;
        } else if ((val.startsWith("@{")) && (val.endsWith("}"))) {
            type = ConstType.SYS_PROP;
        } else {
            try {
                constant = Integer.parseInt(val);
                type = ConstType.INT;
            } catch (NumberFormatException nfe) {
                try {
                    constant = Double.parseDouble(val);
                    type = ConstType.DOUBLE;
                } catch (NumberFormatException nfe2) {
                    type = ConstType.STRING;
                }
            }
        }
    }

    static Object resolve(String path, IObject obj) {
        return resolve(path, obj, true);
    }

	/**
	 * Strips the "${" and "}" wrapper and one leading "~". A descriptor from MetaDataManager wins
	 * when usePd is set and it accepts obj. Otherwise the dot-separated first segment names a
	 * config node, searched in obj's subtree and then in each ancestor's subtree, and extractValue
	 * walks the remaining segments. For "${panel.group.size}", node "panel" is found, child
	 * "group" is entered and property "size" is read.
	 */
	static Object resolve(String path, IObject obj, boolean usePd) {
		Object res = null;
		path = path.trim();
		path = path.substring(2, path.length() - 1).trim();
		if (path.startsWith("~")) {
			// We move from root.
			path = path.substring(1);
		}
		// See if this is a meta data property for this multi thing
		PropertyDescriptor descriptor = (PropertyDescriptor) MetaDataManager
				.get(path);
		if ((usePd) && (descriptor != null) && (descriptor.isCompatibleObject(obj))) {
			return descriptor.getCurrentValue(obj);
		}
    
		// Now see if there is a config in this, this resembles the XML
		// structure

		StringTokenizer st = new StringTokenizer(path, ".");
		int count = st.countTokens();
		String[] split = new String[count];
		int pos = 0;
		while (st.hasMoreElements()) {
			split[pos++] = st.nextToken();
		}

		ConfigNode objCfg = null;
		IObject root = obj;
		do {
			objCfg = getConfigNode(root, split[0]);
			if (objCfg != null) {
				break;
			}
			root = root.getParent();
		} while (root != null);

		// A missing node is logged, not thrown; the result then stays null unless the descriptor
		// branch applies.
		if (objCfg == null) {
			Activator.log(IStatus.ERROR,
					"[Expression]Could not resolve CFG node: " + path, null);
		}

		// The descriptor is consulted when the node was found on an ancestor that it accepts, or
		// when no node was found at all, in which case getCurrentValue receives null.
		if ((descriptor != null)
				&& ((root == null) || ((obj != root) && (descriptor
						.isCompatibleObject(root))))) {
			res = descriptor.getCurrentValue(root);
		} else {
			// Now see if the value is stored in the own object configuration
			if (objCfg != null) {
				res = extractValue(split, objCfg, 1);
			}
		}

		return res;
	}

    /**
     * A missing property yields an empty string rather than null. A present one becomes an
     * Integer, else a Double, else stays the raw String; "8080" gives Integer 8080.
     */
    private static Object resolveSystemProperty(String key) {
        String res = System.getProperty(key);
        Object result = null;
        if (res == null) {
            return "";
        }
        try {
            result = Integer.parseInt(res);
        } catch (NumberFormatException nfe) {
        }
        if (result == null) {
            try {
                result = Double.parseDouble(res);
            } catch (NumberFormatException nfe) {
            }
        }
        return result == null ? res : result;
    }

    /**
     * An IPanel is asked first. Otherwise the object's own node is matched by name, then its
     * children are searched depth first and the first hit is returned. getNode() must be non-null
     * on every object visited.
     */
    public static ConfigNode getConfigNode(IObject obj, String cfgName) {
        ConfigNode res = null;
        if (obj instanceof IPanel) {
            res = ((IPanel) obj).getNode(cfgName);
            if (res != null) {
                return res;
            }
        }
        if (cfgName.equals(obj.getNode().getName())) {
            res = obj.getNode();
        } else {
            Vector<IObject> children = obj.getChildren();
            if (children != null) {
                for (IObject child : children) {
                    res = getConfigNode(child, cfgName);
                    if (res != null) {
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * The entries from path[start] to the second-to-last name child nodes, and the last entry
     * names the property read on the final node. Every matching child is visited, and the last one
     * decides the result even if it yields null. resolve starts at 1, so a path needs at least two
     * segments.
     */
    public static Object extractValue(String[] path, ConfigNode cfg, int start) {
        Object res = null;
        if (start == (path.length - 1)) {
            res = cfg.getProperty(path[start]);
        } else {
            for (int i = 0; i < cfg.getChildrenCount(); i++) {
                if (cfg.getChildAt(i).getName().equals(path[start])) {
                    res = extractValue(path, cfg.getChildAt(i), start + 1);
                }
            }
        }

        return res;
    }
}
