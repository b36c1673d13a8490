package app.model;

import java.util.Date;

/**
 * Summary of one body evaluation: its id and date, and the answers EV_BIMC_01 to EV_BIMC_06
 * (height, weight, bmi, waist, hips, thighs).
 */
public class DoctorRecord {

	private final long recordId;
	private final Date timestamp;
	private String height;
	private String weight;
	private String bmi;
	private String waist;
	private String hips;
	private String thighs;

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

	public String getHeight() {
		return height;
	}

	public String getWeight() {
		return weight;
	}

	public String getBmi() {
		return bmi;
	}

	public String getWaist() {
		return waist;
	}

	public String getHips() {
		return hips;
	}

	public String getThighs() {
		return thighs;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setBmi(String bmi) {
		this.bmi = bmi;
	}

	public void setWaist(String waist) {
		this.waist = waist;
	}

	public void setHips(String hips) {
		this.hips = hips;
	}

	public void setThighs(String thighs) {
		this.thighs = thighs;
	}
}
