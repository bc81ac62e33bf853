package unnamed;

import java.util.Vector;

public final class ItemList {
	public Vector items;
	public String name;

	public ItemList(String name) {
		this.name = name;
		items = new Vector();
	}

	public final void add(Preference item) {
		items.addElement(item);
	}

	public final void removeAt(int index) {
		items.removeElementAt(index);
	}

	/**
	 * Finds the index of the first item whose name equals the given string,
	 * or -1 if there is none.
	 */
	public final synchronized int indexOf(String target) {
		// Returns the first match only, so later items with the same name are never reached by
		// index.
		for (int i = 0; i < items.size(); i++) {
			Preference pref = (Preference) items.elementAt(i);
			if (pref.name.equals(target))
				return i;
		}
		return -1;
	}
}
