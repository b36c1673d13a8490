package app.model;

/**
 * Full patient record with the health questionnaire answers. The names follow the stored
 * columns crossed over: diagnosis holds the address, address the city, city the country, phone
 * the zip code, lastName the phone number, firstName the e-mail address, email the comment and
 * zipCode the motivation.
 */
public class Visit extends Patient {

	private String diagnosis;
	private String address;
	private String email;
	private String zipCode;
	private String city;
	private String firstName;
	private String lastName;
	private String phone;
	private AnswerMap answers;

	/**
	 * Starts with an empty answer map, so a new patient can be filled before saving.
	 */
	public Visit() {
		answers = new AnswerMap();
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public AnswerMap getAnswers() {
		return answers;
	}

	public void setAnswers(AnswerMap answers) {
		this.answers = answers;
	}
}
