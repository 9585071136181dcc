/*
 * Marker interface extending FunctionType; it declares no methods of its own.
 */
package app.functions;

import types.FunctionType;

public interface Callback0 extends FunctionType {
}
