/*
 * Carries one command, made of a serializable payload, the target identifiers, a reply flag, a
 * command type, an asynchronous type id and the broadcast and target-list settings. Fields keep
 * their declared defaults unless set; the five-argument constructor fills only the payload, the
 * reply flag and the identifiers. setStbList keeps hasStbList in step with the list. Custom
 * writeObject and readObject fix the exact order of values in the serialized form, so the two
 * methods must always change together. toString gives a multi-line dump of most fields.
 */
package fenvonia.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CommandObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// use default values unless else specified by user

	private Serializable object = null;

	/**
	 * Carried with the command; nothing in this class acts on it.
	 */
	private boolean waitForReply = false;

	private String stbId = null;

	private String stbMac = null;

	private String stbSerial = null;

	/**
	 * Stays -1 until setAsynchTypeId is called.
	 */
	private int asynchTypeId = -1;

	private boolean stopCommand = false;

	/**
	 * Stays -1 until set; Utils names the values 1 to 5 and shows anything else, including -1, as
	 * UNKNOWN.
	 */
	private byte commandType = -1;
	
	private boolean sendToAll = false;
	
	/**
	 * Holds the target list; the list is stored and returned as the same reference, not copied.
	 */
	private ArrayList stbList = null;

	/**
	 * Tracks whether setStbList last received a non-null list.
	 */
	private boolean hasStbList = false;

	/**
	 * Leaves every field at its declared default.
	 */
	public CommandObject() {
	}

	/**
	 * sendToAll, stbList, commandType, asynchTypeId and stopCommand keep their defaults here.
	 */
	public CommandObject(Serializable object, boolean waitForReply,
			String stbId, String stbMac, String stbSerial) {
		this.object = object;
		this.waitForReply = waitForReply;
		this.stbId = stbId;
		this.stbMac = stbMac;
		this.stbSerial = stbSerial;
	}
	
	public void setSendToAllStbs(boolean sendToAll){
		this.sendToAll = sendToAll;
	}
	
	public boolean isSendToAllStbs(){
		return sendToAll;
	}

	/**
	 * Passing null only clears hasStbList; any list stored earlier is kept, and getStbList still
	 * returns it.
	 */
	public void setStbList(ArrayList stbList) {
		if (stbList != null) {
			this.stbList = stbList;
			hasStbList = true;
		}else{
			hasStbList = false;
		}
	}
	
	public ArrayList getStbList() {
		return stbList;
	}
	
	public boolean hasStbList() {
		return hasStbList;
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
	 * @return the waitForReply
	 */
	public boolean isWaitForReply() {
		return waitForReply;
	}

	/**
	 * @param waitForReply
	 *            the waitForReply to set
	 */
	public void setWaitForReply(boolean waitForReply) {
		this.waitForReply = waitForReply;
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
	 * @return the stopCommand
	 */
	public boolean isStopCommand() {
		return stopCommand;
	}

	/**
	 * @param stopCommand
	 *            the stopCommand to set
	 */
	public void setStopCommand(boolean stopCommand) {
		this.stopCommand = stopCommand;
	}

	/**
	 * @return the commandType
	 */
	public byte getCommandType() {
		return commandType;
	}

	/**
	 * @param commandType
	 *            the commandType to set
	 */
	public void setCommandType(byte commandType) {
		this.commandType = commandType;
	}

	/**
	 * Writes only these values, in this order, with no defaultWriteObject call; readObject must
	 * read them back in exactly the same order.
	 */
	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		stream.writeObject(object);
		stream.writeBoolean(waitForReply);
		stream.writeObject(stbId);
		stream.writeObject(stbMac);
		stream.writeObject(stbSerial);
		stream.writeInt(asynchTypeId);
		stream.writeBoolean(stopCommand);
		stream.writeByte(commandType);
		// hasStbList is written before sendToAll, so the reads for these two booleans must keep
		// that order, or their values would swap silently.
		stream.writeBoolean(hasStbList);
		stream.writeBoolean(sendToAll);
		stream.writeObject(stbList);
	}

	/**
	 * Mirrors writeObject step by step; the casts throw ClassCastException if the stream holds
	 * other types at those positions.
	 */
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		object = (Serializable) stream.readObject();
		waitForReply = stream.readBoolean();
		stbId = (String) stream.readObject();
		stbMac = (String) stream.readObject();
		stbSerial = (String) stream.readObject();
		asynchTypeId = stream.readInt();
		stopCommand = stream.readBoolean();
		commandType = stream.readByte();
		hasStbList = stream.readBoolean();
		sendToAll = stream.readBoolean();
		stbList = (ArrayList) stream.readObject();
	}

	/**
	 * Omits the stbList contents and shows only the hasStbList flag.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("STBID : ").append(getStbId()).append("\n");
		sb.append("STB MAC : ").append(getStbMac()).append("\n");
		sb.append("STB SERIAL : ").append(getStbSerial()).append("\n");
		sb.append("is Waiting For Reply: ").append(isWaitForReply()).append(
				"\n");
		sb.append("Asynch TYPE ID : ").append(getAsynchTypeId()).append("\n");
		sb.append("COMMAND OBJECT : ").append(getObject()).append("\n");
		sb.append("IS STOP COMMAND : ").append(isStopCommand()).append("\n");
		sb.append("IS SEND TO ALL : ").append(isSendToAllStbs()).append("\n");
		sb.append("HAS STB LIST : ").append(hasStbList()).append("\n");
		sb.append("COMMAND TYPE : ").append(getCommandType()).append("\n");
		return sb.toString();
	}

}
