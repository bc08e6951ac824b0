/*
 * Shows the app's log file as text in a scrolling view built in code, reading the whole file once
 * at creation; without a file it shows a fixed message instead.
 */
package no.qualaza.android.HentMeg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the content of the log file.
 */
public class LogViewActivity extends Activity {

	private static Logger log = LoggerFactory.getLogger("HentMeg");

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		// The view is in place before reading, so the screen appears even if the read fails.
		setContentView(scroll);

		File logFile = AndroidApplication.getInstance().getLogFile();
		if (logFile == null || !logFile.exists()) {
			text.setText(R.string.no_log);
			return;
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(logFile), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A failed read still shows the lines read so far, since sb is set afterwards.
			log.warn("Cannot read log file", e);
		}
		text.setText(sb);
	}

}
