/*
 * Holds one space-separated command line. parse splits it into fields and sets the packet type
 * from the first field. The getters then read fixed positions, some also stripping a two-character
 * prefix such as "C=" or "F=", cutting at a colon, URL-decoding, or parsing a number. parse must
 * run before any getter, because fields starts out null. getField, getTrailingList,
 * getFlaggedField2 and getConditionalField3 return null for missing fields; the other getters
 * throw when a field is absent or shorter than they expect.
 */
package unnamed;

import java.util.Vector;

public final class ParsedLine extends Packet {

    private Vector fields;

    public ParsedLine() {
        this.fields = null;
    }

    public final void parse(String line) {
        this.fields = AppUtil.splitByChar(line, ' ');
        String cmd = (String) this.fields.elementAt(0);
        this.setType(cmd);
    }

    public final String getField(int index) {
        // An index past the end yields null rather than an exception.
        if (index >= this.fields.size())
            return null;
        return (String) this.fields.elementAt(index);
    }

    /**
     * Returns field 3 up to its first colon, so "a:1" gives "a". A field with no colon makes
     * indexOf return -1, and substring then throws.
     */
    public final String getNamePart() {
        String field = (String) this.fields.elementAt(3);
        int colon = field.indexOf(':');
        return field.substring(0, colon);
    }

    public final String getField5() {
        return (String) this.fields.elementAt(5);
    }

    public final String getField2() {
        return (String) this.fields.elementAt(2);
    }

    public final String getField4() {
        return (String) this.fields.elementAt(4);
    }

    public final String getField3() {
        return (String) this.fields.elementAt(3);
    }

    /**
     * Field 2 is mapped to a byte by MsnClient.parseStatusCode.
     */
    public final byte getByteField2() {
        String field = (String) this.fields.elementAt(2);
        return MsnClient.parseStatusCode(field);
    }

    public final byte getByteField1() {
        String field = (String) this.fields.elementAt(1);
        return MsnClient.parseStatusCode(field);
    }

    public final String getField1() {
        return (String) this.fields.elementAt(1);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the field is not a decimal integer.
     */
    public final int getIntField4() {
        String field = (String) this.fields.elementAt(4);
        return Integer.parseInt(field);
    }

    public final int getIntField5() {
        String field = (String) this.fields.elementAt(5);
        return Integer.parseInt(field);
    }

    /**
     * Keeps field 2 up to its first ':', so "h:80" gives "h"; the field must contain a colon.
     */
    public final String getHostPart() {
        String field = (String) this.fields.elementAt(2);
        int colon = field.indexOf(":");
        return field.substring(0, colon);
    }

    public final String getDecodedField2() {
        String encoded = (String) this.fields.elementAt(2);
        return AppUtil.urlDecode(encoded);
    }

    /**
     * Drops the first two characters, so "X=abc" gives "abc"; a field shorter than 2 characters
     * throws.
     */
    public final String getField3Stripped() {
        String field = (String) this.fields.elementAt(3);
        return field.substring(2);
    }

    public final String getField4Stripped() {
        String field = (String) this.fields.elementAt(4);
        return field.substring(2);
    }

    /**
     * Returns the text after "C=" only when field 5 starts with that prefix, otherwise null.
     * Unlike getConditionalField3, a missing or 1-character field throws.
     */
    public final String getConditionalField5() {
        String field = (String) this.fields.elementAt(5);
        String prefix = field.substring(0, 2);
        if (prefix.compareTo("C=") != 0)
            return null;
        String field5 = (String) this.fields.elementAt(5);
        return field5.substring(2);
    }

    public final String getField1Stripped() {
        String field = (String) this.fields.elementAt(1);
        return field.substring(2);
    }

    /**
     * Any failure, such as a missing or short field, yields null.
     */
    public final String getFlaggedField2() {
        try {
            String field = (String) this.fields.elementAt(2);
            String prefix = field.substring(0, 2);
            if (prefix.compareTo("F=") == 0) {
                String field2 = (String) this.fields.elementAt(2);
                return field2.substring(2);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final String getConditionalField3() {
        try {
            String field = (String) this.fields.elementAt(3);
            String prefix = field.substring(0, 2);
            if (prefix.compareTo("C=") != 0)
                return null;
            String field3 = (String) this.fields.elementAt(3);
            return field3.substring(2);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first of fields 2, 3 and 4 that parses as a byte (-128..127). "CMD 1 x 7" gives
     * 7 from field 3. If field 4 also fails, its exception propagates.
     */
    public final byte getParsedByte() {
        byte retVal;
        try {
            String field2 = (String) this.fields.elementAt(2);
            retVal = Byte.parseByte(field2);
        } catch (Exception e) {
            try {
                String field3 = (String) this.fields.elementAt(3);
                retVal = Byte.parseByte(field3);
            } catch (Exception e2) {
                String field4 = (String) this.fields.elementAt(4);
                retVal = Byte.parseByte(field4);
            }
        }
        return retVal;
    }

    /**
     * Returns null when there are five or fewer fields. Otherwise field 5 is split on commas, so
     * "a,b" gives {"a", "b"}.
     */
    public final String[] getTrailingList() {
        if (this.fields.size() <= 5)
            return null;
        String field5 = (String) this.fields.elementAt(5);
        Vector parts = AppUtil.splitByChar(field5, ',');
        int count = parts.size();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Tests the low bit of getParsedByte: 3 gives true and 2 gives false.
     */
    public final boolean isFlagSet() {
        byte val = this.getParsedByte();
        return (val & 1) != 0;
    }

    // ILN trid status passport nickname clientid
    public final String getInitialContact() {
        return (String) this.fields.elementAt(3);
    }

    /**
     * The nickname is field 4, immediately after the contact in field 3.
     */
    public final String getInitialNickname() {
        return (String) this.fields.elementAt(4);
    }

    // NLN status passport nickname clientid
    public final String getOnlineContact() {
        return (String) this.fields.elementAt(2);
    }

    // LSG name groupid
    public final String getGroupName() {
        return (String) this.fields.elementAt(1);
    }

    public final String getGroupId() {
        return (String) this.fields.elementAt(2);
    }

    // RNG sessionid address:port CKI cookie passport nickname
    public final String getInviteSessionId() {
        return (String) this.fields.elementAt(1);
    }
}
