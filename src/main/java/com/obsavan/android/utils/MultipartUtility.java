package com.obsavan.android.utils;

import com.obsavan.android.models.response.MultipartResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Sends a multipart/form-data POST over HttpURLConnection: form fields and file parts are
 * streamed as they are added, and finish() returns the status and body of the reply.
 */
public class MultipartUtility {

  private static final String LINE_FEED = "\r\n";

  private final String boundary;
  private final String charset;
  private final HttpURLConnection httpConn;
  private final OutputStream outputStream;
  private final PrintWriter writer;

  public MultipartUtility(String requestURL, String charset) throws IOException {
    this.charset = charset;
    this.boundary = "===" + System.currentTimeMillis() + "===";
    httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
    httpConn.setUseCaches(false);
    httpConn.setDoOutput(true);
    httpConn.setDoInput(true);
    // Streams the body instead of buffering whole files in memory.
    httpConn.setChunkedStreamingMode(0);
    httpConn.setRequestMethod("POST");
    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    outputStream = httpConn.getOutputStream();
    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
  }

  public void addFormField(String name, String value) {
    writer.append("--").append(boundary).append(LINE_FEED)
        .append("Content-Disposition: form-data; name=\"").append(name).append("\"")
        .append(LINE_FEED)
        .append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
        .append(LINE_FEED)
        .append(value == null ? "" : value).append(LINE_FEED);
    writer.flush();
  }

  public void addFilePart(String fieldName, File uploadFile) throws IOException {
    try (InputStream inputStream = new FileInputStream(uploadFile)) {
      addFilePartFromStream(fieldName, uploadFile.getName(), inputStream);
    }
  }

  /**
   * Sends the stream as a file with the given name; the stream is closed afterwards.
   */
  public void addFilePartFromStream(String fieldName, String fileName, InputStream inputStream)
      throws IOException {
    String contentType = URLConnection.guessContentTypeFromName(fileName);
    writer.append("--").append(boundary).append(LINE_FEED)
        .append("Content-Disposition: form-data; name=\"").append(fieldName)
        .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
        .append("Content-Type: ")
        .append(contentType == null ? "application/octet-stream" : contentType).append(LINE_FEED)
        .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
        .append(LINE_FEED);
    writer.flush();
    try (InputStream in = inputStream) {
      IOUtils.copy(in, outputStream);
    }
    outputStream.flush();
    writer.append(LINE_FEED);
    writer.flush();
  }

  /**
   * Closes the request and reads the reply: the HTTP status and the body (the error body for a
   * failed status).
   */
  public MultipartResponse finish() throws IOException {
    writer.append("--").append(boundary).append("--").append(LINE_FEED);
    writer.close();
    MultipartResponse response = new MultipartResponse();
    try {
      int status = httpConn.getResponseCode();
      InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST
          ? httpConn.getInputStream() : httpConn.getErrorStream();
      response.setStatus(status);
      response.setBody(body == null ? "" : IOUtils.toString(body, charset));
    } finally {
      httpConn.disconnect();
    }
    return response;
  }
}
