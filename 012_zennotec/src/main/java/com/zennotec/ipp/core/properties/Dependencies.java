package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the conditions that decide edit state, visibility, data type and value lists for a
 * DependencyHolder. Conditions are kept as strings and compiled into Expressions on first use.
 */
public class Dependencies {
	private List<DependencyHolder> dependencies;
	protected List<DependencyHolder> typeDependencies;

	private Map<Type, Expression> processedDatatypes;
	
	private String editCondition;
	private Expression editExpression;
	
	private String visibleCondition;
	private Expression visibilityExpression;
	
	protected Map<Type, String> datatypes; 
	
	/**
	 * The conditional allowed values
	 */
	private Map<String, List<Object>> condAllowedValues;
	private Map<String, List<Object>> condAllowedValuesLabels;
	
	/**
	 * The mutator values
	 */
	private Map<String, List<Object>> condMutatorValues;
	
	/**
	 * The cached conditional allowed values
	 */
	private Map<Expression, List<Object>> processedCondAllowedValues;
	private Map<Expression, List<Object>> processedCondAllowedValuesLabels;
	
	/**
	 * The cached conditional mutator values
	 */
	private Map<Expression, List<Object>> processedCondMutatorValues;
	
	private DependencyHolder holder = null;
	
	public Dependencies(DependencyHolder holder) {
		this.holder = holder;
	}
	
	/**
	 * Copies collections one level deep; the value lists are shared with src. Compiled expressions
	 * are not copied and are rebuilt on demand.
	 */
	public Dependencies(DependencyHolder holder, Dependencies src) {
		this.holder = holder;
		
		if (src != null) {
			if (src.dependencies != null)
				dependencies = new ArrayList<DependencyHolder>(src.dependencies);
			
			if (src.typeDependencies != null)
				typeDependencies = new ArrayList<DependencyHolder>(src.typeDependencies);
			
			editCondition = src.editCondition;
			visibleCondition = src.visibleCondition;
			
			if (src.datatypes != null) 
				datatypes = new HashMap<Type, String>(src.datatypes);
			
			if (src.condAllowedValues != null) 
				condAllowedValues = new HashMap<String, List<Object>>(src.condAllowedValues);
			
			if (src.condAllowedValuesLabels != null)
				condAllowedValuesLabels = new HashMap<String, List<Object>>(src.condAllowedValuesLabels);
			
			if (src.condMutatorValues != null) 
				condMutatorValues = new HashMap<String, List<Object>>(src.condMutatorValues);
		}
	}
	
	public void addEditCondition(String expressionString) {
		if (dependencies == null)
			dependencies = new ArrayList<DependencyHolder>();
		editCondition = expressionString;
		extractDeps(expressionString, dependencies);
	}

	String getEditCondition() {
		return editCondition;
	}
	
	/**
	 * With no condition the holder is editable. Otherwise, any referenced holder that is not
	 * editable or not visible makes this one non-editable, unless that holder is marked
	 * ignore-state.
	 */
	public boolean isEditable(IObject obj) {
		if (editCondition == null && editExpression == null)
			return true;
		
		// Data points are only affected by their own edit condition.
		if (!(holder instanceof DataPointDescriptor)) {
	        for (DependencyHolder p : dependencies) {
	        	if (p.isIgnoreState(obj))
	        		continue;
	        	if (!p.isEditable(obj)
	        	            || !p.isVisible(obj))
	        		return false;
	        }
		}
    	if (editExpression == null)
    		editExpression = new Expression(editCondition);
    	
    	Object expResult = editExpression.evaluate(obj);
    	// A non-Boolean result counts as true only when its text is "true", ignoring case.
    	return expResult instanceof Boolean ? (Boolean)expResult
    			: Boolean.valueOf(expResult.toString()).booleanValue();
	}

	public void addVisibilityCondition(String expressionString) {
		if (dependencies == null)
			dependencies = new ArrayList<DependencyHolder>();
		visibleCondition = expressionString;
		extractDeps(expressionString, dependencies);
	}

	String getVisibilityCondition() {
		return visibleCondition;
	}

	public boolean isVisible(IObject obj) {
		if (visibleCondition == null && visibilityExpression == null)
			return true;
		// Data points are only affected by their own visibility unless the flag to
		// hide non editable data points is set.
		if (!(holder instanceof DataPointDescriptor)
				|| ((DataPointDescriptor)holder).isHideForDisabled()) {
	        for (DependencyHolder p : dependencies) {
	        	if (p.isIgnoreState(obj))
	        		continue;
	        	if (!p.isEditable(obj) || !p.isVisible(obj))
	        		return false;
	        }
		}
        
    	if (visibilityExpression == null)
    		visibilityExpression = new Expression(visibleCondition);

    	Object expResult = visibilityExpression.evaluate(obj);
    	return expResult instanceof Boolean ? (Boolean)expResult
    			: Boolean.valueOf(expResult.toString()).booleanValue();
	}

