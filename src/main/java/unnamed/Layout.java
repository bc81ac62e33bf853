package unnamed;

// Screen layout constants
public final class Layout {
    // Room kept free at the side of text, for the scroll bar
    public static final int margin = ScrollBar.BAR_WIDTH;
}
