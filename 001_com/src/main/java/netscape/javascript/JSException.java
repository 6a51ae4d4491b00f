/*
 * Unchecked exception that carries a script error message out to Java callers.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String msg, String source, int lineNo, String lineSource, int tokenOffset) {
        // Puts the script location details into the one message string.
        this(msg + " [file='" + source + "' line=" +  lineNo + " source='" + lineSource + "' tokIndex=" + tokenOffset);
    }

    public JSException(String msg) {
        super(msg);
    }

    public JSException() {
        super();
    }
}
