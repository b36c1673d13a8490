package app.model;

/**
 * A doctor read from the login service, with the password it sent (label), which is stored
 * with the doctor's credentials.
 */
public class DoctorLink {

	private final Doctor doctor;
	private final String label;

	public DoctorLink(Doctor doctor, String label) {
		this.doctor = doctor;
		this.label = label;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public String getLabel() {
		return label;
	}
}
