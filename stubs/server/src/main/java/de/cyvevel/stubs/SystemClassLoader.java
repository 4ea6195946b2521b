package de.cyvevel.stubs;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * STAND-IN for Java 8's system class loader, which is a URLClassLoader: Updater.runProgram and
 * UpdateMain.secondaryMain cast it so and add the program's jars by its protected addURL. Given to
 * the JVM as -Djava.system.class.loader=de.cyvevel.stubs.SystemClassLoader together with
 * --add-opens java.base/java.net=ALL-UNNAMED.
 */
public class SystemClassLoader extends URLClassLoader {

	public SystemClassLoader(ClassLoader parent) {
		// No URLs of its own, unlike Java 8's, which holds the class path.
		super(new URL[0], parent);
	}
}
