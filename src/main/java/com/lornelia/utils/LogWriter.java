package com.lornelia.utils;

import java.io.IOException;

/**
 * Shared log file writer. No log file is opened in this build, so mLogWriter stays null and
 * close() has nothing to release.
 */
public class LogWriter {

	public static LogWriter mLogWriter = null;

	public void close() throws IOException {
	}
}
