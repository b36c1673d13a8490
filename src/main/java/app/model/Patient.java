package app.model;

import java.util.Date;

/**
 * Patient summary: title holds the last name, nickname the first name, and gender is 0 for a
 * man, 1 for a woman.
 */
public class Patient {

	private long id;
	private long doctorId;
	private String title;
	private String nickname;
	private Date birthDate;
	private int gender;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(long doctorId) {
		this.doctorId = doctorId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * "<last name> <first name>", as shown in titles and labels.
	 */
	@Override
	public String toString() {
		return title + " " + nickname;
	}
}
