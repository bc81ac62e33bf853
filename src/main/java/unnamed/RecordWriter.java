/*
 * Builds one byte record by appending items, each followed by the same fixed two-byte delimiter.
 * Strings are written as UTF-8. A field is a name item followed by a value item. toByteArray
 * returns the collected bytes and empties the buffer for the next record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class RecordWriter
{
    public ByteArrayOutputStream buffer;
    
    private static final byte delimiter[] = {-64, -128};

    public RecordWriter()
    {
        buffer = new ByteArrayOutputStream(256);
    }

    public final void writeString(String string)
    {
        try
        {
            // Exceptions are swallowed; a string that fails to encode is skipped along with its
            // delimiter.
            buffer.write(string.getBytes("UTF-8"));
            buffer.write(delimiter);
        }
        catch(Exception e) { }
    }

    public final void writeBytes(byte[] b)
    {
        try
        {
            buffer.write(b);
            buffer.write(delimiter);
        }
        catch(Exception e) { }
    }

    public final void writeField(String name, byte[] b)
    {
        writeString(name);
        writeBytes(b);
    }

    public final void writeField(String name, String val)
    {
        writeString(name);
        writeString(val);
    }

    public final byte[] toByteArray()
    {
        byte b[];
        try
        {
            b = buffer.toByteArray();
            // Reset empties the buffer, and close on a byte array stream has no effect, so the
            // writer can be reused.
            buffer.reset();
            buffer.close();
        }
        catch(IOException ioexception)
        {
            return null;
        }
        return b;
    }
}
