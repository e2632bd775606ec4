// Stand-in for the scenegraph library's line list, written from the ui package's calls: vertices
// 2i and 2i+1 make segment i; the renderer draws them in black. Not the original library.
package scenegraph;

public class LineArray extends Geometry {}
