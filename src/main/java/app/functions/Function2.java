/*
 * Function contract: invoke maps two Object arguments to an Object result.
 */
package app.functions;

import types.FunctionType;

public interface Function2 extends FunctionType {
	Object invoke(Object x,Object y);
}
