package no.qualaza.android.blackbox.handlers;

import java.io.File;
import java.io.IOException;

import no.qualaza.android.blackbox.LogRecord;

/**
 * This FileLogHandler expands FileLogHandler by adding log rotation.
 */
public class RotatingFileLogHandler extends FileLogHandler {

	private final int mRolloverSize;

	/**
	 * Creates a new RotatingFileLogHandler. The default rollover size is 10
	 * MB.
	 * 
	 * @param file
	 *            Path to the logfile currently being written.
	 */
	public RotatingFileLogHandler(String file) {
		super(file);
		// 10 MB = 10 × 1024 × 1024 = 10485760 bytes.
		mRolloverSize = 1024 * 1024 * 10;
	}

	public RotatingFileLogHandler(String file, int rolloverSize) {
		super(file);
		mRolloverSize = rolloverSize;
	}

	@Override
	protected void writeOut(LogRecord record) throws IOException {
		// Check if we have reached the rollover size
		if (mOut.getChannel().size() >= mRolloverSize) {
			rollover();
		}
		super.writeOut(record);
	}

	private void rollover() throws IOException {
		// Close and rename the old log file, and start afresh.
		mOut.close();
		// Only one backup is kept, and later rollovers try to overwrite "<name>.old".
		File file = new File(mFile.getParentFile(), mFile.getName() + ".old");
		if (!mFile.renameTo(file)) {
			// FIXME Would be nice to be able to change, or experiment with the logger somehow : (
			mEnabled = false;
		}
		// Reopens the same path in append mode; after a successful rename this starts an empty
		// file.
		open(mFile);
	}

}
