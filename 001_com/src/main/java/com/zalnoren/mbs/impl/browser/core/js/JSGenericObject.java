package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.render.HTMLImageElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLOptionElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.JSEvent;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class adds support of jsaMethod array to the basic ScriptableObject implementation.
 * Objects derived from this object can define array of "executed" method names, whose implementation
 * is found in class realization. Their translation to JS Functions and implementation invocation
 * is handled by overriden ScriptableObject.get(String name, Scriptable start) method.
 *
 */
public abstract class JSGenericObject extends ScriptableObject {

  public static final boolean DUMP_SCRIPT_SOURCE = Boolean.getBoolean("browser.javascript.source.debug");    
  public static final boolean DUMP_SCRIPT_PROTO = Boolean.getBoolean("browser.javascript.proto.debug");
  /**
   * Prints script debug messages; read once when the class is loaded.
   */
  public static final boolean DEBUG = Boolean.getBoolean("browser.javascript.debug");
  protected static Scriptable iScope;

  static {
    JSContextFactory.install();
  }
   
  public String getClassName() {
    return className;
  }
  
  
  /**
   * Creates the object and attaches the cached prototype of its class.
   */
  public JSGenericObject() {

    // Only with JavaScript enabled does the object get its class prototype; otherwise it is left
    // without one.
    if (AdvancedPanel.isJavaScriptEnabled()) { //force initialization
      Object classProto = JSGenericObject.getClassPrototype(this);
      if (classProto != null && classProto != Scriptable.NOT_FOUND && (classProto instanceof Scriptable)) {
        this.setPrototype((Scriptable)classProto);
      }
    }
  }
  
  /**
   * Shifts the entries after index one slot left in place and zeroes the freed last slot, so a 0
   * marks the end of live entries. Example: removing index 1 from {5,7,9} leaves {5,9,0}. The same
   * array is returned.
   */
  private static int[] removeElementAt(int[] array, int index){
    //shift all elements following index position
    int toCopy = array.length-index-1;
    if( toCopy>0 ){
      System.arraycopy(array, index+1, array, index, toCopy);
    }
    array[array.length-1]=0; //set last copy position to 0. this way when 0 reached there won't be any further search

    return array;
  }

  /**
   * Looks the property up and, if it is a known jsaMethods name, creates and
   * caches the corresponding JS function.
   */  
  public Object get(String name, Scriptable start)
  {
    if (DUMP_SCRIPT_PROTO) {
      System.out.println("Look for [" + name + "] in " + this);
    }
    // Once a method's function is created it is stored as a normal property, so later lookups end
    // here and skip the jsaMethods scan.
    Object result = superGet(name, start);
    if( result != Scriptable.NOT_FOUND )
    {
      if (DUMP_SCRIPT_PROTO) {
        System.out.println("Found " + name + " in [" + this + "]");
      }
      return result;
    }
    
    // jsaMethods is stored on the class prototype, so it is reached through the prototype chain
    // rather than on each instance.
    result = superGet("jsaMethods", this);
    if( result!=Scriptable.NOT_FOUND )
    {
      int[] jsaMethods = (int[]) result;
      
      //is method name included in array (iterate until 0 is met due to shifting)
      int len = jsaMethods.length;
      int hs = JSConstants.jsHash(name);
      // The scan stops at the first 0, because entries after it are leftovers from earlier
      // removals. Names are matched by hash only, so names with equal hashes match the same entry.
      for( int i=0; i<len && jsaMethods[i]!=0; i++ )
        if( hs==jsaMethods[i] )
        {
          if (DUMP_SCRIPT_PROTO) {
            System.out.println("Creating method " + name + " in proto [" + this + "]");
          }

          //not already assigned, get Method
          Method method = getJSMethod(this.getClass(), name);
          if (method == null && (DUMP_SCRIPT_PROTO||AdvancedPanel.isReportJS())) {
            System.out.println("Missing javascript method " + name + " in " + this);
          }
          
          //register as a scriptable object
          result = new JSFunctionObject(name, method, this);

          //save for future reference
          put(name, this, result);

          //shift all elements following index position
          jsaMethods = removeElementAt(jsaMethods, i);
          // The array is this prototype's copy of the class's static jsaMethods value, so consumed
          // entries are gone for every later lookup through it. When none remain, the property is
          // dropped so the scan is skipped.
          if( jsaMethods[0]==0 ) {
            delete("jsaMethods");
          }

          return result;
        }
    }
    if (DUMP_SCRIPT_PROTO) {
      System.out.println("Not found ["+name+"] in "+ this +" & return Scriptable.NOT_FOUND");
    }
    return Scriptable.NOT_FOUND;
  }
  