	/**
	 * The map is kept by reference. getDataType removes entries from it as they are compiled, so
	 * the caller's map gets emptied.
	 */
	public void addDataTypeConditions(Map<Type, String> typeMap) {
		datatypes = typeMap;
		if (typeDependencies == null)
			typeDependencies = new ArrayList<DependencyHolder>();
		Collection<String> expressions = typeMap.values(); 
		for (String expression : expressions) {
			extractDeps(expression,typeDependencies);
		}
	}
	
	public Type getDataType(IObject obj) {
		// First we iterate through the already parsed expressions.
		if (processedDatatypes != null) {
			// Compiled conditions are checked first. The first true one, in HashMap iteration
			// order, wins.
			for (Type t : processedDatatypes.keySet()) {
				if (processedDatatypes.get(t).booleanValue(obj))
					return t;
			}
		}
		
		Type res = null;
		if (datatypes != null) {
			if (processedDatatypes == null)
				processedDatatypes = new HashMap<Type, Expression>();

			// Compiles only until the first match. The remaining strings stay in datatypes and are
			// compiled on a later call.
			for (Type t : datatypes.keySet()) {
				Expression e = new Expression(datatypes.get(t));
				processedDatatypes.put(t, e);
				if (e.booleanValue(obj)) {
					res = t;
					break;
				}
			}
			
			for (Type t : processedDatatypes.keySet()) {
				datatypes.remove(t);
			}
			
			// Null once every condition is compiled. hasConditionalDatatypes still reports true
			// through processedDatatypes.
			if (datatypes.size() == 0)
				datatypes = null;
			
			return res;
		}
		
		return res;
	}
	
	/**
	 * Sets the conditional allowed values
	 */
	public void setConditionalAllowedValues(Map<String, List<Object>> allowedValues) {
		if (dependencies == null)
			dependencies = new ArrayList<DependencyHolder>();
		
		// Stored by reference, and the keys are expression strings. Replacing the map after a
		// lookup has no effect until clearCache drops the compiled copy.
		condAllowedValues = allowedValues;
		
		for (String expression : allowedValues.keySet()) {
			extractDeps(expression,dependencies);
		}
	}
	
	/**
	 * Sets the conditional allowed values labels
	 */
	public void setConditionalAllowedValuesLables(Map<String, List<Object>> allowedValuesLabels) {
		if (dependencies == null)
			dependencies = new ArrayList<DependencyHolder>();
		
		condAllowedValuesLabels = allowedValuesLabels;
		
		for (String expression : allowedValuesLabels.keySet()) {
			extractDeps(expression,dependencies);
		}
	}
	
	
	/**
	 * Sets the conditional mutator values
	 */
	public void setConditionalMutatorValues(Map<String, List<Object>> mutatorValues) {
		if (dependencies == null)
			dependencies = new ArrayList<DependencyHolder>();
		
		condMutatorValues = mutatorValues;
		
		for (String expression : mutatorValues.keySet()) {
		    extractDeps(expression,dependencies);
		}
	}
	
	public boolean hasConditionalDatatypes() {
		return (datatypes != null && datatypes.size() != 0)
		       || (processedDatatypes != null && processedDatatypes.size() != 0);
	}
	
	public boolean hasGUIDependency(DependencyHolder holder) {
		return (dependencies != null && dependencies.contains(holder));
	}
	
	public boolean hasTypeDependency(DependencyHolder holder) {
		return (typeDependencies != null && typeDependencies.contains(holder));
	}
	
	/**
	 * Resolves the descriptor with the given id and registers the holder as its listener. Unlike
	 * extractDeps, this does not skip duplicates.
	 */
	public void addTypeDependency(String id) {
		Object obj = MetaDataManager.get(id);
		
		if (obj == null) { // The object is not loaded and we are interested in it.
			// A ProxiedObjectsUser gets an existing registered proxy or a new
			// PropertyDescriptorProxy instead of forcing the descriptor to load.
			if ( holder instanceof ProxiedObjectsUser) {
				// If the descriptor is needed by a ProxiedObjectsUser,
				// we attempt to return a descriptor proxy
				
				String proxyId = id + "." + "proxy";
				obj = MetaDataManager.contains(proxyId) ? MetaDataManager.get(proxyId)
						: new PropertyDescriptorProxy(id);
			} else {
				obj = MetaDataManager.get(id); // Force loading the descriptor for other dependencies.
			}
		}
		
		if (obj != null && (obj instanceof DependencyHolder 
				|| obj instanceof PropertyDescriptorProxy)) {
			((DependencyHolder) obj).addListener(holder);
			if (typeDependencies == null)
			    typeDependencies = new ArrayList<DependencyHolder>();
			typeDependencies.add((DependencyHolder)obj);
			
		}
	}
	
	/**
	 * Whether there are any conditonal allowed values or not
	 * @return whether there are any conditonal allowed values or not
	 */
	public boolean hasConditionalAllowedValues() {
		return (condAllowedValues != null || processedCondAllowedValues != null);
	}
	
	/**
	 * Whether there are any conditonal allowed labels or not
	 * @return whether there are any conditonal allowed labels or not
	 */
	public boolean hasConditionalAllowedValuesLabels() {
		return (condAllowedValuesLabels != null || processedCondAllowedValuesLabels != null);
	}
	
