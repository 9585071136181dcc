package model;

/**
 * A pair holder: the season range (first = start date, second = end date, both Dates) or the
 * controller a dialog belongs to.
 */
public final class DialogHolder {
    public final int kind;
    public Object first;
    public Object second;
    public Object controller;

    public DialogHolder(int kind, boolean unused) {
        this.kind = kind;
    }
}
