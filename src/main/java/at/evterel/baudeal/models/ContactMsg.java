/*
 * Carries the fields of one contact message as a plain bean with getters and setters.
 */
package at.evterel.baudeal.models;

/**
 * A message to the seller of an offer, as the contact dialog fills it.
 */
public class ContactMsg {

	private int id;
	private String subject;
	private String msg;
	private String fromMail;
	private String fromName;
	/**
	 * The copy flag is kept as a string and starts as "0". id starts at 0, and the other strings
	 * start null.
	 */
	private String sendCpy = "0";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getFromMail() {
		return fromMail;
	}

	public void setFromMail(String fromMail) {
		this.fromMail = fromMail;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getSendCpy() {
		return sendCpy;
	}

	public void setSendCpy(String sendCpy) {
		this.sendCpy = sendCpy;
	}

	@Override
	public String toString() {
		// Leaves msg out and writes the sender as name <mail>.
		return "ContactMsg [id=" + id + ", from=" + fromName + " <" + fromMail + ">, subject=" + subject + ", copy=" + sendCpy + "]";
	}
}
