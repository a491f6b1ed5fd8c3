package nl.solleria.jimbo;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads a set of scheduled HTTP requests synchronously to local files.
 * 
 * Run this downloader in a thread other than the main UI thread, or crash.
 * 
 * Timeouts are handled.
 */
public class SynchronousDownloader {

    private static final String TAG = "jimbo.downloader";
    private static final String USER_AGENT = "jimbo_app";

	public static interface DownloadDestination {

		/** Called with an open stream. */
		public void accept(InputStream fileInputStream)
				throws SynchronousDownloader.DownloadException;

		/** Some descriptive title of this destination. */
		public String getName();
	}

	private ArrayList<ProgressListener> listeners = new ArrayList<ProgressListener>();

	private int connectionTimeout;
	private int soTimeout;

	public interface ProgressListener {

		/**
		 * Update progress of the given download.
		 * 
		 * @param uri
		 *            uri of source
		 * @param destinationUri
		 *            uri of destination file
		 * @return false to stop downloading
		 */
		public boolean updateProgress(Uri uri, Uri destinationUri,
				long bytesRead, long contentLength,
				Long totalBytesScheduled);
	}

	/**
	 * A single download: source uri, destination uri and optional request headers.
	 */
	public static final class Request {
		public Request(Uri uri) {
			this.uri = uri;
		}

		private Uri destinationUri;
		private CharSequence title;
		private CharSequence description;
		private Uri uri;
		private Map<String, String> requestHeaders = new HashMap<String, String>();
		private Long contentLength; // null if unknown

		public Request addRequestHeader(String header, String value) {
			requestHeaders.put(header, value);
			return this;
		}

		/**
		 * Set a text description of this download.
		 * 
		 * @param description
		 *            the description of this download.
		 * @return this object
		 */
		public Request setDescription(CharSequence description) {
			this.description = description;
			return this;
		}

		/**
		 * Set the title of this download, used in log messages. If no title
		 * is given, a default one based on the source and destination uri is
		 * used.
		 * 
		 * @param title
		 *            the title of this download.
		 * @return this object
		 */
		public Request setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Request setDestinationUri(Uri destinationUri) {
			this.destinationUri = destinationUri;
			return this;
		}

		protected Long getContentLength() {
			return contentLength;
		}

		protected boolean isContentLengthKnown() {
			return contentLength != null;
		}

		protected Request setContentLength(long contentLength) {
			this.contentLength = contentLength;
			return this;
		}

		protected Uri getUri() {
			return uri;
		}

		protected Map<String, String> getRequestHeaders() {
			return requestHeaders;
		}

		protected CharSequence getDescription() {
			return description;
		}

		protected CharSequence getTitle() {
			return title != null ? title : String.format(
					"Download %s to %s.", uri, destinationUri);
		}

		protected Uri getDestinationUri() {
			return destinationUri;
		}
	}

	private List<Request> requests;

	public static class DownloadException extends Exception {
		private static final long serialVersionUID = 1L;

		public DownloadException(Exception cause) {
			super(cause);
		}
		
	}
	
	/** Will return null if any content length impossible to compute. */
	private Long getTotalBytesScheduled() {
		// Lengths 100 and 200 give 300. Lengths 100, 200 and one unknown give null.
		Long result = 0L;
		for (Request r : requests) {
			if (r.isContentLengthKnown())
				result += r.getContentLength();
			else
				return null;
		}
		return result;
	}

	public SynchronousDownloader(int connectionTimeout,
			int readTimeout) {
		this.connectionTimeout = connectionTimeout;
		this.soTimeout = readTimeout;
		reset();
	}
	
	/**
	 * Reset downloader to start scheduling a next set of downloads.
	 */
	public void reset() {
		// Also drops all progress listeners, so they must be added again after every reset.
		requests = new ArrayList<Request>();
		listeners.clear();
	}

