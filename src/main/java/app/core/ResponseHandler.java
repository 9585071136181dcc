package app.core;

import app.notify.NotificationHelper;
import model.ConfigDictionary;

/**
 * Applies a parsed server answer on the main thread. NotificationHelper posts it from its HTTP
 * callback; kind says whose answer it is (0: the contacts root for ContactHelper, 6: the notice
 * dictionary for NoticeManager).
 */
public final class ResponseHandler implements Runnable {
    public final Object owner;
    public final ConfigDictionary dictionary;
    public final int kind;

    public ResponseHandler(Object owner, ConfigDictionary dictionary, int kind) {
        this.owner = owner;
        this.dictionary = dictionary;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((ContactHelper) ((NotificationHelper) owner).payload).contactsLoaded(dictionary);
                break;
            case 6:
                ((NoticeManager) ((NotificationHelper) owner).payload).applyNotices(dictionary);
                break;
        }
    }
}