  /**
   * A null scope falls back to the shared iScope. Errors are reported with source name "TEST" and
   * line 0 as the start.
   */
  public Object runJSScript( String sc, Scriptable scope, Context cx ) throws Exception
  {
    if (scope == null) {
      scope = iScope;
    }

    Object result = null;
    if (DUMP_SCRIPT_SOURCE) {
      System.out.println("\nRUN JS IN -> " + scope);
      System.out.println("[SOURCE START] ->");
      System.out.println( sc );
      System.out.println("[SOURCE END] <-");
    }
    result = cx.evaluateString( scope, sc, "TEST", 0, null );
    return result;
  }

  /**
   * Finds the public method implementing a name from the "jsaMethods" array.
   * A method with four parameters whose first one is a Context is preferred;
   * otherwise the name must belong to exactly one public method.
   */
  private static Method getJSMethod( Class c, String methodName )
  {

    //iterate through declared methods and find ONLY such which match
    //specified arguments
    Method[] methods = c.getDeclaredMethods();

    // A public method named methodName with four parameters, the first a Context, wins at once.
    // Otherwise it must be the only public method of that name. Two such overloads without that
    // signature give null.
    Method res = null;
    int cnt = 0;

    for( int i=0; i<methods.length; i++ )
    {
      //method is public and valid for this operation
      if (Modifier.isPublic(methods[i].getModifiers()) && methods[i].getName().equals(methodName))
      {
        cnt++;

        //compare arguments of the reflected method
        Class[] prms = methods[i].getParameterTypes();
        if (prms.length == 4 && prms[0] == Context.class)
        {
          res = methods[i];
          cnt = 1;
          break;
        }
        res = methods[i];
      }
    }

    //more than one method => no unique invocation is possible
    return (cnt==1 && res!=null) ? res : null;
  }


  //
  //Class prototypes are cached per class in meetClasses, which is filled
  //in the getClassPrototype methods
  //

  static private Hashtable meetClasses = new Hashtable(30);

  public static boolean isMakeTimeProfiling = Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");
  /**
   * Time spent creating class prototypes, collected when profiling is enabled.
   */
  public static long jsProtoTime = 0;
  
  public static Object getClassPrototype( Scriptable obj )
  {
    Class clz = obj.getClass();
    Object result;
    
    // After dispose() the cache is null and is rebuilt here.
    if (meetClasses == null) {
      meetClasses = new Hashtable(30);
    }
    result = meetClasses.get(clz);
    if (result != null) {
      return result;
    }

    long time=0;
    if (isMakeTimeProfiling) {
      time = System.currentTimeMillis();
    }

    result = getClassPrototype(clz, obj);    

    if (isMakeTimeProfiling) {
      jsProtoTime += System.currentTimeMillis() - time;    
    }

    return result;    
  }  
  /**
   * getClassName returns this shared static value unless a subclass overrides it.
   */
  public static String className= "Object";
  private static boolean isCreatePrototype=false;
  
  private static Object getClassPrototype( Class clz, Scriptable obj )
  {
    Object result;
    
    result = meetClasses.get(clz);
    if (result != null) {
      return result;
    } 
   
    // Constructing the prototype at 262 runs this class's constructor, which asks for the class
    // prototype again. This flag makes that nested call return null once and clears itself, so the
    // prototype gets no prototype from the constructor and the recursion stops.
    if (isCreatePrototype) {
      isCreatePrototype = false;
      return null;
    }
    // The walk up the superclass chain ends here, with the standard-objects scope as the root
    // prototype.
    if (clz.equals(JSGenericObject.class)) {
      return iScope;
    }
    
    // The first call also builds the image, option and event prototypes by re-entering this
    // method.
    iScope = getIScope();

    Object jsaMethods = null;
    try {

      try {
        jsaMethods = clz.getDeclaredField("jsaMethods").get(null);
      } catch( java.lang.NoSuchFieldException err ) {
        // A class without its own jsaMethods shares its superclass's prototype, cached under its
        // own key.
        Object parentProto = getClassPrototype(clz.getSuperclass(), null);
        meetClasses.put(clz, parentProto);
        return parentProto;
      } catch(Throwable err) {
        if (AdvancedPanel.isReportJS()) {
          System.out.println("cannot get clazz.getDeclaredField jsaMethods");
        }
        err.printStackTrace();
      }
      Constructor constr;
      // A public no-argument constructor is required. Without it the exception is caught below and
      // null is returned.
      constr = clz.getConstructor(null);      
      //create
      ScriptableObject classProto = null;
      try {
        isCreatePrototype = true;
        classProto = (ScriptableObject) constr.newInstance(ScriptRuntime.emptyArgs);
      } catch(Throwable err) {
        isCreatePrototype = false;
        if (AdvancedPanel.isReportJS()) {
          System.out.println("cannot create classProto ");
          err.printStackTrace();
        }
      }
      if (DUMP_SCRIPT_PROTO) {
        System.out.println("Create prototype : " + classProto + " in " + iScope);
      }
      // The prototype is cached before its constructor and parent are set up, so nested lookups
      // for this class find it.
      meetClasses.put(clz, classProto);
      Constructor[] constructors = clz.getConstructors();
      // A public (Context, Object[], Function, boolean) constructor is preferred as the JS
      // constructor. Otherwise the no-argument one is used.
      for (int i = 0; i < constructors.length; i++) {
        Class[] clzs = constructors[i].getParameterTypes();
        if (clzs.length == 4 && clzs[0] == Context.class && clzs[1] == Object[].class
            && clzs[2] == Function.class && clzs[3] == boolean.class) {
          constr = constructors[i];
          break;
        }
      }
      //register contructor
      new JSFunctionObject(classProto.getClassName(), constr, iScope).addAsConstructor(iScope, classProto);
      classProto.setParentScope(null); //remove from scope. Default prototype's clearScope must be made later
      
      //put function names collection as Object property
      if ( jsaMethods!=null ) {
        classProto.put("jsaMethods", classProto, ((int[]) jsaMethods).clone());
      }
      // The prototype chain follows the Java class hierarchy.
      classProto.setPrototype((Scriptable)getClassPrototype(clz.getSuperclass(), null));
      return classProto;
    }catch( Exception err) {
      err.printStackTrace();
    }
    return null;
  }

