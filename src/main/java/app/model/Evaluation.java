package app.model;

import java.text.DateFormat;
import java.util.Date;

/**
 * A row of the visit table: type is 0 for body, 1 for face, and protocol is the protocol text.
 * number is for display only.
 */
public class Evaluation {

	private long id;
	private Date date;
	private String comment;
	private long patientId;
	private int type;
	private String protocol;
	private int number;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public long getPatientId() {
		return patientId;
	}

	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Row text of the visit list: "<number>. <date> <protocol>".
	 */
	@Override
	public String toString() {
		return number + ". " + DateFormat.getDateInstance().format(date) + " " + protocol;
	}
}
