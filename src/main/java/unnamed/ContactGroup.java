/*
 * Tracks a named group's participants and, while the invitation stage lasts, a queue of invitation
 * attributes. Participants are added once per name through Preference.getOrCreate. The pending
 * queue exists only when the group is built with clientInitializer true. takePendingInvites
 * discards it for good, after which isInvitationProcessed is true and addInvitation throws.
 */
package unnamed;

import java.util.Vector;

public final class ContactGroup {

  private Vector pendingInvites;
  public Vector participants = new Vector();
  public String name;

  public ContactGroup(String name, RemoteMessengerService protocol) {
    this(name, protocol, true);
  }

  public ContactGroup(String name, RemoteMessengerService protocol, boolean clientInitializer) {
    this.name = name;
    if (clientInitializer) {
      pendingInvites = new Vector();
    } else {
      pendingInvites = null;
    }
  }

  public final Vector getParticipantNames() {
    Vector names = new Vector(2);
    for (int i = 0, size = participants.size(); i < size; ++i) {
      names.addElement(((Preference)participants.elementAt(i)).name);
    }
    return names;
  }

  public final boolean isInvitationProcessed() {
    return pendingInvites == null;
  }

  /**
   * Hands over the queued invitations and ends the invitation stage; a second call returns null.
   */
  public final Vector takePendingInvites() {
    Vector invites = pendingInvites;
    pendingInvites = null;
    return invites;
  }

  public final void addInvitation(Attributes params) {
    if (pendingInvites == null) {
      throw new IllegalStateException("invitation has received already");
    }
    pendingInvites.addElement(params);
  }

  public final synchronized void addParticipants(String[] names) {
    for (int i = 0; i < names.length; i++) {
      addParticipant(names[i]);
    }
  }

  /**
   * Duplicate names are ignored, so each name appears at most once when added through this method.
   */
  public final synchronized void addParticipant(String name) {
    if (!containsParticipant(name)) {
      participants.addElement(Preference.getOrCreate(name));
    }
  }

  /**
   * Stops at the first participant whose name matches; an unknown name leaves the list unchanged.
   */
  public final synchronized void removeParticipant(String name) {
    for (int i = 0; i < participants.size(); ++i) {
      if (((Preference)participants.elementAt(i)).name.equals(name)) {
        participants.removeElementAt(i);
        return;
      }
    }
  }

  private boolean containsParticipant(String name) {
    for (int i = 0; i < participants.size(); ++i) {
      if (((Preference)participants.elementAt(i)).name.equals(name)) {
        return true;
      }
    }
    return false;
  }
}