  /**
   * Whole numbers drop the fraction: 3.0 gives "3", 2.5 gives "2.5". Values outside int range fail
   * the check because intValue clamps, so 1e10 gives "1.0E10".
   */
  protected String optimizeNumber(Object jsobj) {
    if (jsobj instanceof Number) {
      Number nnn = (Number) jsobj;
      if (nnn.doubleValue() == (double)nnn.intValue()) {
        return String.valueOf(nnn.intValue());
      } else 
        return nnn.toString();
    }
    return jsobj.toString();    
  }
  public void put( String property, Scriptable p1, Object value )
  {
    if (DUMP_SCRIPT_PROTO) {
      System.out.println("Put property "+ property+" = "+ value +" in ["+ p1 +"] "+ this);
    }
    super.put( property, p1, value );
  }

  
  private static Scriptable getIScope() {
    if (iScope == null) {
      // A Context is entered only for creating the standard objects and is left right after.
      iScope = Context.enter().initStandardObjects(null);
      Context.exit();
      //image prototype
      getClassPrototype(HTMLImageElementImpl.class, null);
      
      //option prototype
      getClassPrototype(HTMLOptionElementImpl.class, null);
      
      //event prototype
      getClassPrototype(JSEvent.class, null);      
    }
    return iScope;
  }
  /**
   * Overriden to support proper this.method() invocation from JS.
   */
  public boolean has( String property, Scriptable start )
  {
    // jsaMethods names count as present before their function exists, so this.method() finds them.
    if( super.has(property, start) )
      return true;

    //is jsaMethods exist and property is known method name
    Object ma = superGet("jsaMethods", start);
    if( ma != Scriptable.NOT_FOUND )
    {
      int[] jsaMethods = (int[])ma;

      //check and identify a method as a property
      int len = jsaMethods.length;
      int hs = JSConstants.jsHash(property);
      for( int i=0; i<len && jsaMethods[i]!=0; i++ )
        if( hs==jsaMethods[i] )
          return true;
    }

    return false;
  }
  
  public Object superGet(String name, Scriptable start) {
    return super.get(name, start);
  }
  
  
  public void superPut(String p0, Scriptable p1, Object p2) {
    super.put(p0, p1, p2);
  }
  
  /**
   * Removes the properties of this object, so nothing a script put into it is kept.
   */
  public void clearScope() {
    clearScope(this);
  }

  /**
   * Removes the properties of the object; permanent ones stay.
   */
  static void clearScope(ScriptableObject so) {
    Context.enter();
    try {
      Object[] ids = so.getAllIds();
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] instanceof String) {
          so.delete((String) ids[i]);
        } else {
          so.delete(((Number) ids[i]).intValue());
        }
      }
    } finally {
      Context.exit();
    }
  }

  /**
   * Clears the scope of every cached prototype and of iScope. The next getClassPrototype call
   * rebuilds everything.
   */
  public static void dispose() {
    if (meetClasses != null) {
      Enumeration elementsEnum = meetClasses.elements();
      while (elementsEnum.hasMoreElements()) {
        ScriptableObject so = (ScriptableObject) elementsEnum.nextElement();
        clearScope(so);
      }
      meetClasses.clear();
      meetClasses = null;
    } if (iScope != null) {
      clearScope((ScriptableObject)iScope);
      iScope = null;
    }
  }
  
}
