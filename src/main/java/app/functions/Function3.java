/*
 * Three-argument function contract whose single method is named apply, not invoke.
 */
package app.functions;

import types.FunctionType;

public interface Function3 extends FunctionType {
	Object apply(Object x,Object y,Object z);
}
