/* Stand-in for the Pushwoosh SDK's callback (see com.pushwoosh.Pushwoosh). */
package com.pushwoosh.function;

public interface Callback<T, E extends Exception> {
	void process(Result<T, E> result);
}
