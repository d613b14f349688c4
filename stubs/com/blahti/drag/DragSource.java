// Stand-in for com.blahti.drag.DragSource: marks a view a drag can start from.
package com.blahti.drag;

public interface DragSource {
}
