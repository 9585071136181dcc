/*
 * A Node that can also return its child nodes as an array.
 */
package app.sources;

import nodes.Node;

public interface ChildSource extends Node {
        public abstract Node[] getChildren();
}
