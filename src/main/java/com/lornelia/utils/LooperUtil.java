/*
 * Runs a named method of an object asynchronously through reflection: call looks it up among the
 * object's own declared methods whose names end in UI or BG, then posts it to the main Looper for
 * UI or starts a new thread for BG. The method lists are cached per runtime class and shared by
 * all callers under the class-wide lock that synchronized static call holds.
 */
package com.lornelia.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 异步线程调用 目前使用handler执行 兼容性比较好
 * 
 * 如果需要在UI线程执行则以 UI结尾 如果需要在新线程执行则以 BG结尾 
 *  
 *
 */
public class LooperUtil {

	private static Handler sHandler;
	/**
	 * Filled from getDeclaredMethods only, so UI or BG methods a class inherits from a superclass
	 * never enter its list and calls to them find nothing.
	 */
	private static HashMap<Class< ? >, ArrayList<Method>> sCache = new HashMap<Class<?>, ArrayList<Method>>();

	public static synchronized void call(Object object, String methodName, Object... objects) {

		if (object == null) {
			return;
		}
		Class< ? > mClass = object.getClass();
		ArrayList<Method> mMethods = sCache.get(mClass);
		if (mMethods == null) {
			mMethods = new ArrayList<Method>();
			Method[] methods = mClass.getDeclaredMethods();
			for (Method method : methods) {
				String name = method.getName();
				if (name.endsWith("UI") || name.endsWith("BG")) {
					method.setAccessible(true);
					mMethods.add(method);
				}
			}
			sCache.put(mClass, mMethods);
		}

		if (methodName == null) {
			return;
		}
		boolean runInUI = true;
		if (methodName.endsWith("UI")) {
			runInUI = true;
		} else if (methodName.endsWith("BG")) {
			runInUI = false;
		} else {
			return;
		}

		Method targetMethod = null;
		for (Method method : mMethods) {
			String name = method.getName();
			// Matching is by name alone, so among overloads the first one in the list wins, and
			// argument types are checked only when invoke runs.
			if (name.equals(methodName)) {
				targetMethod = method;
				break;
			}
		}

		if (targetMethod != null) {
			MethodRunnale mRunnable = new MethodRunnale(object, targetMethod, objects);

			if (runInUI) {
				// The handler is created on the first UI call; because call is synchronized, two
				// threads cannot both create it.
				if (sHandler == null) {
					sHandler = new Handler(Looper.getMainLooper());
				}
				sHandler.post(mRunnable);
			} else {
				new Thread(mRunnable).start();
			}
		} else {
			if (Log.bDebug) {
				throw new UnsupportedOperationException("looperUtil err className:" + object.getClass().getSimpleName() + ",methodName:"
						+ methodName);
			}
		}

	}

	
	private static class MethodRunnale implements Runnable {

		private Method method;
		private Object[] args;
		private Object object;

		public MethodRunnale(Object object, Method method, Object[] args) {
			this.method = method;
			this.args = args;
			this.object = object;
		}

		public void run() {
			try {
				// Errors from the target are printed and not rethrown, because this runs on a
				// thread where the caller of call cannot catch them.
				method.invoke(object, args);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	}

}
