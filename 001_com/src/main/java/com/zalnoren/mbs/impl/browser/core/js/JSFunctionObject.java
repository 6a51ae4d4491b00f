/*
 * Adapts one reflective Method or Constructor to Rhino's function protocol. The constructor sorts
 * the member's signature once into the raw-argument form or the plain form. call runs methods and
 * sends anything else to construct, which accepts only constructors. Plain arguments go through
 * convertArgs, and method results go back through toJS.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A JavaScript function calling a Java method or constructor of the host object classes. Instance
 * methods are called on the object the function is called on. A method taking (Context,
 * Scriptable thisObj, Object[] args, Function funObj) and a constructor taking (Context, Object[]
 * args, Function ctorObj, boolean inNewExpr) get the script arguments as they are; other methods
 * and constructors get them converted to their parameter types.
 */
public class JSFunctionObject extends BaseFunction {

  private final String name;
  private final Member member;
  /**
   * Parameter types of the member; empty when there is none.
   */
  private final Class[] types;
  /**
   * True only for the two raw signatures, which receive the script arguments unconverted.
   */
  private final boolean varArgs;

  /**
   * @param name the function name
   * @param methodOrCtor the method or constructor to call, null when there is none
   * @param scope the scope the function belongs to
   */
  public JSFunctionObject(String name, Member methodOrCtor, Scriptable scope) {
    this.name = name;
    this.member = methodOrCtor;
    if (methodOrCtor instanceof Method) {
      types = ((Method) methodOrCtor).getParameterTypes();
      // All four types must match exactly and in order; a method with the same types in a
      // different order counts as plain.
      varArgs = types.length == 4 && types[0] == Context.class && types[1] == Scriptable.class
          && types[2] == Object[].class && types[3] == Function.class;
    } else if (methodOrCtor instanceof Constructor) {
      types = ((Constructor) methodOrCtor).getParameterTypes();
      varArgs = types.length == 4 && types[0] == Context.class && types[1] == Object[].class
          && types[2] == Function.class && types[3] == boolean.class;
    } else {
      // With no member, arity is 0, and both call and construct end in a TypeError.
      types = new Class[0];
      varArgs = false;
    }
    // Gives the function Function.prototype and the scope as its parent, so scripts treat it as an
    // ordinary function.
    ScriptRuntime.setFunctionProtoAndParent(this, scope);
  }

  public String getFunctionName() {
    return name;
  }

  public int getArity() {
    // The raw forms take any number of arguments, so they report 0.
    return varArgs ? 0 : types.length;
  }

  public int getLength() {
    return getArity();
  }

  /**
   * Makes this function the constructor of the prototype's class in the scope.
   */
  public void addAsConstructor(Scriptable scope, Scriptable prototype) {
    // The prototype's parent becomes this function. The scope gets the function under the
    // prototype's class name, so a prototype named "Document" makes a global Document constructor.
    setParentScope(scope);
    setImmunePrototypeProperty(prototype);
    prototype.setParentScope(this);
    ScriptableObject.defineProperty(prototype, "constructor", this,
        ScriptableObject.DONTENUM | ScriptableObject.PERMANENT | ScriptableObject.READONLY);
    ScriptableObject.defineProperty(scope, prototype.getClassName(), this, ScriptableObject.DONTENUM);
  }

  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // A constructor called without new still builds an object.
    if (!(member instanceof Method)) {
      return construct(cx, scope, args);
    }
    Method method = (Method) member;
    Object target = null;
    // Static methods get a null target. For instance methods, a thisObj of the wrong class raises
    // a TypeError before invoke can fail.
    if (!Modifier.isStatic(method.getModifiers())) {
      target = thisObj;
      if (!method.getDeclaringClass().isInstance(target)) {
        throw ScriptRuntime.typeError("Method " + name + " called on an incompatible object");
      }
    }
    Object result;
    try {
      if (varArgs) {
        result = method.invoke(target, new Object[] { cx, thisObj, args, this });
      } else {
        result = method.invoke(target, convertArgs(cx, scope, args));
      }
    } catch (InvocationTargetException e) {
      // The target exception is unwrapped so the script sees the Java exception itself.
      throw Context.throwAsScriptRuntimeEx(e.getTargetException());
    } catch (IllegalAccessException e) {
      throw Context.throwAsScriptRuntimeEx(e);
    }
    if (method.getReturnType() == Void.TYPE) {
      return Undefined.instance;
    }
    return toJS(cx, scope, result, method.getReturnType());
  }

  public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
    if (!(member instanceof Constructor)) {
      throw ScriptRuntime.typeError(name + " is not a constructor");
    }
    Object result;
    try {
      if (varArgs) {
        // inNewExpr is always TRUE here, even when construct was reached from call.
        result = ((Constructor) member).newInstance(new Object[] { cx, args, this, Boolean.TRUE });
      } else {
        result = ((Constructor) member).newInstance(convertArgs(cx, scope, args));
      }
    } catch (InvocationTargetException e) {
      throw Context.throwAsScriptRuntimeEx(e.getTargetException());
    } catch (Exception e) {
      // Covers InstantiationException, IllegalAccessException and IllegalArgumentException from
      // newInstance.
      throw Context.throwAsScriptRuntimeEx(e);
    }
    // The constructed class must implement Scriptable. The prototype, normally the one set by
    // addAsConstructor, and the parent scope are filled in only where the constructor left them
    // null.
    Scriptable object = (Scriptable) result;
    if (object.getPrototype() == null) {
      object.setPrototype(getClassPrototype());
    }
    if (object.getParentScope() == null) {
      object.setParentScope(getParentScope());
    }
    return object;
  }

  private Object[] convertArgs(Context cx, Scriptable scope, Object[] args) {
    Object[] converted = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      // Missing arguments become Undefined, and extra arguments are ignored. With two parameters
      // and args [5], the second gets Undefined.
      Object arg = i < args.length ? args[i] : Undefined.instance;
      int tag = FunctionObject.getTypeTag(types[i]);
      if (tag != FunctionObject.JAVA_UNSUPPORTED_TYPE) {
        converted[i] = FunctionObject.convertArg(cx, scope, arg, tag);
      } else {
        if (arg instanceof Wrapper) {
          arg = ((Wrapper) arg).unwrap();
        }
        if (arg == Undefined.instance || arg == null) {
          // Undefined or null gives null for a reference parameter; a primitive parameter gets
          // Rhino's conversion instead.
          converted[i] = types[i].isPrimitive() ? Context.jsToJava(arg, types[i]) : null;
        } else if (types[i].isInstance(arg)) {
          converted[i] = arg;
        } else {
          converted[i] = Context.jsToJava(arg, types[i]);
        }
      }
    }
    return converted;
  }

  private static Object toJS(Context cx, Scriptable scope, Object value, Class type) {
    if (value == null || value instanceof Scriptable || value instanceof String
        || value instanceof Number || value instanceof Boolean) {
      // These values already have script forms. A Character becomes a one-letter string, and
      // anything else is wrapped by the context's WrapFactory with the declared return type.
      return value;
    }
    if (value instanceof Character) {
      return String.valueOf(((Character) value).charValue());
    }
    return cx.getWrapFactory().wrap(cx, scope, value, type);
  }
}
