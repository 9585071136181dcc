package app.core;

/**
 * The conditions feed under the name most screens use: the one instance of {@link ConditionsRefresh}
 * is a ConditionsManager, so either name holds it.
 */
public final class ConditionsManager extends ConditionsRefresh {

    public static ConditionsManager getInstance() {
        return (ConditionsManager) ConditionsRefresh.getInstance();
    }
}
