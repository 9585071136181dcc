/*
 * Function contract taking no arguments and returning an Object from invoke.
 */
package app.functions;

import types.FunctionType;

public interface Action extends FunctionType {
	Object invoke();
}
