package swipe;

/**
 * What a confirmed swipe-to-delete asks for: the swiped row is handed to its list page.
 */
public interface SwipeCallback {
    void removeSwipedItem();
}
