/*
 * Wraps a Rhino Scriptable so that applet code can read, write, remove, evaluate and call
 * JavaScript members through it. Values are converted at the boundary. A Scriptable result comes
 * back wrapped in a new JSObject, NOT_FOUND becomes null, and JSObject arguments are unwrapped
 * before a call. The first wrapper usually comes from getWindow, which looks up the scope that
 * JSAppletDB holds for an applet. Script failures in eval and call surface as JSException.
 */
package netscape.javascript;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;

/**
 * Wrapper for a JavaScript <code>Scriptable</code> object.
 */
public class JSObject {
    /**
     * Read once when the class loads. Boolean.getBoolean is true only if the property holds
     * "true", ignoring case.
     */
    public static final boolean APPLET_DUMP = Boolean.getBoolean("browser.general.applet.exceptions");

    /**
     * The wrapped script object, which is used as both target and start for every access.
     */
    private Scriptable m_jsobject;

    /**
     * Null and NOT_FOUND both become null, and any Scriptable gets a fresh wrapper, so two reads
     * of one object give two distinct JSObject instances. Strings, numbers and other values pass
     * through unchanged.
     */
    private static final Object toJSObject(Object object) {
        if ((object == null) || (object == Scriptable.NOT_FOUND)) {
            return null;
        } else if (object instanceof Scriptable) {
            return new JSObject((Scriptable) object);
        } else {
            return object;
        }
    }

    /**
     * The reverse of toJSObject, applied to values going into script: a JSObject is unwrapped to
     * its Scriptable.
     */
    private static final Object toScriptableObject(Object object) {
        if ((object == null) || (object == Scriptable.NOT_FOUND)) {
            return null;
        } else if (object instanceof JSObject) {
            return ((JSObject) object).m_jsobject;
        } else {
            return object;
        }
    }

    /**
     * Builds a new array and leaves the caller's array as it is. A null array is returned as null.
     */
    private static final Object[] toScriptableObject(Object[] args) {
        if (args == null) {
            return args;
        } else {
            Object[] res = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                res[i] = toScriptableObject(args[i]);
            }

            return res;
        }
    }

    /**
     * Gets the window JSObject that contains the specified Java applet.
     * @param   applet the applet for which a <code>JSObject</code>
     *          is requested
     * @return  the window JSObject that contains this applet
     */
    public static synchronized JSObject getWindow(Applet applet) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: getWindow :\n" + applet);
        }
        // Gives null for an applet that has no registered scope.
        return (JSObject) toJSObject(JSAppletDB.getScope(applet));
    }

    public Object getMember(String name) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: getMember : " + name);
        }

        Object obj;
        Context.enter();
        try {
            obj = m_jsobject.get(name, m_jsobject);
        } finally {
            Context.exit();
        }

        return toJSObject(obj);
    }

    /**
     * Indexed read, for example slot 0 of a script array.
     */
    public Object getSlot(int slot) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: getSlot : " + slot);
        }

        Object obj;
        Context.enter();
        try {
            obj = m_jsobject.get(slot, m_jsobject);
        } finally {
            Context.exit();
        }

        return toJSObject(obj);
    }

    public void setMember(String name, Object value) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: setMember : " + name + " in " + value);
        }

        Context.enter();
        try {
            m_jsobject.put(name, m_jsobject, value);
        } finally {
            Context.exit();
        }
    }

    public void setSlot(int slot, Object value) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: setSlot : " + slot + " in " + value);
        }

        Context.enter();
        try {
            m_jsobject.put(slot, m_jsobject, value);
        } finally {
            Context.exit();
        }
    }

    public void removeMember(String name) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: removeMember : " + name);
        }

        Context.enter();
        try {
            m_jsobject.delete(name);
        } finally {
            Context.exit();
        }
    }

    public Object eval(String s) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: eval :\n" + s);
        }

        Object ret_val = null;

        Context cx = Context.enter();

        try {
            ret_val = cx.evaluateString(m_jsobject, s, "<cmd>", 1, null);
            Context.exit();
        } catch (Exception ee) {
            if (APPLET_DUMP) {
                ee.printStackTrace();
            }
            // Context.exit runs once on each path: in the try block after success, or here before
            // the failure is rethrown with only its message.
            Context.exit();
            throw new JSException(ee.getMessage());
        }

        return toJSObject(ret_val);
    }

    public Object call(String methodName, Object[] args) {
        if (JSGenericObject.DEBUG) {
            System.out.println("JSObject: call :\n" + methodName);
            System.out.println(args);
        }

        // The member is looked up before a Context is entered. Anything that is not a Function,
        // including a missing member, ends in the JSException below.
        Object obj = m_jsobject.get(methodName, m_jsobject);
        if (obj instanceof Function) {
            // Call the method with the supplied arguments.
            Object ret_val = null;

            Context cx = Context.enter();

            try {
                // The wrapped object serves as both the scope and the this value of the call.
                ret_val = ((Function) obj).call(cx, m_jsobject, m_jsobject, JSObject.toScriptableObject(args));

                Context.exit();
            } catch (Exception ee) {
                if (APPLET_DUMP) {
                    ee.printStackTrace();
                }
                Context.exit();
                throw new JSException(ee.getMessage());
            }

            return toJSObject(ret_val);
        } else {
            String str = '\'' + methodName + "' not a valid function.";
            if (APPLET_DUMP) {
                System.out.println(str);
            }
            throw new JSException(str);
        }
    }

    /**
     * Only toJSObject calls this, and it passes only a non-null Scriptable.
     */
    private JSObject(Scriptable object) {
        m_jsobject = object;
    }

    private JSObject() {
        throw new RuntimeException("Construction by blank constructor not allowed!");
    }
}
