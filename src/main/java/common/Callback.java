/*
 * Single-step contract for DataAPI tasks: apply receives the task's query, and false stops all
 * later steps.
 */
package common;

/** One step of a DataAPI task; false ends the task. */
public interface Callback<T> {
	boolean apply(T data);
}
