package no.qualaza.android.HentMeg.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * One HTTP call to the backend. Callers run it off the UI thread and catch what execute throws.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	private final String url;
	/**
	 * Sent in the order they were added. A name added twice is sent twice, because
	 * addRequestProperty adds rather than replaces.
	 */
	private final List<String[]> headers = new ArrayList<String[]>();

	private int responseCode;
	private String message;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	/**
	 * A header with a null value, such as missing credentials, is not sent.
	 */
	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void execute(RequestMethod method) throws IOException {
		execute(method, null);
	}

	/**
	 * The entity's content type and encoding go along as headers.
	 */
	public void execute(RequestMethod method, HttpEntity entity) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method.name());
			for (String[] header : headers) {
				if (header[1] != null) {
					connection.addRequestProperty(header[0], header[1]);
				}
			}
			if (entity != null) {
				if (entity.getContentType() != null) {
					// setRequestProperty replaces any header of the same name given through
					// addHeader.
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				if (entity.getContentEncoding() != null) {
					connection.setRequestProperty("Content-Encoding", entity.getContentEncoding().getValue());
				}
				// A body is written only when an entity is given. A call without one sends none.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
			}
			// This sends the request if it has not gone yet. If no answer comes, it throws, and
			// the fields keep the values of the previous call.
			responseCode = connection.getResponseCode();
			message = connection.getResponseMessage();
			// An error answer's body comes from the error stream.
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// The stream is null when there is no body, and response is then null.
			response = in == null ? null : read(in);
		} finally {
			// Runs on both success and failure.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// All bytes are gathered before decoding, so a UTF-8 character split across two reads
			// stays whole.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 0 until a call has answered.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * The message of the answer's status line.
	 */
	public String getErrorMessage() {
		return message;
	}

}
