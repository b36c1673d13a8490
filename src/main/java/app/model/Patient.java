/*
 * Holds the patient summary, set field by field. Visit extends it with the full record. toString
 * joins the last and first name for display.
 */
package app.model;

import java.util.Date;

/**
 * Patient summary: gender is 0 for a man, 1 for a woman.
 */
public class Patient {

	/**
	 * id and doctorId are 0 until set.
	 */
	private long id;
	private long doctorId;
	private String lastName;
	private String firstName;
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

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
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
		// A name that was never set prints as "null". For example, a null first name gives "<last
		// name> null".
		return lastName + " " + firstName;
	}
}
