package com.pelverix.android.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection utility class. 
 *
 */
public final class Reflect {
	
	/**
	 * Utility method to check whether the given fully qualified class path is exists or not.
	 * @param fqcPath Fully qualified class path to look and get it loaded. 
	 * @return True if the class is loaded, false otherwise.
	 */
	public static boolean classExists(final String fqcPath) {
		// Class.forName also initializes the class, so static initializers run on the first
		// successful check.
		try {
			Class.forName(fqcPath);
		} catch (ClassNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Utility method to generically invoke api method using reflection.
	 * @param target Target object to match against the method prior to invocation.
	 * @param name Name of the method to call.
	 * @param cls Classes of the method parameters which will be matched against prior to invocation.
	 * @param params Parameters for the method to be invoked with.
	 * @return Returns the result of the invoked method call.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(final Object target, final String name,
			final Class<?>[] cls, final Object[] params) {
		// The cast is unchecked; a wrong T shows up as a ClassCastException at the caller's
		// assignment, not here.
		return (T) invokeMethodChecked(target, name, cls, params);
	}
	
	/**
	 * Utility reflection method to call a method on an object with specific method parameters.
	 * It will return an object result of the method called.
	 * @param target The target object to be used when calling the method
	 * @param name The name of the method to be called
	 * @param cls The class of the parameters that the method takes
	 * @param params The parameter values for the method
	 * @return The result of the method call.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T invokeMethodChecked(final Object target, final String name,
			final Class<?>[] cls, final Object[] params) {
		try {
			final Class<?> targetCls = target != null ? target.getClass() : Class.forName(null);
			// getMethod finds only public methods, including inherited ones, unlike findMethod,
			// which also finds non-public declared methods.
			final Method method = targetCls.getMethod(name, cls);
			
			return (T) method.invoke(target, params);
		} catch (NoSuchMethodException e) {
			// Each checked reflection failure is rethrown wrapped in a RuntimeException, with the
			// original kept as the cause.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reflection via MethodInvoker class. Use this method as a way of invoking reflection methods.
	 */
	public static final class MethodInvoker {
		
		private final String methodName;
		private final Object target;
		private List<Class<?>> paramTypes;
		private List<Object> paramValues;
		private Class<?> targetClass;
		private boolean isStatic;
		private boolean accessible;
		
		public MethodInvoker(final Object target, final String methodName) {
			this.target = target;
			this.methodName = methodName;
			this.paramTypes = new ArrayList<Class<?>>();
			this.paramValues = new ArrayList<Object>();
			// With a null target, targetClass stays null until setStaticClass is called; until
			// then, invoke throws NoSuchMethodException.
			this.targetClass = target != null ? target.getClass() : null;
		}
		
		/**
		 * Types and values are appended in parallel, so call order fixes the parameter order of
		 * the method looked up.
		 */
		public final <T> MethodInvoker addParam(final Class<T> paramType, final T value) {
			paramTypes.add(paramType);
			paramValues.add(value);
			return this;
		}
		
		public final MethodInvoker setStaticClass(final Class<?> clsType) {
			isStatic = true;
			targetClass = clsType;
			return this;
		}
		
		/**
		 * With true, invoke makes the method accessible first, so that a private or protected
		 * method that findMethod finds can be called.
		 */
		public final MethodInvoker setAccessible(final boolean accessible) {
			this.accessible = accessible;
			return this;
		}
		
		/**
		 * Invokes the method.
		 * @Note: The class is relying on automatic boxing in order to pass in the primitive type of the target.  
		 * @return The result of the method execution.
		 */
		public final Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
			// Matching is exact on the declared types: pass int.class for an int parameter, and
			// invoke unboxes the value.
			final Class<?>[] cls = new Class[paramTypes.size()];
			final Class<?>[] typeArray = paramTypes.toArray(cls);
			final Method targetMethod = findMethod(targetClass, methodName, typeArray);
			if (accessible) {
				targetMethod.setAccessible(true);
			}
			
			final Object[] params = paramValues.toArray();
			// For static methods the receiver is null, so the target given to the constructor is
			// ignored.
			if (isStatic) {
				return targetMethod.invoke(null, params);
			}
			
			return targetMethod.invoke(target, params);
		}
	}
	
	/**
	 * Helper method that traverses the class hierarchy till it retrieves the method to call with.
	 * @param targetClass The class of the target object.
	 * @param targetMethodName The name of the target method.
	 * @param argTypes The list of the method's argument classes.
	 * @return The declared method found in the class or one of its superclasses.
	 */
	public static Method findMethod(final Class<?> targetClass, final String targetMethodName, final Class<?>... argTypes)
			throws NoSuchMethodException {
		// getDeclaredMethod sees private members of a single class only, so the search climbs
		// superclasses; interfaces are not searched, and the most derived match wins.
		Class<?> type = targetClass;
		while (type != null) {
			try {
				final Method method = type.getDeclaredMethod(targetMethodName, argTypes);
				
				return method;
			} catch (NoSuchMethodException e) {
				type = type.getSuperclass();
			}
		}

		// Reached when the hierarchy is exhausted or when targetClass is null.
		throw new NoSuchMethodException();
	}

	/**
	 * Gets the value of a field from the provided object.
	 * @param fieldOwner
	 * @param fieldName
	 * @return The value of the field
	 */
	public static Object getFieldValue(final Object fieldOwner, final String fieldName) {
		Object result = null;
		if (fieldOwner == null) {
			return null;
		}
		
		try {
			// Only fields declared in the owner's runtime class are found, not inherited ones;
			// getFieldValueIn covers those.
			final Field field = fieldOwner.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			result = field.get(fieldOwner);
		} catch (Exception e) {
			// A missing field, a failed access and a stored null all give null, so callers can't
			// tell them apart.
			result = null;
		} 		
		return result;
	}
	
	/**
	 * Gets the value of a field from the provided object, specifying also the class on which to obtain the field from.
	 * @param fieldOwner
	 * @param fieldName
	 * @return The value of the field
	 */
	public static Object getFieldValueIn(final Object fieldOwner, final String fieldName, final Class<?> cls) {
		Object result = null;
		if (fieldOwner == null) {
			return null;
		}
		
		try {
			// cls must be the class that declares the field; a null cls makes this throw, and null
			// is returned.
			final Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			result = field.get(fieldOwner);
		} catch (Exception e) {
			result = null;
		} 		
		return result;
	}
	
	/**
	 * Sets the value of the field in an object.
	 * @param fieldOwner
	 * @param fieldName
	 * @param value
	 */
	public static void setFieldValue(final Object fieldOwner, final String fieldName, final Object value, final Class<?> cls) {
		if (fieldOwner == null) {
			return;
		}
		
		try {
			final Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			// A missing field or a type mismatch leaves the field unchanged and is not reported to
			// the caller.
			field.set(fieldOwner, value);
		} catch (Exception e) {
			
		} 
	}
}
