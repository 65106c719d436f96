/*
 * Wraps a reflective call by class and method name.
 */
package cn.norrovia.reflecter;

import java.lang.reflect.Method;

public class NorroViaReflecter {
    /**
     * Calls className.methodName with the given parameter types; a null target calls it
     * statically. Throws when the class or method is missing or the call fails.
     */
    public static Object invokeMethod(String className, String methodName, Object target, Class<?>[] types,
                                      Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included, whose parameter types
        // match exactly; an exception the method throws arrives wrapped in
        // InvocationTargetException.
        Method method = Class.forName(className).getMethod(methodName, types);
        return method.invoke(target, args);
    }
}
