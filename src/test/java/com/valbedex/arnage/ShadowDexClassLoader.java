/*
 * Runs a dex class loader on the JVM: __constructor__ builds a child-first URLClassLoader over the
 * jar, and findClass hands every name to it.
 */
package com.valbedex.arnage;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * DexClassLoader on Robolectric, which runs no dex code: the classes of the jar at dexPath are
 * defined from its .class files, and the classes they use come from Robolectric's Android, as the
 * device's boot class loader gives them. The jar's classes come first, so the jar keeps its own
 * copies of classes the app also has, as on a device. DexClassLoader's only code is its constructor;
 * what loads is its base class, BaseDexClassLoader, so that is the class shadowed.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {

	private ClassLoader mJar;

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
			throws MalformedURLException {
		// The parent argument is unused, and names the jar lacks fall back to the loader of
		// BaseDexClassLoader; optimizedDirectory and librarySearchPath are ignored too.
		mJar = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() }, BaseDexClassLoader.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Locking per name keeps two threads from defining one class twice, which would
				// throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null) {
						try {
							loaded = findClass(name);
						} catch (ClassNotFoundException e) {
							// Only names the jar lacks reach the parent-first lookup of the base
							// loadClass.
							return super.loadClass(name, resolve);
						}
					}
					return loaded;
				}
			}
		};
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Names missing from the jar still resolve here, through the jar loader's fallback.
		return mJar.loadClass(name);
	}
}
