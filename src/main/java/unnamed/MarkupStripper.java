/*
 * Removes formatting markup from a string: font, fade and alt tags, their closing forms, and
 * sequences that begin with ESC '['. Every other character is kept. strip builds a fresh instance
 * for each call. stripMarkup moves one shared cursor through the text, and each skip helper leaves
 * it on the last character of the markup so that the loop's own increment steps past it. Tag names
 * match case-insensitively for ASCII letters. A double-quoted attribute value cannot end a tag
 * early.
 */
package unnamed;

public final class MarkupStripper {

    private String source;
    private int position;
    private int length;

    private StringBuffer output = new StringBuffer();

    private MarkupStripper() {
    }

    public static final String strip(String text) {
        MarkupStripper stripper = new MarkupStripper();
        return stripper.stripMarkup(text);
    }

    private String stripMarkup(String input) {
        this.source = input;
        this.length = this.source.length();
        this.output.setLength(0);
        this.position = 0;

        int len = input.length();
        while (this.position < len) {
            // The checks run in a fixed order, and at most one branch fires per position.
            if (this.matchesTag("<font ")) {
                this.skipFontTag();
            } else if (this.matchesTag("<fade ")) {
                this.skipFadeTag();
            } else if (this.matchesTag("<alt ")) {
                this.position--; // "<alt " is one shorter than "<fade "
                this.skipFadeTag();
            } else if (this.matchesTag("\u001b[")) {
                this.skipAnsiCode();
            } else if (this.matchesTag("</font>")) {
                this.skipFontEnd();
            } else if (this.matchesTag("</fade>")) {
                this.skipCloseTag();
            } else if (this.matchesTag("</alt>")) {
                this.position += 5;
            } else {
                // A character that starts no recognised markup is copied unchanged.
                this.output.append(input.charAt(this.position));
            }
            // Every branch relies on this shared increment to move off the final character it
            // skipped.
            this.position++;
        }

        return this.output.toString();
    }

    private void skipFontTag() {
        // Steps past the 6 characters of "<font " and then to the next '>' outside quotes. If no
        // such '>' exists, the cursor lands on length and the rest of the input is dropped.
        this.position += 6;
        int end = this.indexOfUnquoted('>');
        this.position = end;
    }

    /**
     * "<alt " arrives one position early, so this same +6 also lands just after its space.
     */
    private void skipFadeTag() {
        this.position += 6;
        int end = this.indexOfUnquoted('>');
        this.position = end;
    }

    private void skipAnsiCode() {
        this.position += 2;
        // When the text ends right after ESC '[', 'm' is used, which matches none of the branches
        // below.
        char ch = this.position < this.length ? this.source.charAt(this.position) : 'm';

        // After an 'x' or '#', one extra character is stepped over before searching for the
        // terminator.
        if (ch >= '1' && ch <= '4') {
            // digit 1-4: nothing extra to step over
        } else if (ch == 'x') {
            this.position++;
        } else if (ch == '#') {
            this.position++;
        }

        // Now skip to the 'm' terminator
        int end = this.indexOfUnquoted('m');
        // The cursor sits on the 'm', which the loop increment then skips; if there is no 'm', the
        // rest of the text is dropped.
        this.position = end;
    }

    private void skipFontEnd() {
        // "</font>" is 7 characters: 6 here plus the loop's increment.
        this.position += 6;
    }

    private void skipCloseTag() {
        // The same 6+1 arithmetic skips the 7 characters of "</fade>".
        this.position += 6;
    }

    /**
     * Only A-Z in the source is lowered, so tag must be given in lowercase. The method returns
     * false if the input ends before the whole tag is matched.
     */
    private boolean matchesTag(String tag) {
        int len = tag.length();

        for (int i = 0; i < len; i++) {
            int pos = this.position + i;
            if (pos >= this.length) {
                return false;
            }

            char c = this.source.charAt(pos);
            if (c >= 'A' && c <= 'Z') {
                c = Character.toLowerCase(c);
            }

            if (c != tag.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each '"' toggles quoting, and target is tested before the toggle. When target is not found,
     * length is returned so that the caller's loop ends.
     */
    private int indexOfUnquoted(char target) {
        boolean inQuotes = false;
        int pos = this.position;

        while (pos < this.length) {
            char c = this.source.charAt(pos);
            if (c == target && !inQuotes) {
                return pos;
            }

            if (c == '"') {
                inQuotes = !inQuotes;
            }
            pos++;
        }

        return pos;
    }
}
