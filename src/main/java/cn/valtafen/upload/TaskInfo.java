/*
 * Holds one upload task: file path, fpdId, status code, display flag, finish time and a deletion
 * flag. The six-argument constructor mirrors an upload_task row, and the shorter ones build tasks
 * that have no row id.
 */
package cn.valtafen.upload;

public class TaskInfo {
	/**
	 * Set only by the full constructor and has no setter; it is 0 for tasks built otherwise.
	 */
	private int _id;
	private String path;
	private String fpdId;
	private int stauts;
	private long finishTime;
	private int show;
	private boolean allowDelete;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFpdId() {
		return fpdId;
	}

	public void setFpdId(String fpdId) {
		this.fpdId = fpdId;
	}

	public TaskInfo(String path, String fpdId, int stauts) {
		super();
		this.path = path;
		this.fpdId = fpdId;
		this.stauts = stauts;
	}

	/**
	 * The other constructors leave allowDelete false.
	 */
	public TaskInfo(String path, String fpdId, int stauts, boolean allowDelete) {
		super();
		this.path = path;
		this.fpdId = fpdId;
		this.stauts = stauts;
		this.allowDelete = allowDelete;
	}

	/**
	 * Arguments follow the upload_task columns _id, path, fpd_id, status, show and f_time;
	 * allowDelete stays false.
	 */
	public TaskInfo(int _id, String path, String fpdId, int stauts, int show, long finishTime) {
		super();
		this._id = _id;
		this.path = path;
		this.fpdId = fpdId;
		this.stauts = stauts;
		this.show = show;
		this.finishTime = finishTime;
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}

	public int getStauts() {
		return stauts;
	}

	public void setStauts(int stauts) {
		this.stauts = stauts;
	}

	public int getId() {
		return _id;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

}
