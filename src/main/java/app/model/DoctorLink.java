package app.model;

/**
 * A doctor read from the login service, with the password it sent, which is stored
 * with the doctor's credentials.
 */
public class DoctorLink {

	private final Doctor doctor;
	private final String password;

	public DoctorLink(Doctor doctor, String password) {
		this.doctor = doctor;
		this.password = password;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public String getPassword() {
		return password;
	}
}
