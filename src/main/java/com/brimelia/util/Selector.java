/*
 * Wraps one public method, found by reflection from a class, a name and parameter types, and calls
 * it on a given object. If the lookup fails the method stays null: the getters then report null,
 * invoke returns null and execute returns a null Future. Optional default arguments fill each
 * call, and each UNDEF_PARAM slot takes the caller's arguments in order. execute and toFunction
 * both go through invoke, either on an executor thread or as a Function over an argument array.
 */
package com.brimelia.util;

import com.brimelia.util.collect.Function;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @brief Une selection invoque par réflexion une méthode publique définie par sa classe, son nom et les types de ses paramètres
 */
public class Selector<T> {

    private Method mMethod;
    private Object[] mDefaultParams;

    public static final Object UNDEF_PARAM = new Object();

    private static ExecutorService mDefaultExecutor = null;

    public Selector(Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            mMethod = targetClass.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            e.printStackTrace();

            mMethod = null;
        }
    }

    public Class<?> getTargetClass() {
        return mMethod == null ? null : mMethod.getDeclaringClass();
    }

    public String getMethodName() {
        return mMethod == null ? null : mMethod.getName();
    }

    public Class<?>[] getParameterTypes() {
        return mMethod == null ? null : mMethod.getParameterTypes();
    }

    public Method getMethod() {
        return mMethod;
    }

    /**
     * défini les default values; les UNDEF_PARAM sont remplacés par les paramètres de l'appel
     */
    public Selector<T> setDefaultParams(Object... defaultParams) {
        if (defaultParams != null) {
            Class<?>[] classArray = getParameterTypes();
            int defaultParamQty = classArray == null ? 0 : classArray.length;

            // Defaults are kept only when there is one per declared parameter. A wrong count, or a
            // null array, leaves any earlier defaults in place.
            if (defaultParams.length == defaultParamQty) {
                mDefaultParams = defaultParams;
            }
        }

        return this;
    }

    /**
     * Execute the selection in the caller thread
     */
    @SuppressWarnings("unchecked")
	public final T invoke(Object object, Object... parameters) {
        Object result = null;

        if (mMethod == null) {
            result = null;
        } else {
            try {
                if (mDefaultParams != null) {
                    // Cloned so that filling the UNDEF_PARAM slots never changes the stored
                    // defaults used by later calls. Example: defaults (UNDEF_PARAM, 5) and call
                    // arguments ("a") give ("a", 5).
                    Object[] params = mDefaultParams.clone();

                    // With no call arguments the defaults are passed as they are. Extra call
                    // arguments are ignored, and too few raise an index error that the catch below
                    // wraps.
                    if (parameters.length > 0) {
                        int nextParam = 0;

                        for (int i = 0; i < params.length; ++i) {
                            if (params[i] == UNDEF_PARAM) {
                                params[i] = parameters[nextParam++];
                            }
                        }
                    }

                    parameters = params;
                }

                result = mMethod.invoke(object, parameters);
            } catch (Exception e) {
                e.printStackTrace();

                // Reflection errors reach the caller unchecked, including an exception thrown by
                // the target method, which arrives wrapped in InvocationTargetException.
                throw new RuntimeException(e);
            }
        }

        // Unchecked cast: a return value that does not fit T fails only where the caller uses the
        // result.
        return (T) result;
    }

    /**
     * Execute the Selection in the default executor
     */
    public final Future<T> execute(final Object object, final Object... parameters) {
        return execute(getDefaultExecutor(), object, parameters);
    }

    /**
     * Execute the request in the @p executor thread
     * 
     * @param executor
     *            thread executeur
     * @param object
     *            l'objet de la selection
     * @param parameters
     *            parametres de la methodes invoquéee
     */
    public final Future<T> execute(final ExecutorService executor, final Object object,
            final Object... parameters) {
        // With no method, no task is submitted. Otherwise the Future yields invoke's result, or
        // its RuntimeException wrapped in an ExecutionException.
        return mMethod == null ? null : executor.submit(new Callable<T>() {

            @Override
            public T call() throws Exception {
                return invoke(object, parameters);
            }
        });
    }

    public final Function<Object[], T> toFunction(final Object object) {
        return new Function<Object[], T>() {

            @Override
            public T apply(Object[] parameters) {
                return invoke(object, parameters);
            }
        };
    }

    /**
     * Created on the first execute that uses the default executor and shared by all Selectors. A
     * cached pool reuses idle threads and starts new ones as needed.
     */
    private static ExecutorService getDefaultExecutor() {
        if (mDefaultExecutor == null) {
            mDefaultExecutor = Executors.newCachedThreadPool();
        }

        return mDefaultExecutor;
    }
}
