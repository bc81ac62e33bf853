/*
 * Builds one outgoing protocol command line in a reusable text buffer, or carries a binary payload
 * instead. encode clears the previous state, picks a command layout by its numeric header and
 * fills fields from the properties vector. Every layout except 16, 90 and 99 starts with a Long
 * transaction number. toBytes then adds the line ending once and returns the bytes. Calling
 * setBinaryPayload after encode makes toBytes return the payload instead of the text.
 */
package unnamed;

import java.util.Vector;

  public class Packet {

    /** Sets a binary message payload */
    public final void setBinaryPayload(byte[] data) {
      rawBytes = data;
      currentCommand = "MSG";
    }

    public final byte[] toBytes() {
      // MSG packets are sent as their raw payload
      if (rawBytes != null) {
        return rawBytes;
           }
      // Resetting currentCommand keeps a second toBytes call from appending another line ending to
      // the same buffer.
      if (currentCommand != null && !currentCommand.equals("")) {
        currentCommand = "";
        cmd.append("\r\n");
      }
      // getBytes uses the platform default charset.
      return cmd.toString().getBytes();
    }

    private StringBuffer cmd = new StringBuffer(128);
    private String currentCommand = null;
    private byte[] rawBytes;

    private final void append(String field) {
      cmd.append(field);
    }

    public final void setType(String msnCommand) {
      currentCommand = msnCommand;
      append(currentCommand);
    }

    public final void appendField(String field) {
      append(" ");
      append(field);
    }

    private void appendRaw(String data) {
      append(data);
    }

    /**
     * Takes a Long, so each property cast here must hold a Long or a ClassCastException is thrown;
     * the value is written in decimal after a space.
     */
    private final void appendNumber(Long n) {
      append(" ");
      append(n.toString());
    }

    /**
     * Every call starts from an empty buffer and no payload, so one Packet can be reused for
     * successive commands; an unknown header leaves the buffer empty and toBytes returns no bytes.
     */
    public final void encode(int header, Vector properties) {
      cmd.setLength(0);
      currentCommand = null;
      rawBytes = null;
      switch (header) {
        case 1: {
          setType("");
          appendNumber((Long) properties.elementAt(0));
          appendField("");
          break;
        }
        case 2: {
          setType("");
          appendNumber((Long) properties.elementAt(0));
          break;
        }
        case 3: {
          setType("USR");
          appendNumber((Long) properties.elementAt(0));
          appendField("TWN I");
          appendField((String) properties.elementAt(1));
          break;
        }
        case 4: {
          setType("");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField("");
          appendField((String) properties.elementAt(2));
          break;
        }
        case 5: {
          setType("CHG");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField("0");
          break;
        }
        case 6: {
          setType("");
          appendNumber((Long) properties.elementAt(0));
          appendField("");
          break;
        }
        case 7: {
          setType("SYN");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          break;
        }
        case 8: {
          setType("CVR");
          appendNumber((Long) properties.elementAt(0));
          // The second property is joined to the fixed text by string concatenation, so any object
          // type is accepted through its toString.
          appendField("0x0409 winnt 5.1 i386 MSNMSGR 6.2.0208 MSMSGS " + properties.elementAt(1));
          break;
        }
        case 9: {
          setType("QRY");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          // The fourth element is appended with no separating space, directly after the third
          // field.
          appendRaw((String) properties.elementAt(3));
          break;
        }
        case 10: {
          setType("XFR");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          break;
        }
        case 11: {
          setType("USR");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          break;
        }
        case 12: {
          setType("CAL");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          break;
        }
        case 13: {
          setType("MSG");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          break;
        }
        case 14: {
          setType("ANS");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          appendField((String) properties.elementAt(3));
          break;
        }
        case 15: {
          setType("USR");
          appendNumber((Long) properties.elementAt(0));
          appendField("TWN S");
          appendField((String) properties.elementAt(1));
          break;
        }
        case 16: {
          // No transaction number or fields follow this command.
          setType("PNG");
          break;
        }
        case 17: {
          setType("ADC");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          // The third property is optional; with only two elements the line ends after the second
          // field.
          if (properties.size() > 2) {
            appendField((String) properties.elementAt(2));
          }
          break;
        }
        case 18: {
          setType("REM");
          appendNumber((Long) properties.elementAt(0));
          appendField((String) properties.elementAt(1));
          appendField((String) properties.elementAt(2));
          break;
        }
        case 19: {
          setType("");
          appendNumber((Long) properties.elementAt(0));
          appendField("");
          appendField((String) properties.elementAt(2));
          break;
        }
        case 90: {
          // raw command text, no command type
          append((String) properties.elementAt(0));
          break;
        }
        case 99: {
          setType("OUT");
          break;
        }
      }
    }
  }
