package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's status page (/7.html on the stream's host and
 * port), whose body is the list "currentListeners,status,peakListeners,maxListeners,
 * uniqueListeners,bitrate,streamTitle". On a failure the listener gets onError(stream URL, code),
 * then onComplete(null).
 */
public class HtmlFetchTask extends TrackInfoLoader<String> {

	/** The server answered, but not with the page. */
	static final int ERROR_NO_PAGE = -1;
	/** The server could not be reached or read. */
	static final int ERROR_CONNECTION = -2;
	/** The page is not a status list. */
	static final int ERROR_BAD_PAGE = -3;

	/**
	 * The length is checked before each read of up to 1024 chars, so a page can reach 16384 + 1023
	 * = 17407 chars.
	 */
	private static final int MAX_PAGE_LENGTH = 16384;

	private final PlaylistCallbacks.CompletionListener listener;
	private String url;
	private int error;

	public HtmlFetchTask(PlaylistCallbacks.CompletionListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			// Same protocol, host and port as the stream; a port of -1 keeps the protocol's
			// default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try {
				// 10 s each to connect and to read.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Without a browser's user agent the server sends the stream instead of the page.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		}
		TrackInfo info = parse(page);
		if (info == null) {
			error = ERROR_BAD_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// onError always comes before onComplete(null).
		if (info == null) {
			listener.onError(url, error);
		}
		listener.onComplete(info);
	}

	private String read(InputStream in) throws IOException {
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] buffer = new char[1024];
		int count;
		// A cancel stops reading, leaving a shorter page.
		while (!isCancelled() && page.length() < MAX_PAGE_LENGTH
				&& (count = reader.read(buffer)) != -1) {
			page.append(buffer, 0, count);
		}
		return page.toString();
	}

	/*
	 * The seven fields inside <body>; the title may itself hold commas. Null for any other page.
	 */
	static TrackInfo parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// Searched from start, so a "</body>" before "<body>" is not used; start -1 is caught
		// below.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// HTML entities are decoded: "&amp;" becomes "&".
		info.streamTitle = Html.fromHtml(fields[6]).toString().trim();
		return info;
	}
}
