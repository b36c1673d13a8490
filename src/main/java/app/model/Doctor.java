package app.model;

import android.util.Log;

/**
 * A row of the doctor table. The names follow the stored columns crossed over: company and name
 * form the doctor's title, phone holds the e-mail address, email the phone number, postcode the
 * country, mobile the postcode, specialty the logo URI and title the access flag ("1" = allowed).
 */
public class Doctor {

	private static final String tag = Doctor.class.getSimpleName();
	private long recordId;
	private String address;
	private String city;
	private String company;
	private String postcode;
	private String phone;
	private String specialty;
	private String name;
	private String email;
	private String mobile;
	private String title;

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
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

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Logs every field.
	 */
	public void logDetails() {
		Log.i(tag, "recordId: " + recordId);
		Log.i(tag, "address: " + address);
		Log.i(tag, "city: " + city);
		Log.i(tag, "company: " + company);
		Log.i(tag, "postcode: " + postcode);
		Log.i(tag, "phone: " + phone);
		Log.i(tag, "specialty: " + specialty);
		Log.i(tag, "name: " + name);
		Log.i(tag, "email: " + email);
		Log.i(tag, "mobile: " + mobile);
		Log.i(tag, "title: " + title);
	}
}