	/**
	 * Whether there are any conditonal mutator values or not
	 * @return whether there are any conditonal mutator values or not
	 */
	public boolean hasConditionalMutatorValues() {
		return (condMutatorValues != null || processedCondMutatorValues != null);
	}
	
	/**
	 * Returns the allowed values
	 * @param obj the obj to the conditional allowed values for 
	 * @return the allowed values
	 */
	public List<? extends Object> getAllowedValues(IObject obj) {
		
		if (condAllowedValues == null && processedCondAllowedValues == null)
			return null;
		
		// All conditions are compiled on the first call. The first true one in HashMap iteration
		// order decides, and null means no condition matched.
		if (processedCondAllowedValues == null) {
			processedCondAllowedValues = new HashMap<Expression, List<Object>>();
			
			for( String exp : condAllowedValues.keySet()) {
				Expression e = new Expression(exp);
				processedCondAllowedValues.put(e, condAllowedValues.get(exp));
			}
		}
		
		List<Object> result = null;
		
		for (Expression e : processedCondAllowedValues.keySet()) {
			if (e.booleanValue(obj)) {
				result = processedCondAllowedValues.get(e);
				break;
			}
				
		}
		
		return result;
	}
	
	/**
	 * Returns the allowed values labels 
	 * @param obj the obj to the conditional allowed values for 
	 * @return the allowed values labels
	 */
	public List<? extends Object> getAllowedValuesLabels(IObject obj) {
		
		if (condAllowedValuesLabels == null && processedCondAllowedValuesLabels == null)
			return null;
		
		if (processedCondAllowedValuesLabels == null) {
			processedCondAllowedValuesLabels = new HashMap<Expression, List<Object>>();
			
			for( String exp : condAllowedValuesLabels.keySet()) {
				Expression e = new Expression(exp);
				processedCondAllowedValuesLabels.put(e, condAllowedValuesLabels.get(exp));
			}
		}
		
		List<Object> result = null;
		
		for (Expression e : processedCondAllowedValuesLabels.keySet()) {
			if (e.booleanValue(obj)) {
				result = processedCondAllowedValuesLabels.get(e);
				break;
			}
				
		}
		
		return result;
	}
	
	
	/**
	 * Returns the mutator values
	 * @param obj the obj to the conditional mutator for 
	 * @return the mutator values
	 */
	public List<? extends Object> getMutatorValues(IObject obj) {
		
		if (condMutatorValues == null && processedCondMutatorValues == null)
			return null;
		
		if (processedCondMutatorValues == null) {
			processedCondMutatorValues = new HashMap<Expression, List<Object>>();
			
			for( String exp : condMutatorValues.keySet()) {
				Expression e = new Expression(exp);
				processedCondMutatorValues.put(e, condMutatorValues.get(exp));
			}
		}
		
		List<Object> result = null;
		
		for (Expression e : processedCondMutatorValues.keySet()) {
			if (e.booleanValue(obj)) {
				result = processedCondMutatorValues.get(e);
				break;
			}
				
		}
		
		return result;
	}

	void setHolder(DependencyHolder holder) {
		this.holder = holder;
	}

	/**
	 * Drops compiled forms only; the condition strings stay and are recompiled on next use. The
	 * compiled data type conditions stay, because getDataType has removed their strings.
	 */
	void clearCache() {
		processedCondAllowedValues = null;
		processedCondAllowedValuesLabels = null;
		processedCondMutatorValues = null;
		editExpression = null;
		visibilityExpression = null;
	}

	List<DependencyHolder> getDependencies() {
		return dependencies;
	}

	// Scans the expression for ${id} references (a leading '~' marks ignore-state)
	private void extractDeps(String expression, List<DependencyHolder> dependencies) {
        // States: 0 is idle, 1 means "$" was seen, 2 means inside "${", and 3 means the closing
        // "}" was found. For example, "${a} && ${~b}" yields a, and b marked ignore-state.
        int state = 0;
        int startPos = 0;
        int endPos = -1;
        for (int i = startPos; i < expression.length(); i++) {
            char c = expression.charAt(i);
            switch( c ) {
            case '$': 
                state = state == 0 ? 1 : 0; break;
            case '{': 
                state = state == 1 ? 2 : 0;
                startPos = state == 2 ? i + 1 : -1; break;
            case '}': 
                state = state == 2 ? 3 : 0;
                endPos = state == 3 ? i : -1; break;
            }
            if( state == 3 ) {
                String id = expression.substring(startPos, endPos);
				boolean ignoreState = false;
				if (id.startsWith("~")) { //$NON-NLS-1$
					id = id.substring(1);
					ignoreState = true;
				}
                DependencyHolder dep = (DependencyHolder)MetaDataManager.get(id);
                // Unknown ids, holders without an id, and holders already in the list are skipped.
                // A repeated reference does not update the ignore flag.
                if( dep != null && !dependencies.contains(dep) && dep.getId() != null ) {
                	// The flag is set on the object returned by MetaDataManager, not on this
                	// reference alone.
                	dep.setIgnoreState(ignoreState);
                	dep.addListener(holder);
                    dependencies.add(dep);
                }
                state = 0;
                startPos = endPos;
            }
        }
	}

}
