/*
 * Abstract base for conversation entries that supply member and display names; getTitle turns the
 * display names into one comma-separated line.
 */
package unnamed;

import java.util.Vector;

public abstract class Item
{
    public boolean enabled;

    public Item(Worker owner)
    {
    }

    public abstract Vector getMemberNames();

    public abstract Vector getDisplayNames();

    // Title of a conversation: the names of the others in it
    public final StringBuffer getTitle()
    {
        Vector names = getDisplayNames();
        StringBuffer title = new StringBuffer();
        // Names A, B and C give "A, B, C"; an empty vector gives an empty buffer.
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                title.append(", ");
            title.append(names.elementAt(i));
        }
        return title;
    }
}
