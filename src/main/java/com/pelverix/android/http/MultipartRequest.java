/*
 * Sends a JSON body and one file in a single multipart/form-data POST via Volley, then parses the
 * answer as a JSON object. The body is built only when Volley calls getBody, so file read errors
 * surface there and not in the constructor. Parsed answers go to the listener, and unparsable ones
 * become a ParseError for the error listener.
 */
package com.pelverix.android.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A POST of multipart/form-data: the JSON request body as the part "json" and one file under the
 * form name the caller gives. The answer is read as a JSON object.
 */
final class MultipartRequest extends Request<JSONObject> {

	private static final String JSON_PART = "json";

	private final File file;
	private final String fileFormName;
	private final String json;
	private final Response.Listener<JSONObject> listener;
	/**
	 * The random UUID makes this boundary unlikely to appear inside the JSON or file bytes. The
	 * same value must appear in the content type header and in every delimiter, or the server
	 * cannot split the parts.
	 */
	private final String boundary = "NPBoundary" + UUID.randomUUID().toString().replace("-", "");

	MultipartRequest(final String url, final File file, final String fileFormName, final String json, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, errorListener);
		this.file = file;
		this.fileFormName = fileFormName;
		this.json = json;
		this.listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Reads the file when the request is sent; a file that cannot be read fails the request.
	 */
	@Override
	public byte[] getBody() {
		try {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			writePartHeader(body, "form-data; name=\"" + JSON_PART + "\"", "application/json; charset=utf-8");
			body.write(json.getBytes("UTF-8"));
			// This CRLF ends the JSON content before the next part's delimiter line.
			body.write("\r\n".getBytes("UTF-8"));
			writePartHeader(body, "form-data; name=\"" + fileFormName + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
			final InputStream in = new FileInputStream(file);
			try {
				final byte[] chunk = new byte[8192];
				// Copies the file in 8192-byte chunks until read returns -1 at end of file.
				for (int n; (n = in.read(chunk)) != -1;) {
					body.write(chunk, 0, n);
				}
			} finally {
				in.close();
			}
			// The two trailing dashes mark the closing delimiter, which ends the multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return body.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to build the upload of " + file, e);
		}
	}

	private void writePartHeader(final ByteArrayOutputStream body, final String disposition, final String contentType) throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
		try {
			// Decodes with the charset named in the response headers, or UTF-8 when none is given.
			final String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(final JSONObject response) {
		listener.onResponse(response);
	}
}
