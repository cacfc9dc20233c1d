package fenvonia.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Reply object that Writer serializes and frames for sending.
 */
public class ResponseObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Serializable object = null;

	/**
	 * -1 means no status has been set.
	 */
	private int status = -1;

	private String stbId = null;

	private String stbMac = null;

	private String stbSerial = null;

	private int asynchTypeId = -1;

	public ResponseObject() {
	}

	/**
	 * Sets only the payload; the other fields keep their defaults.
	 */
	public ResponseObject(Serializable object) {
		this.object = object;
	}

	/**
	 * @return the asynchTypeId
	 */
	public int getAsynchTypeId() {
		return asynchTypeId;
	}

	/**
	 * @param asynchTypeId
	 *            the asynchTypeId to set
	 */
	public void setAsynchTypeId(int asynchTypeId) {
		this.asynchTypeId = asynchTypeId;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the object
	 */
	public Serializable getObject() {
		return object;
	}

	/**
	 * @param object
	 *            the object to set
	 */
	public void setObject(Serializable object) {
		this.object = object;
	}

	/**
	 * @return the stbId
	 */
	public String getStbId() {
		return stbId;
	}

	/**
	 * @return the stbMac
	 */
	public String getStbMac() {
		return stbMac;
	}

	/**
	 * @return the stbSerial
	 */
	public String getStbSerial() {
		return stbSerial;
	}

	/**
	 * @param stbId
	 *            the stbId to set
	 */
	public void setStbId(String stbId) {
		this.stbId = stbId;
	}

	/**
	 * @param stbMac
	 *            the stbMac to set
	 */
	public void setStbMac(String stbMac) {
		this.stbMac = stbMac;
	}

	/**
	 * @param stbSerial
	 *            the stbSerial to set
	 */
	public void setStbSerial(String stbSerial) {
		this.stbSerial = stbSerial;
	}

	/**
	 * Default serialization writes every non-transient field. Changing fields changes the stream,
	 * while serialVersionUID stays 1L.
	 */
	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		stream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("STBID : ").append(getStbId()).append("\n");
		sb.append("STB MAC : ").append(getStbMac()).append("\n");
		sb.append("STB SERIAL : ").append(getStbSerial()).append("\n");
		sb.append("Asynch TYPE ID : ").append(getAsynchTypeId()).append("\n");
		sb.append("STATUS CODE : ").append(getStatus()).append("\n");
		sb.append("RESPONSE OBJECT : ").append(getObject()).append("\n");
		return sb.toString();
	}

}
