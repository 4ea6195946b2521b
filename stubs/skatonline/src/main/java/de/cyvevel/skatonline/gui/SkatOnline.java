package de.cyvevel.skatonline.gui;

import java.util.Arrays;

/**
 * STAND-IN for the main program, which the updater installs from the update server and starts by
 * this name. Prints one line a call.
 */
public class SkatOnline {

	public static void main(String[] args) {
		System.out.println("main " + Arrays.toString(args) + " skatonline.dir=" + System.getProperty("skatonline.dir"));
	}

	public static void secondaryMain(String[] args) {
		System.out.println("secondaryMain " + Arrays.toString(args));
	}
}
