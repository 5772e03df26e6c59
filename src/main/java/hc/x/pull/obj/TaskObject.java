package hc.x.pull.obj;

import java.io.Serializable;

/**
 * A pushed task, as the task table holds it: time in seconds (0 = at once), type -1 = cancelled,
 * done "false" or "true".
 */
public class TaskObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long taskId;
	private final String taskMsg;
	private final long time;
	private final int type;
	private final String done;

	public TaskObject(long taskId, String taskMsg, long time, int type, String done) {
		this.taskId = taskId;
		this.taskMsg = taskMsg;
		this.time = time;
		this.type = type;
		this.done = done;
	}

	public String getTaskId() {
		return String.valueOf(taskId);
	}

	public String getTaskMsg() {
		return taskMsg;
	}

	@Override
	public String toString() {
		return "task " + taskId + " time=" + time + " type=" + type + " done=" + done + ": " + taskMsg;
	}
}
