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
}
