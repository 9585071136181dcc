package session;

/** The cloud session's state holder; CloudApi keeps one and reads nothing from it. */
public final class SessionState {
}
