/*
 * Declares an empty interface that asks nothing of its implementing types.
 */
package model;

public interface Source {
}
