/*
 * Declares no members; Portal keeps path rewrites in its own static map.
 */
package cn.talvalia.portal;

public class PathTransform {
}
