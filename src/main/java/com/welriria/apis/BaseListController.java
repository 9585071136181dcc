package com.welriria.apis;

/**
 * The list screen base under the name the track pages use: the same class as
 * {@link BaseListFragment}, adding nothing.
 */
public abstract class BaseListController extends BaseListFragment {
}
