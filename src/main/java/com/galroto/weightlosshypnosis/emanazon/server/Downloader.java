/*
 * Talks to the backend with plain HTTP GETs built from a base address, a command name and a map of
 * query values. request fetches a JSON body into a ServerResponse, and DownloaderAsynkTask streams
 * a response body to "<path>.mp3", publishing percent progress. In both, the result is a numeric
 * code: the HTTP status, 0 when the URL or JSON is bad in request, or 10 for a failed or short
 * download.
 */
package com.galroto.weightlosshypnosis.emanazon.server;

import android.util.Log;

import com.galroto.weightlosshypnosis.util.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
	/**
	 * The system property weightlosshypnosis.backend, when set, points the app at another server.
	 */
	private static final String BASEURL = System.getProperty("weightlosshypnosis.backend", "https://prod.audio-backend.example/");

	/**
	 * Values are appended without URL encoding, in HashMap order, and then the trailing '&' is
	 * deleted; for example "a.php" with {x=1} gives BASEURL + "a.php?x=1". An empty map leaves no
	 * '&', so deleteCharAt(-1) throws StringIndexOutOfBoundsException.
	 */
	public static URL buildUrl(String rpcCommand, HashMap<String, String> values) throws MalformedURLException {
		StringBuilder url = new StringBuilder();
		url.append(BASEURL);
		url.append(rpcCommand + "?");
		for (String key : values.keySet()) {
			url.append(key + "=" + values.get(key) + "&");
		}
		url.deleteCharAt(url.lastIndexOf("&"));
		String s = url.toString();
		return new URL(s);
	}

	/**
	 * For a non-200 status, response stays null and code holds that status. A malformed URL keeps
	 * the initial code 0, a JSON error resets it to 0, and other IOExceptions propagate to the
	 * caller.
	 */
	public static ServerResponse request(String rpcCommand, HashMap<String, String> values) throws IOException {
		ServerResponse result = new ServerResponse();
		try{
			URL url = Downloader.buildUrl(rpcCommand, values);
			
			Log.i("TAG", "Downloader request: "+ url);
			
			HttpURLConnection connection = (HttpURLConnection) (url.openConnection());
			connection.setRequestMethod("GET");
			connection.connect();
			result.code = connection.getResponseCode();
			if (result.code == 200) {
				InputStream in = connection.getInputStream();
				String out = convertStreamToString(in);
				// The server's "&amp;" entities are unescaped before JSON parsing.
				out = out.replaceAll("&amp;", "&");
				result.response = new JSONObject(out);
			} else {
				try {
					// Any failure while reading this body is ignored; it affects only the log
					// line.
					Log.i("TAG",
							convertStreamToString(connection.getInputStream())
							.replaceAll("&amp;", "&"));
				} catch (Exception e) {
				}
			}

		}catch (MalformedURLException e) {
		} catch (JSONException e1) {
			result.code = 0;
		}
		return result;
	}

	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops line terminators, so a multi-line body is joined with no separators,
			// which is harmless for JSON.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static class ServerResponse {
		/**
		 * Stays 0 unless a status is read.
		 */
		int code = 0;
		JSONObject response;
	}

	public static abstract class DownloaderAsynkTask extends
	AsyncTask<Void, Integer, Integer> {
		URL downloadUrl;
		String filePath;

		/**
		 * The URL is built once, here, and the task can only be executed once.
		 */
		public DownloaderAsynkTask(String url, HashMap<String, String> values,
				String path) {
			try {
				downloadUrl = Downloader.buildUrl(url, values);
			} catch (IOException e) {
			}
			filePath = path;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServerResponse result = new ServerResponse();
			try {
				Log.i("TAG", "Connect: "+ downloadUrl);
				
				HttpURLConnection connection = (HttpURLConnection) downloadUrl
						.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				Log.i("TAG", "code: "+connection.getResponseCode());
				result.code = connection.getResponseCode();
				if (result.code == 200) {
					// Progress is measured against the Content-Length header.
					int fileLength = connection.getContentLength();

					InputStream input = new BufferedInputStream(
							connection.getInputStream());
					OutputStream output = new FileOutputStream(filePath + ".mp3");
					Log.i("TAG_IAP", "saving to: "+ filePath + ".mp3");
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					// Closed in finally, also when a read or write fails.
					try {
						while ((count = input.read(data)) != -1) {
							total += count;
							// total is a long, so total * 100 does not overflow before the
							// division; for a 2048-byte file the first 1024-byte read publishes
							// 50.
							publishProgress((int) (total * 100 / fileLength));
							output.write(data, 0, count);
						}
						output.flush();
					} finally {
						output.close();
						input.close();
					}
					// a short body means the download was cut off
					if (total < fileLength) {
						// Same failure value as the exception paths below, so the caller sees a
						// truncated body as a failed download.
						result.code = 10;
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (MalformedURLException e) {
				result.code = 10;
			} catch (IOException e) {
				result.code = 10;
			}

			return result.code;
		}

		@Override
		protected abstract void onProgressUpdate(Integer... progress);

		@Override
		protected abstract void onPostExecute(Integer result);
	}
}
