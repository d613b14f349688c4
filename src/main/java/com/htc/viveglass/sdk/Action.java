/*
 * Describes a method by name, parameter types and return type for a later reflective lookup.
 * Constructors that leave out the types set them to null.
 */
package com.htc.viveglass.sdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

class Action {
    static String TAG = "Action";

    String method;
    List<Class<?>> parameterClasses;
    Object[] parameters;

    Class returnType;

    Action(String method, List<Class<?>> parameterClasses, Class returnType) {
        this.method = method;
        this.parameterClasses = parameterClasses;
        this.returnType = returnType;
    }

    Action(String method){
        this.method = method;
        this.parameterClasses = null;
        this.returnType = null;
    }

    Action(String method, List<Class<?>> parameterClasses) {
        this.method = method;
        this.parameterClasses = parameterClasses;
        this.returnType = null;
    }

    Action(String method, Class returnType) {
        this.method = method;
        this.parameterClasses = null;
        this.returnType = returnType;
    }

    /**
     * Copies the name, parameter types and return type from a reflected Method and logs its name.
     */
    Action(Method method) {
        Log.i(TAG, "Action(" + method.getName() + ")");
        this.method = method.getName();
        this.parameterClasses = Arrays.asList(method.getParameterTypes());
        this.returnType = method.getReturnType();
    }

    String getMethod() {
        return  method;
    }

    /**
     * Returns null, not an empty array, when no parameter types were given; otherwise returns a
     * new array in list order.
     */
    Class<?>[] getParametersClass() {
        Class<?>[] parameters = null;

        if (parameterClasses != null) {
            parameters = parameterClasses.toArray(new Class<?>[0]);
        }

        return parameters;
    }
}
