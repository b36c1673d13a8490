/*
 * Holds one doctor record, filled field by field through setters and read back through getters. No
 * method checks or converts a value, so each String field stays null until it is set. logDetails
 * writes each field to the info log, one line per field, under the simple class name.
 */
package app.model;

import android.util.Log;

/**
 * A row of the doctor table: company and name form the doctor's title, logo is the logo URI and
 * access the access flag ("1" = allowed).
 */
public class Doctor {

	/**
	 * The simple class name, "Doctor", used as the log tag.
	 */
	private static final String tag = Doctor.class.getSimpleName();
	/**
	 * 0 until setRecordId is called.
	 */
	private long recordId;
	private String address;
	private String city;
	private String company;
	private String country;
	private String email;
	private String logo;
	private String name;
	private String phone;
	private String zipCode;
	/**
	 * Kept as the text that was stored, not as a boolean, so callers compare the string.
	 */
	private String access;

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

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	/**
	 * Logs every field.
	 */
	public void logDetails() {
		// A field that was never set is logged as "null" through string concatenation.
		Log.i(tag, "recordId: " + recordId);
		Log.i(tag, "address: " + address);
		Log.i(tag, "city: " + city);
		Log.i(tag, "company: " + company);
		Log.i(tag, "country: " + country);
		Log.i(tag, "email: " + email);
		Log.i(tag, "logo: " + logo);
		Log.i(tag, "name: " + name);
		Log.i(tag, "phone: " + phone);
		Log.i(tag, "zipCode: " + zipCode);
		Log.i(tag, "access: " + access);
	}
}
