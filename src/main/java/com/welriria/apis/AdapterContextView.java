/*
 * Wraps a Context through ThemedContextWrapper and keeps the list fragment it was created for in
 * the public owner field.
 */
package com.welriria.apis;

import android.content.Context;

import theming.ThemedContextWrapper;

public final class AdapterContextView extends ThemedContextWrapper
{
    public final BaseListFragment owner;

    public AdapterContextView(final BaseListFragment owner, final Context context) {
        super(context);
        this.owner = owner;
    }
}
