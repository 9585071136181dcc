/*
 * Base type of the JSON tree. By default, scalar reads throw UnsupportedOperationException naming
 * the subclass, and subclasses override the ones they support. The getAsJsonX methods check the
 * runtime type and return the same object cast, or throw IllegalStateException with the element's
 * JSON text. toString produces that text by writing the element through JsonElementWriter.
 */
package app.json;

import app.json.bind.JsonElementWriter;
import app.json.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

public abstract class JsonElement{

    public boolean getAsBoolean() {
        // The message names the concrete subclass, for example JsonObject, so the failing kind
        // shows in the stack trace.
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    public final JsonArray getAsJsonArray() {
        if (this instanceof JsonArray) {
            return (JsonArray) this;
        }
        throw new IllegalStateException("Not a JSON Array: " + this);
    }

    public final JsonObject getAsJsonObject() {
        if (this instanceof JsonObject) {
            return (JsonObject) this;
        }
        throw new IllegalStateException("Not a JSON Object: " + this);
    }

    public final JsonPrimitive getAsJsonPrimitive() {
        if (this instanceof JsonPrimitive) {
            return (JsonPrimitive) this;
        }
        throw new IllegalStateException("Not a JSON Primitive: " + this);
    }

    public String getAsString() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    @Override
    public final String toString() {
        // Writes into a StringWriter, so no output stream is involved and the text comes back as a
        // String.
        try {
            StringWriter stringWriter = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(stringWriter);
            jsonWriter.mode = 1;
            JsonElementWriter.write(jsonWriter, this);
            return stringWriter.toString();
        } catch (IOException e) {
            // Any IOException is rethrown unchecked, so toString can keep Object's signature
            // without a throws clause.
            throw new AssertionError(e);
        }
    }
}
