/*
 * Small file helpers: a delete that ignores null or missing files, a move that overwrites the
 * target, and a script runner.
 */
package org.ap.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileServices {
	
	/**
	 * Defaults to the JVM temporary directory; it is public and mutable, so any change affects
	 * every later user.
	 */
	public static File tempDir = new File(System.getProperty("java.io.tmpdir"));
	
	public static void delete(File file) {
		if (file != null && file.exists()) { file.delete(); }
	}
	
	public static void move(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public static void executeScript(String path, String[] args, boolean wait) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(path);
		command.addAll(Arrays.asList(args));
		// The script shares the agent's standard input, output and error. With wait false the
		// agent carries on at once, and even when waiting the exit code is not checked.
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (wait) { process.waitFor(); }
	}
}
