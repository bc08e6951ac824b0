package no.qualaza.android.blackbox.handlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import no.qualaza.android.blackbox.Formatter;
import no.qualaza.android.blackbox.Handler;
import no.qualaza.android.blackbox.LogRecord;
import no.qualaza.android.blackbox.formatters.DefaultFormatter;

/**
 * Handler that appends formatted log records to a file.
 */
public class FileLogHandler implements Handler {

	protected File mFile;
	protected FileOutputStream mOut;
	protected boolean mEnabled;

	private Formatter mFormatter;
	private final String mLineSeparator;

	/**
	 * Create a new FileLogHandler.
	 * 
	 * @param file
	 *            The name of the logfile to write.
	 */
	public FileLogHandler(String file) {
		// Open the actual log file
		try {
			// Opens in append mode, so earlier contents stay.
			open(new File(file));
			// If the file can't be opened, the handler stays disabled for good and drops every
			// record.
			mEnabled = true;
		} catch (FileNotFoundException e) {
			// TODO: Decide what to do if we cant open the file. We want
			// some kind of exception handling here for sure.
			mEnabled = false;
		}

		mFormatter = new DefaultFormatter();
		mLineSeparator = System.getProperty("line.separator");

	}

	@Override
	public void write(LogRecord record) {
		if (mEnabled) {
			try {
				writeOut(record);
			} catch (IOException e) {
				// Disable logging after a failed write.
				mEnabled = false;
			}
		}
	}

	protected final void open(File file) throws FileNotFoundException {
		mFile = file;
		mOut = new FileOutputStream(mFile, true);
	}

	/**
	 * Write a singe message to the log file.
	 * 
	 * @param record
	 */
	protected void writeOut(LogRecord record) throws IOException {
		println(mFormatter.format(record));

		// Flushing after each record keeps the file current at the cost of a write per entry.
		mOut.flush();

	}

	private void print(String x) throws IOException {
		// Always UTF-8, whatever the platform default encoding is.
		mOut.write(x.getBytes("UTF-8"));
	}

	private void println(String x) throws IOException {
		print(x);
		println();
	}

	private void println() throws IOException {
		print(mLineSeparator);
	}

	@Override
	protected void finalize() throws Throwable {
		if (mOut != null) {
			// The stream is closed only at finalization, which may never run.
			mOut.close();
		}
		super.finalize();
	}
}
