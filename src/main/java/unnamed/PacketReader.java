/*
 * Reads framed packets from an input stream on a background thread and hands each decoded
 * Attributes to the handler. readPacket reads a 20-byte header, then a payload whose length the
 * header gives, both through fillBuffer. fillBuffer drains an 8 KB internal buffer and refills it
 * by polling available() every 100 ms. Payload fields are split into alternating numeric keys and
 * text values. The stopped flag, set from outside or on a bad header, ends the loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PacketReader extends Thread
{
    public RemoteMessengerService handler;
    private InputStream input;
    /**
     * Bytes read from the stream but not yet consumed lie between bufferPos and bufferLength.
     */
    private byte[] buffer;
    private int bufferPos;
    private int bufferLength;
    public volatile boolean stopped;

    public PacketReader(RemoteMessengerService handler, InputStream input)
    {
        this.handler = handler;
        this.input = input;
        this.buffer = new byte[8192];
        // The thread starts inside the constructor, after handler, input and buffer are set.
        start();
    }

    public final void run()
    {
        while (!stopped) {
            try {
                // A null from readPacket, returned when a read stops early, is still passed to
                // handlePacket.
                handler.handlePacket(readPacket());
            } catch (IOException error) {
                // a bad header: the stream is out of step, so the connection ends
                stopped = true;
                handler.setRunning(false);
                handler.listener.handleEvent((byte) 1, new Integer(31));
            } catch (Throwable error) {
                // Any other error is printed, and the loop goes on to the next packet.
                error.printStackTrace();
            }
        }
    }

    /**
     * Copies as many buffered bytes as fit into data, starting at offset, and returns the count;
     * the buffer resets to empty once it is used up. With 30 bytes buffered and 20 needed, 20 are
     * copied and 10 remain; with 5 buffered, all 5 are copied and the buffer empties.
     */
    private int copyFromBuffer(byte[] data, int offset)
    {
        int needed = data.length - offset;
        int available = bufferLength - bufferPos;

        if (available >= needed) {
            System.arraycopy(buffer, bufferPos, data, offset, needed);
            bufferPos += needed;
            if (bufferPos == bufferLength) {
                bufferLength = 0;
                bufferPos = 0;
            }
            return needed;
        }

        if (available <= 0) {
            bufferLength = 0;
            bufferPos = 0;
            return 0;
        }

        System.arraycopy(buffer, bufferPos, data, offset, available);
        bufferLength = 0;
        bufferPos = 0;
        return available;
    }

    /**
     * Fills data completely, first from leftover buffered bytes, then by reading what the stream
     * reports as available into the buffer and copying again. It returns true only when data is
     * full. A stop, an interruption or an I/O error returns false, and the bytes already copied
     * are dropped with data.
     */
    private boolean fillBuffer(byte[] data)
    {
        int totalRead = 0;

        try {
            while (!stopped) {
                int copied = copyFromBuffer(data, totalRead);
                totalRead += copied;

                if (totalRead >= data.length) {
                    return true;
                }

                if (stopped) {
                    return false;
                }

                // Checking available() first keeps read from blocking, so stopped is looked at
                // every 100 ms.
                int available = input.available();
                if (stopped) {
                    return false;
                }

                if (available <= 0) {
                    Thread.sleep(100L);
                } else {
                    if (stopped) {
                        return false;
                    }
                    bufferLength = input.read(buffer, 0, available);
                }
            }
        } catch (InterruptedException error) {
            return false;
        } catch (IOException error) {
            return false;
        }

        return false;
    }

    /**
     * Java bytes are signed, so masking yields 0 to 255; 0xC0 then reads as 192 and the shifts
     * build the right multi-byte values.
     */
    private int toUnsigned(byte value)
    {
        return value & 0xFF;
    }

    public final Attributes readPacket() throws IOException
    {
        Attributes attributes = new Attributes();
        byte[] header = new byte[20];

        if (!fillBuffer(header)) {
            return null;
        }

        // The header must begin with the ASCII bytes Y, M, S, G; bytes 4 to 7 are not read. Bytes
        // 8-9 give the payload length, 10-11 the service, 12-15 the status and 16-19 the session
        // id, all big-endian. Bytes 0x01 0x2C at positions 8 and 9 give a length of 300.
        if (header[0] == 'Y' && header[1] == 'M' &&
            header[2] == 'S' && header[3] == 'G') {
            attributes.length =
                (toUnsigned(header[8]) << 8) + toUnsigned(header[9]);
            attributes.service =
                (char)((toUnsigned(header[10]) << 8) +
                       toUnsigned(header[11]));
            attributes.status =
                (toUnsigned(header[12]) << 24) +
                (toUnsigned(header[13]) << 16) +
                (toUnsigned(header[14]) << 8) + toUnsigned(header[15]);
            attributes.sessionId =
                (toUnsigned(header[16]) << 24) +
                (toUnsigned(header[17]) << 16) +
                (toUnsigned(header[18]) << 8) + toUnsigned(header[19]);

            Vector fields = new Vector();
            byte[] payload = new byte[attributes.length];

            if (!fillBuffer(payload)) {
                return null;
            }

            // fieldStart marks where the current field begins; readKey flips after each separator,
            // so fields alternate key, value.
            int fieldStart = 0;
            boolean readKey = true;
            int currentKey = -1;
            String currentValue = "";

            // Fields are separated by the byte pair 0xC0 0x80, alternating key and value
            for (int index = 0; index < payload.length - 1; index++) {
                if (toUnsigned(payload[index]) == 0xC0 &&
                    toUnsigned(payload[index + 1]) == 0x80) {
                    try {
                        // A key is decoded as Latin-1 and parsed as an integer, and its text is
                        // stored too; a non-numeric key sets currentKey to -1 while its text is
                        // still stored.
                        if (readKey) {
                            currentValue = AppUtil.latin1Decode(payload, fieldStart,
                                                          index - fieldStart);
                            currentKey = Integer.parseInt(currentValue);
                        } else if (currentKey == 87) {
                            currentValue = AppUtil.latin1Decode(payload, fieldStart,
                                                          index - fieldStart);
                        } else if (currentKey == 14) {
                            try {
                                currentValue = AppUtil.decodeUtf8(payload, fieldStart,
                                                           index - fieldStart);
                            } catch (IOException error) {
                                currentValue = "";
                            }
                        } else if (currentKey == 19) {
                            currentValue = AppUtil.latin1Decode(payload, fieldStart,
                                                          index - fieldStart);
                        } else if (currentKey == 65) {
                            try {
                                currentValue = AppUtil.decodeUtf8(payload, fieldStart,
                                                           index - fieldStart);
                            } catch (IOException error) {
                                currentValue = AppUtil.latin1Decode(payload, fieldStart,
                                                              index - fieldStart);
                            }
                        } else {
                            try {
                                currentValue = AppUtil.decodeUtf8(payload, fieldStart,
                                                           index - fieldStart);
                            } catch (IOException error) {
                                currentValue = "";
                            }
                        }
                    } catch (NumberFormatException error) {
                        currentKey = -1;
                    } catch (Throwable error) {
                        System.out.println("Err ReadPacket: " +
                                           error.getMessage());
                        currentValue = "";
                        error.printStackTrace();
                    }

                    // The field is appended, then index skips the 0x80 byte so the next field
                    // starts right after it. The payload "1", C0 80, "bob", C0 80 gives the pairs
                    // "1", "bob". Bytes after the last separator are not stored.
                    readKey = !readKey;
                    fields.addElement(currentValue);
                    index++;
                    fieldStart = index + 1;
                }
            }

            // pairs holds keys at even indexes and each key's value at the following odd index.
            attributes.pairs = new String[fields.size()];
            for (int index = 0; index < fields.size(); index++) {
                attributes.pairs[index] = (String)fields.elementAt(index);
            }

            return attributes;
        }

        // Any other header means the stream is out of step; run stops the reader when it catches
        // this exception.
        throw new IOException("Bad YMSG9 header");
    }
}
