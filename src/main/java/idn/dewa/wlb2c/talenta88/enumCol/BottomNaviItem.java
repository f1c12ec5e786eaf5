package idn.dewa.wlb2c.talenta88.enumCol;

/**
 * The pages that the menu opens in the browse screen; toString is the page's path.
 */
public enum BottomNaviItem {
    EMPTY(""),
    DEPOSIT("/deposit");

    private final String path;

    BottomNaviItem(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
