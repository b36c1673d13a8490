package app.model;

import java.text.DateFormat;
import java.util.Date;

/**
 * A row of the visit table: recordedAt is the visit id, sequence the patient id, faceMode the
 * type (0 = body, 1 = face) and remark the protocol text. number is for display only.
 */
public class Evaluation {

	private long recordedAt;
	private Date date;
	private String comment;
	private long sequence;
	private int faceMode;
	private String remark;
	private int number;

	public long getRecordedAt() {
		return recordedAt;
	}

	public void setRecordedAt(long recordedAt) {
		this.recordedAt = recordedAt;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getFaceMode() {
		return faceMode;
	}

	public void setFaceMode(int faceMode) {
		this.faceMode = faceMode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Row text of the visit list: "<number>. <date> <protocol>".
	 */
	@Override
	public String toString() {
		return number + ". " + DateFormat.getDateInstance().format(date) + " " + remark;
	}
}
