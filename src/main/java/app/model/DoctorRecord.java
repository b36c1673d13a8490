package app.model;

import java.util.Date;

/**
 * Summary of one body evaluation: its id and date, and the answers EV_BIMC_01 to EV_BIMC_06
 * (name, company, phone, email, city, address).
 */
public class DoctorRecord {

	private final long recordId;
	private final Date timestamp;
	private String name;
	private String company;
	private String phone;
	private String email;
	private String city;
	private String address;

	/**
	 * @param recordId evaluation id
	 * @param timestamp evaluation date
	 */
	public DoctorRecord(long recordId, Date timestamp) {
		this.recordId = recordId;
		this.timestamp = timestamp;
	}

	public long getRecordId() {
		return recordId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
