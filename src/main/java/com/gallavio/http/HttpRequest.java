/*
 * Declares the operations one HTTP request object offers: setting its URL, headers, content type
 * and a body stream or file upload, executing it, then reading the status code, headers, content
 * length and response body. It also offers abort, reset and close.
 */
package com.gallavio.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface HttpRequest {

    void setUrl(String url) throws IOException;

    long getContentLength() throws IOException;

    String getHeader(String name) throws IOException;

    void close() throws IOException;

    void uploadFile(File file, long exactSize, String dataFieldName, String requestId) throws IOException;

    void setHeader(String name, String val) throws IOException;

    void setBodyStream(InputStream is, long size) throws IOException;

    void setContentType(String contentType) throws IOException;

    void execute() throws IOException;

    InputStream getInputStream() throws IOException;

    void abort();

    void reset();

    int getStatusCode() throws IOException;

    String getResponseText() throws IOException;
}
