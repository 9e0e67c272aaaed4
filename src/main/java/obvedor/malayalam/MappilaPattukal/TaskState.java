/*
 * Lists the stages of a background task, from waiting to its final outcome.
 */
package obvedor.malayalam.MappilaPattukal;

/**
 * State of a background task such as a playlist load or expansion.
 */
public enum TaskState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
