/*
 * Sends an HTTP/1.0 request over a raw socket connection and parses the status line and headers of
 * the reply. The method and request headers must be set before the first getOutputStream or
 * getInputStream call, because that call writes the request line and headers in one go.
 * getInputStream then flushes the request and opens the response stream. The first status or
 * header query reads the response head exactly once. A single table holds the request headers and
 * is later cleared and refilled with the response headers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class HttpRequest {
    private String host;
    private String port;
    private String requestLine;
    public StreamConnection connection;
    public OutputStream output = null;
    private InputStream input = null;
    private StringBuffer lineBuffer = new StringBuffer(128);
    private boolean eof = false;
    public String method = "GET";
    private Hashtable headers;
    private boolean requestSent = false;
    private boolean responseRead = false;
    private int statusCode = -1;
    private String lineEnd = "\r\n";

    /**
     * When bareNewline is true, every written line ends with "\n" instead of "\r\n".
     */
    public HttpRequest(String url, boolean bareNewline) throws IOException {
        if (bareNewline) {
            lineEnd = "\n";
        }
        this.requestLine = new StringBuffer().append(url).append(" HTTP/1.0").toString();
        this.parseUrl(url);
        this.connection = (StreamConnection) Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString());
        this.headers = new Hashtable();
        this.input = null;
    }

    public final OutputStream getOutputStream() throws IOException {
        if (this.output == null) {
            // The stream is stored before sendHeaders runs, so sendHeaders' own call back into
            // this method returns it instead of sending the headers twice.
            this.output = ((OutputConnection) this.connection).openOutputStream();
            if (!this.requestSent) {
                this.sendHeaders();
            }
        }
        return this.output;
    }

    public final InputStream getInputStream() throws IOException {
        if (this.input == null) {
            this.getOutputStream();
            // After the flush the output stream is dropped, so write calls from here on have no
            // stream to use.
            if (this.output != null) {
                this.flush();
                this.output = null;
            }
            this.input = ((InputConnection) this.connection).openInputStream();
        }
        return this.input;
    }

    private void parseUrl(String url) {
        int index = 0;
        String hostPart = url;
		if ((index = hostPart.indexOf("//")) > 0) {
            hostPart = hostPart.substring(index + 2);
        }
        if ((index = hostPart.indexOf("/")) > 0) {
            hostPart = hostPart.substring(0, index);
        }
        if ((index = hostPart.indexOf(":")) > 0) {
            this.port = hostPart.substring(index + 1);
            hostPart = hostPart.substring(0, index);
        } else {
            this.port = "80";
        }
        this.host = hostPart;
    }
    
    

    /**
     * Drops every carriage return and stops at a newline or end of stream. Both an empty line and
     * an end of stream with nothing read return null.
     */
    private String readLine() throws IOException {
        this.lineBuffer.setLength(0);
        if (this.eof) {
            return null;
        }
        char ch;
        while ((ch = (char) this.input.read()) != '\uffff') {
            if (ch == '\r') {
                continue;
            } else if (ch == '\n') {
                break;
            }
            lineBuffer.append(ch);
        }
        if (lineBuffer.length() > 0) {
            String string = lineBuffer.toString();
            lineBuffer.setLength(0);
            return string;
        } else {
            return null;
        }
    }

    public final void writeLine(String line) throws IOException {
        this.write(new StringBuffer().append(line).append(lineEnd).toString().getBytes());
    }

    public final void write(byte[] bytes) throws IOException {
        this.write(bytes, 0, bytes.length);
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        this.output.write(bytes, offset, length);
    }

    private void sendHeaders() throws IOException {
        if (!this.requestSent) {
            // Set before getOutputStream is called, so that call does not re-enter this method.
            this.requestSent = true;
            this.getOutputStream();
            this.writeLine(new StringBuffer().append(this.method).append(" ").append(this.requestLine).toString());
            if (this.headers.size() == 0) {
                this.writeLine("");
                return;
            } else {
                Enumeration keys = this.headers.keys();
                Enumeration values = this.headers.elements();
                // Pairs the n-th key with the n-th value from the two enumerations.
                for (int i = 0; i < this.headers.size(); i++) {
                    String key = (String)keys.nextElement();
                    String value = (String)values.nextElement();
                    this.writeLine(new StringBuffer().append(key).append(": ").append(value).toString());
                }
                this.writeLine("");

            }
        }
    }

    public final void flush() throws IOException {
        this.output.flush();
    }

    public final void setHeader(String name, String value) {
        this.headers.put(name, value);
    }

    private void readResponse() throws IOException {
        this.getInputStream();
        if (this.responseRead) {
            return;
        }
        try {
            // Waits 100 ms before the first read; an interrupted sleep is ignored.
            Thread.sleep(100L);
        } catch (Exception e) {}
        // Marked as read before parsing, so a failed parse is not retried by later calls.
        this.responseRead = true;
        String statusLine;
        if ((statusLine = this.readLine()) == null) {
            throw new IOException("Response Null");
        }
        int index;
        if ((index = statusLine.indexOf(" ")) < 0) {
            throw new IOException(new StringBuffer().append("HTTPA ").append(statusLine).toString());
        }
        String line;
        // From "HTTP/1.0 200 OK" the text after the first space is "200 OK", cut at its next space
        // to "200". A non-numeric code makes parseInt throw NumberFormatException.
        if ((index = (line = statusLine.substring(index + 1)).indexOf(" ")) > 0) {
            line = line.substring(0, index);
        }
        this.statusCode = Integer.parseInt(line);
        // The request headers were already sent, so the table is reused for the reply.
        this.headers.clear();  // Clear all headers.
    	while ((line = this.readLine()) != null)
    	{
    		if (line.trim().length() <= 0)
    			break;
    		// A line without a colon is skipped.
    		if ((index = line.indexOf(":")) < 0)
    			continue;
    		String key = line.substring(0, index);
    		// Only the value is trimmed; the name is stored as received, and lookups must match it
    		// exactly.
    		String value = line.substring(index + 1).trim();
    		headers.put(key, value);	
    	}
    }

    public final int getStatusCode() throws IOException {
        this.readResponse();
        return this.statusCode;
    }

    /**
     * Returns null when the response had no header with exactly this name.
     */
    public final String getHeader(String name) throws IOException {
        this.readResponse();
        return (String)this.headers.get(name);
    }
}