	/**
	 * Add a listener to be reported progress when downloading.
	 */
	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Each run gets a new client that reads the current timeouts and follows redirects.
	 */
	private AndroidHttpClient createClient() {
		// Create client.
		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		HttpClientParams.setRedirecting(client.getParams(), true);
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), soTimeout);
		return client;
	}

	/**
	 * Perform the actual downloads.
	 */
	public void download() throws IOException, DownloadException {
		// The client is closed even when a download throws.
		AndroidHttpClient client = createClient();
		try {
			download(client);
		} finally {
			client.close();
		}
	}

	/**
	 * Perform the downloads, but never throw.
	 * 
	 * @return whether a full download of all scheduled downloads and
	 *         destinations succeeded
	 */
	public boolean tryDownload() {
		AndroidHttpClient client = createClient();
		// Starts as true, so an empty queue counts as success.
		boolean result = true;
		try {
			result = download(client);
		} catch (Exception e) {
			Log.d(TAG, "error while downloading", e);
			Log.e(TAG,"error while downloading: " + e.getMessage());
			result = false;
		} finally {
			client.close();
		}
		return result;
	}

	private boolean download(AndroidHttpClient client) throws IOException,
			DownloadException {
		// Computed once, before any response is seen. Lengths learned from responses do not change
		// the total passed to listeners.
		Long totalBytesScheduled = getTotalBytesScheduled();

		// For each source, open the web resource and write it to its
		// destination file, reporting progress to the listeners.
		boolean result = true;
		for (Request request : requests) {
			String logTag = request.getTitle().toString();
			Log.i(TAG, "Starting " + logTag);
			Uri uri = request.getUri();
			Log.d(TAG, "Uri = " + uri);
			HttpGet httpGet = new HttpGet(uri.toString());
			// Headers come from a map, so each name is sent once with the last value added.
			for (String requestHeader : request.getRequestHeaders().keySet()) {
				httpGet.setHeader(requestHeader, request.getRequestHeaders()
						.get(requestHeader));
			}
			// Connection failures and timeouts here propagate as IOException, not as
			// DownloadException.
			HttpResponse response = client.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG,"StatusCode=" + statusCode);

			long contentLength = response.getEntity().getContentLength();
			Log.d(TAG,"ContentLength=" + contentLength);
			// From here on the request counts as having a known length, even when the server sent
			// none and the value is -1.
			request.setContentLength(contentLength);

			// Any status other than 200 stops the whole run. Later requests are not fetched and
			// the result is false.
			if (statusCode == HttpStatus.SC_OK) {
				InputStream contentStream = response.getEntity().getContent();

				// The destination uri must be set. Only its path is used, so it must denote a
				// local file.
				String destinationFilename = request.getDestinationUri()
						.getPath();
				Log.d(TAG,"destinationFilename=" + destinationFilename);
				File f = new File(destinationFilename);
				// Creates missing parent directories. Its result is not checked, so a failure
				// shows up only when the file is opened.
				f.getParentFile().mkdirs();
				byte[] buffer = new byte[10 * 1024];
				int bytesRead;
				long totalBytesRead = 0;
				OutputStream outputStream = new FileOutputStream(f);
				int percentRead = 0;
				try {
					while ((bytesRead = contentStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
						totalBytesRead += bytesRead;
						// Counts tenths, not percent: 5,000 of 20,000 bytes gives 2, so the log
						// line appears about every 10%.
						int currentPercentRead = (int) (10 * totalBytesRead / request
								.getContentLength());
						if (currentPercentRead != percentRead) {
							percentRead = currentPercentRead;
							Log.d(TAG, String.format(
									"Job %s: %d/%d KB read", logTag,
									totalBytesRead / 1024, request
											.getContentLength() / 1024));
						}
						// Listeners hear about partial progress only while the count is below the
						// content length. The final count is reported once, after the loop.
						if (totalBytesRead < request.getContentLength()) {
							for (ProgressListener l : listeners) {
								if (!l.updateProgress(request.getUri(),
										request.getDestinationUri(),
										totalBytesRead, request.getContentLength(),
										totalBytesScheduled)) {
									// A listener returning false ends the whole run. The finally
									// below still closes both streams, the partial file stays, and
									// later listeners are not asked.
									result = false;
									return result;
								}
							}
						}
					}
				} catch (Exception e) {
					// Errors while copying, including exceptions thrown by listeners, are wrapped
					// in DownloadException.
					Log.e(TAG, "Fout bij het downloaden", e);
					throw new DownloadException(e);
				} finally {
					try {
						outputStream.close();
						contentStream.close();
					} catch (Exception e) {
						// ignore.
					}
				}
				Log.i(TAG,"Done with job " + request);
				for (ProgressListener l : listeners) {
					Log.d(TAG,"notifying " + l);
					if (!l.updateProgress(request.getUri(),
							request.getDestinationUri(), totalBytesRead,
							request.getContentLength(), totalBytesScheduled)) {
						result = false;
						return result;
					}
				}
			} else {
				Log.e(TAG, "http status not OK but " + statusCode + "; stopping.");
				// The caller closes the client again in its finally.
				client.close();
				result = false;
				break;
			}
		}
		return result;
	}

	public void enqueue(Request request) {
		requests.add(request);
	}

	/**
	 * A job without a length makes getTotalBytesScheduled return null for the whole queue.
	 */
	void addJob(Uri uri, Uri destinationUri) {
		requests.add((new Request(uri))
				.setDestinationUri(destinationUri));
	}

	void addJob(Uri uri, Uri destinationUri, long contentLength) {
		requests.add((new Request(uri)).setDestinationUri(
				destinationUri).setContentLength(contentLength));
	}

	/**
	 * Takes effect on the next download() or tryDownload(), as each of them creates a new client.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int readTimeout) {
		this.soTimeout = readTimeout;
	}
}
