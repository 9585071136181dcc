/*
 * Function contract: invoke maps one Object argument to an Object result.
 */
package app.functions;

import types.FunctionType;

public interface Function1 extends FunctionType {
	Object invoke(Object x);
}
