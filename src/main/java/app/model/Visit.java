/*
 * Extends the patient summary with contact details, a comment, a motivation and the questionnaire
 * answers, so one object carries the whole patient record. The answers live in an AnswerMap that
 * the constructor creates empty.
 */
package app.model;

/**
 * Full patient record with the health questionnaire answers.
 */
public class Visit extends Patient {

	private String address;
	private String city;
	private String comment;
	private String motivation;
	private String country;
	private String email;
	private String phone;
	private String zipCode;
	/**
	 * Non-null after construction, but setAnswers can replace it with any value, including null.
	 */
	private AnswerMap answers;

	/**
	 * Starts with an empty answer map, so a new patient can be filled before saving.
	 */
	public Visit() {
		answers = new AnswerMap();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getMotivation() {
		return motivation;
	}

	public void setMotivation(String motivation) {
		this.motivation = motivation;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Returns the map itself, so putString on it changes this visit's answers.
	 */
	public AnswerMap getAnswers() {
		return answers;
	}

	/**
	 * Keeps the reference that is passed in, so later changes to that map show up through
	 * getAnswers.
	 */
	public void setAnswers(AnswerMap answers) {
		this.answers = answers;
	}
}
