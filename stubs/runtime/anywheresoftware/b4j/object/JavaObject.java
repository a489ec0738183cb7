// Stand-in for the B4A JavaObject library: calls a method or reads a field by name through reflection.
package anywheresoftware.b4j.object;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import anywheresoftware.b4a.AbsObjectWrapper;

public class JavaObject extends AbsObjectWrapper<Object> {
	private boolean isStatic;

	public void InitializeStatic(String className) throws ClassNotFoundException {
		setObject(Class.forName(className));
		isStatic = true;
	}

	private Class<?> target() {
		return isStatic ? (Class<?>) getObject() : getObject().getClass();
	}

	public Object GetField(String name) throws ReflectiveOperationException {
		return target().getField(name).get(isStatic ? null : getObject());
	}

	/** Chooses the overload by argument count and types: boxed values fit primitives, null fits any object type. */
	public Object RunMethod(String name, Object[] args) throws ReflectiveOperationException {
		Object[] a = args == null ? new Object[0] : args;
		for (Method m : target().getMethods()) {
			if (m.getName().equals(name) && fits(m.getParameterTypes(), a)
					&& (!isStatic || Modifier.isStatic(m.getModifiers())))
				return m.invoke(isStatic ? null : getObject(), a);
		}
		throw new NoSuchMethodException(target().getName() + "." + name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			Object v = args[i];
			if (t.isPrimitive() ? v == null || !boxed(t).isInstance(v) : v != null && !t.isInstance(v))
				return false;
		}
		return true;
	}

	private static Class<?> boxed(Class<?> p) {
		if (p == int.class) return Integer.class;
		if (p == boolean.class) return Boolean.class;
		if (p == long.class) return Long.class;
		if (p == float.class) return Float.class;
		if (p == double.class) return Double.class;
		if (p == byte.class) return Byte.class;
		if (p == short.class) return Short.class;
		return Character.class;
	}
}
