/*
 * Represents a conversation partner as either a single label or a group. Both name methods build
 * the list of other participants by dropping the shared static owner's account from the group's
 * participant names. Item.getTitle joins the getDisplayNames result with commas.
 */
package unnamed;

import java.util.Vector;

public final class ContactItem extends Item
{
    public String label;
    public ContactGroup group;
    public static Worker owner;

    public ContactItem(Worker owner, String label)
    {
        this(owner, label, null);
    }

    public ContactItem(Worker owner, String label, ContactGroup group)
    {
        super(owner);
        this.label = label;
        this.group = group;
    }

    /**
     * Returns an empty vector when there is neither a group nor a label. With a group, the owner's
     * account is removed from the vector that getParticipantNames returned.
     */
    public final Vector getMemberNames()
    {
        Vector memberNames = new Vector(2);

        if (group == null) {
            if (label != null) {
                memberNames.addElement(label);
            }
            return memberNames;
        }

        memberNames = group.getParticipantNames();
        memberNames.removeElement(owner.account);
        return memberNames;
    }

    public final Vector getDisplayNames()
    {
        Vector displayNames;

        if (group == null) {
            displayNames = new Vector();
            displayNames.addElement(label);
        } else {
            displayNames = group.getParticipantNames();
            displayNames.removeElement(owner.account);
        }

        // A group whose only participant is the owner leaves the list empty, so one localized
        // string from the UI table fills it and the title is never blank.
        if (displayNames.size() == 0) {
            displayNames.addElement(AppUtil.uiStrings[AppUtil.getLanguageIndex()][129]);
        }

        return displayNames;
    }

    public final boolean hasGroup()
    {
        if (group == null) {
            return false;
        }
        return true;
    }
}
