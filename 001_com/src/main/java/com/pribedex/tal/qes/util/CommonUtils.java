/*
 * Reflection helpers that reach into the private state of JDBC statement objects. They read or
 * replace the SQL text and render the bound parameters as one loggable string. Two internal
 * layouts are handled. Statements whose class or direct superclass has one of the Tera simple
 * names keep their data under stmtParams, and all others keep it under m_paramProperties. Field
 * access goes through getFieldValue and getField, and method calls through invoke, invokeMethod
 * and getMethod. Lookup failures are logged and mostly turn into null, so a missing member usually
 * yields a null SQL or an empty parameter string.
 */
package com.pribedex.tal.qes.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommonUtils 
{

       private static Logger logger = Logger.getLogger(CommonUtils.class);

	   /** Default regular expression that identifies newline characters. */

	    static Pattern pattern = Pattern.compile("[\r\n]");
	    /**
	     * Member names looked up by reflection in the statement classes; they must match those
	     * classes exactly, because a mismatch is only logged and yields null.
	     */
	    private static String METHOD_GET_CURRENT_PARAM_SET = "getCurrentParamSet";
	    private static String METHOD_GET_PARAMETER_SETS = "getParameterSets";
	    private static String METHOD_GET_PREPARED_PARAMETERS = "getPreparedParameters";
	    private static String METHOD_GET_PARAMETER_PROPERTIES = "getParameterProperties";
	    private static String METHOD_GET_VALUE = "getValue";
	    private static String METHOD_EXECUTE_BATCH = "executeBatch";
	    private static String FIELD_STMT_PARAMS = "stmtParams";
	    private static String FIELD_SQL = "Sql";
	    private static String FIELD_M_PARAM_PROPERTIES = "m_paramProperties";
	    private static String FIELD_M_ALTERED_SQL = "m_sAlteredSql";
	    private static String FIELD_PREP_STMT = "prepStmt";
	    private static String FIELD_M_AO_VALUES = "m_aoValues";


		
		/**
		 * Unchecked cast to the caller's expected type; a wrong expectation fails with
		 * ClassCastException at the call site, not here.
		 */
		public static <T> T invoke(Object target, String methodName, Object... parms) {
	        return (T) invokeMethod(target, methodName, parms);
	    }
	    /**
	     * Builds the signature from each argument's runtime class, using Object for null.
	     * getDeclaredMethod and getMethod match parameter types exactly, so a method declared with
	     * a supertype or primitive parameter is not found. Any exception, including the one
	     * rethrown by the four-argument overload, is logged and turns into null.
	     */
	    public static Object invokeMethod(Object target, String methodName, Object[] parms) {
	        Object rc = null;
	        try{

	            final Class<?>[] sig = new Class[parms.length];

	            for( int i=0; i< parms.length; i++){
	                Object ob = parms[i];
	                if( ob != null){
	                    sig[i] =  parms[i].getClass();
	                }else{
	                    sig[i] =  Object.class;
	                }
	            }

	            return invokeMethod(target, methodName, parms, sig);
	        }
	        catch (Exception e) {
	            logger.error( e.getMessage(), e);
	        }
	        // Reached only after an exception; rc is never assigned, so the result is null.
	        return rc;
	    }
	    /**
	     * Returns null without invoking when no method matches; any failure in the lookup or the
	     * call is logged and rethrown wrapped in RuntimeException.
	     */
	    public static Object invokeMethod( Object target, String methodName,
	            Object[] args,
	            Class<?>[] paramTypes  ) {
	        Object returnedObj = null;

	        try{
	            final Method method = getMethod(target, methodName, paramTypes);

	            if (method != null) {
	                // Lets private and protected methods of the statement classes be called.
	                method.setAccessible(true);
	                returnedObj = method.invoke(target, args);
	            }

	            return returnedObj;
	        } catch (Throwable ex) {
	            logger.error( ex.getMessage(), ex);
	            throw new RuntimeException(ex);
	        }
	    }

	    /**
	     * Searches from the target's own class up the superclass chain, stopping before Object. At
	     * each level it tries declared methods first, then public ones, including inherited and
	     * interface methods. It returns null for a null target or when no level matches.
	     */
	    public static Method getMethod( Object target, String methodName,
	            Class<?>[] paramTypes ) {
	        Method method=null;
	        try
	        {
	            if(target !=null){



	                Class<?> clazz = target.getClass();
	                do {
	                    try {
	                        method = clazz.getDeclaredMethod(methodName, paramTypes);
	                    }
	                    catch (NoSuchMethodException nsmEx) {
	                        try{
	                            method = clazz.getMethod(methodName, paramTypes);
	                        }
	                        catch (NoSuchMethodException nsm2Ex) {

	                        }
	                    }
	                    // Advances even after a match, but the loop condition ends the search as
	                    // soon as method is set.
	                    clazz = clazz.getSuperclass();
	                }
	                while (method == null && clazz != null && clazz != Object.class);
	            }
	            return method;
	        }
	        catch (Throwable ex) {
	            logger.error( ex.getMessage(), ex);
	            throw new RuntimeException(ex);
	        }
	    }

	    /**
	     * A null instance, a missing field or an access failure all give null, with the failure
	     * logged.
	     */
	    public static Object getFieldValue(String fieldName, Object instance) {
	        Object value = null;
	        if(instance != null){
	        	try
	            {
	                Field field = getField(instance.getClass(), fieldName);
	                if(field != null){
	                    field.setAccessible(true);
	                    value = field.get(instance);
	                }
	            }
	            catch (Exception e) {
	                logger.error( e.getMessage(), e);
	            }
	        }
	        return value;
	    }
	    /**
	     * Does nothing for a null instance or missing field, so setSql leaves the SQL unchanged
	     * when the holder object cannot be read.
	     */
	    public static void setStringFieldValue(String fieldName, Object instance, String fldValue) {
	        if(instance != null){
	            try
	            {
	                Field field = getField(instance.getClass(), fieldName);
	                if(field != null){
	                    field.setAccessible(true);
	                    field.set(instance, fldValue);
	                }
	            }
	            catch (Exception e) {
	            	logger.error( e.getMessage(), e);
	            }
	        }
	    }
	    /**
	     * Looks for a declared field at most three levels deep: the class, its superclass and that
	     * superclass's superclass. A field declared higher up is not found, and null is returned
	     * after logging.
	     */
	    public static Field getField(Class<?> entityClazz, String fieldName) {
	        Field field = null;
	        try {
	            if(entityClazz.isInterface()){
	                entityClazz = entityClazz.getClass();
	            }
	            field = entityClazz.getDeclaredField(fieldName);
	        }
	        catch (NoSuchFieldException ex) {
	            {
	                // try parent entityClazz extends
	                Class<?> targetClass = entityClazz.getSuperclass();
	                try {
	                    field = targetClass.getDeclaredField(fieldName);

	                }       catch (NoSuchFieldException e) {
	                    // try parent parent entityClazz extends
	                    Class<?> superTargetClass = targetClass.getSuperclass();
	                    try {
	                        field = superTargetClass.getDeclaredField(fieldName);
	                    }       catch (NoSuchFieldException nsfe) {
	                    	logger.error( nsfe.getMessage(), nsfe);
	                    }
	                }
	            }
	        }

	        return field;
	    }
	    /**
	     * Accepts only characters 32 through 126. Null gives false and an empty string gives true;
	     * for example, a string containing a tab fails, since a tab is 9.
	     */
	    public static boolean isAsciiPrintable(String str) {
	        if (str == null) {
	            return false;
	        }
	        int sz = str.length();
	        for (int i = 0; i < sz; i++) {
	            char ch = str.charAt(i);
	            if (ch < 32 || ch >= 127) {
	                return false;
	            }
	        }
	        return true;
	    }
	    
	    public static boolean isTeraOrTeraLocalPreparedStatement(Object target)  {
	        // Target must be non-null, since its class is read directly.
	        return instanceOf(target, "TeraPreparedStatement", "TeraLocalPreparedStatement", "TeraCallableStatement", "TeraLocalCallableStatement");
	    }
	    /**
	     * Matches the simple names of the target's class and its direct superclass only, so a
	     * class two levels below a listed name is not recognised.
	     */
	    private static boolean instanceOf(Object target, String...simpleClassNames)  {
	        for(String simpleClassName : simpleClassNames){
	            if(target.getClass().getSimpleName().equals(simpleClassName) ){
	                return true;
	            }
	            if(target.getClass().getSuperclass().getSimpleName().equals(simpleClassName) ){
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    public static void setSql(Object target, String sql) {
	        // Writes the replacement SQL into the statement's private holder: Sql on stmtParams
	        // for the Tera classes, m_sAlteredSql on m_paramProperties otherwise.
	        if (isTeraOrTeraLocalPreparedStatement(target)) {
	            Object localStatementParameters = getFieldValue(FIELD_STMT_PARAMS, target);
	            setStringFieldValue(FIELD_SQL, localStatementParameters, sql);
	        } else {
	            Object paramProperties = getFieldValue(FIELD_M_PARAM_PROPERTIES, target);
	            setStringFieldValue(FIELD_M_ALTERED_SQL, paramProperties, sql);
	        }
	    }

	  /**
	   * Mirror of setSql; returns null when either the holder or the field cannot be read.
	   */
	  public static String getSql(Object target) {
	        String sql = null;
	        if (isTeraOrTeraLocalPreparedStatement(target)) {
	            Object stmtParams = getFieldValue(FIELD_STMT_PARAMS, target);
	            sql = (String) getFieldValue(FIELD_SQL, stmtParams);
	        } else { 
	            Object paramProperties = getFieldValue(FIELD_M_PARAM_PROPERTIES, target);
	            sql = (String) getFieldValue(FIELD_M_ALTERED_SQL, paramProperties);
	        }

	        return sql;
	  }
    /**
     * For executeBatch every queued parameter set is rendered, in list order; for any other method
     * name only the current set is.
     */
    public static String constructParamString(String methodname,Object target) {

        StringBuilder paramStringBuilder = new StringBuilder();
        if (isTeraOrTeraLocalPreparedStatement(target)) {
            Object stmtParams = getFieldValue(FIELD_STMT_PARAMS, target);
            if (METHOD_EXECUTE_BATCH.equals(methodname)) {
                // In the Tera layout the parameter sets sit one level deeper, reached through
                // prepStmt and its getParameterProperties.
                Object prepStmt = getFieldValue(FIELD_PREP_STMT, stmtParams);
                Object paramProperties = invoke(prepStmt, METHOD_GET_PARAMETER_PROPERTIES);
                List<?> paramSetList = invoke(paramProperties, METHOD_GET_PARAMETER_SETS);
                for (Object paramSet : paramSetList) {
                    constructParamStringFromPreparedParams(paramSet, paramStringBuilder);
                }
            } else {
                Object currentParamSet = invoke(stmtParams, METHOD_GET_CURRENT_PARAM_SET);
                constructParamStringFromPreparedParams(currentParamSet, paramStringBuilder);
            }
        } else {
            Object paramProperties = getFieldValue(FIELD_M_PARAM_PROPERTIES, target);
            if (METHOD_EXECUTE_BATCH.equals(methodname)) {
                List<?> paramSetList = invoke(paramProperties, METHOD_GET_PARAMETER_SETS);
                for (Object paramSet : paramSetList) {
                    constructParamStringFromParamSet(paramSet, paramStringBuilder);
                }
            } else {
                Object currentParamSet = invoke(paramProperties, METHOD_GET_CURRENT_PARAM_SET);
                constructParamStringFromParamSet(currentParamSet, paramStringBuilder);
            }
        }

        // Each rendered value ends in a comma, so a trailing comma shows at least one value was
        // written, and it becomes the closing bracket. For example, values 5 and null give 5,null,
        // and then parameters=[5,null]. With nothing rendered the result is an empty string.
        if ((paramStringBuilder.length() > 0) && (paramStringBuilder.charAt(paramStringBuilder.length() - 1) == ',')) {
            paramStringBuilder.insert(0, "parameters=[");
            paramStringBuilder.setCharAt(paramStringBuilder.length() - 1, ']');
        }

        return paramStringBuilder.toString();
    }
    private static void constructParamStringFromPreparedParams(Object paramSet, StringBuilder paramStringBuilder) {
        // Values come from each prepared parameter's getValue; a null array from the reflective
        // call adds nothing.
        Object[] pp = invoke(paramSet, METHOD_GET_PREPARED_PARAMETERS);
        constructParamString(pp, paramStringBuilder);
    }
    private static void constructParamStringFromParamSet(Object paramSet, StringBuilder paramStringBuilder ) {
        // Reads the raw value array directly from the parameter set; a missing array adds nothing.
        Object[] aoValues = (Object[]) getFieldValue(FIELD_M_AO_VALUES, paramSet);
        if(aoValues == null){
            return;
        }
        for (Object value : aoValues) {
            // Null becomes the text null, and any value whose toString has a character outside 32
            // to 126 becomes NotAsciiPrintable. This keeps the rendered string on one printable
            // line.
            if (value == null) {
                value = "null";
            }
            else if(!isAsciiPrintable(value.toString())){
                value ="NotAsciiPrintable";
            }
            paramStringBuilder.append(value.toString());
            paramStringBuilder.append(",");
        }
    }
    
    private static void constructParamString(Object[] pp, StringBuilder paramStringBuilder) {
        if (pp == null) {
            return;
        }

        for (Object ppa : pp) {
            // Same null and printable rules as the raw-array variant, applied to each parameter's
            // getValue result.
            Object ppaValue = invoke(ppa, METHOD_GET_VALUE);
            if (ppaValue == null) {
                ppaValue = "null";
            }
            else if(!isAsciiPrintable(ppaValue.toString())){
                ppaValue ="NotAsciiPrintable";
            }
            paramStringBuilder.append(ppaValue.toString());
            paramStringBuilder.append(",");
        }
    }
}
