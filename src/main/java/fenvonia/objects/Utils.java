/*
 * Builds one-line log summaries of commands and responses. Payloads go through objToStr, which
 * shortens long strings and shows non-strings by class name. Command types go through
 * commandTypeToString, which names the known numeric codes.
 */
package fenvonia.objects;

import java.io.Serializable;

public class Utils {
	
	/**
	 * Strings longer than this many characters are cut and get a count of the characters removed.
	 */
	private static final int MAX_MESSAGE_LENGTH = 250;

	public static final String prettyCommand(CommandObject comm) {
		StringBuffer buf = new StringBuffer();
		// [R] marks a command that waits for a reply, and [-] marks one that does not.
		buf.append(comm.isWaitForReply() ? "[R]" : "[-]");
		Serializable ob = comm.getObject();
		buf.append(" COMMAND: `").append(objToStr(ob)).append("`");
		buf.append(", {STBID/MAC/SERIAL=").append(comm.getStbId())
		.append("/")
		.append(comm.getStbMac()).append("/")
		.append(comm.getStbSerial()).append("}");
		buf.append(", Type:").append(commandTypeToString(comm.getCommandType()));
		buf.append(", Async:").append(comm.getAsynchTypeId());
		buf.append(", STOP:").append(comm.isStopCommand());
		buf.append(", SentToAll:").append(comm.isSendToAllStbs());
		buf.append(", HasStbList:").append(comm.hasStbList());
		return buf.toString();
	}
	
	public static final String prettyResponse(ResponseObject resp) {
		StringBuffer buf = new StringBuffer();
		Serializable ob = resp.getObject();
		buf.append("RESPONSE: `").append(objToStr(ob)).append("`");
		buf.append(" {STBID/MAC/SERIAL=").append(resp.getStbId())
			.append("/")
			.append(resp.getStbMac()).append("/")
			.append(resp.getStbSerial()).append("}");
		return buf.toString();
	}
	
	/**
	 * For example, a 300-character string becomes its first 250 characters plus " ... (50 more)".
	 * Carriage returns and newlines become '@' only in that cut case; shorter strings keep them
	 * and are just trimmed.
	 */
	private static final String objToStr(Object ob) {
		String s;
		if (ob == null) {
			s = "__null_obj__";
		} else if (ob instanceof String) {
			String payload = (String)ob;
			int len = payload.length();
			if (len == 0) {
				s = "len_0";
			} else {
				if (len > MAX_MESSAGE_LENGTH) {
					payload = payload.substring(0, MAX_MESSAGE_LENGTH)
						+ " ... (" + (len - MAX_MESSAGE_LENGTH) + " more)";
					payload = payload.replace('\r', '@').replace('\n', '@');
				}
				s = payload.trim();
			}
		} else {
			s = "OBJECT CLASS: " + ob.getClass().getName();
		}
		return s;
	}
	
	/**
	 * Maps the codes 1 to 5 to names; any other value, such as the default -1, gives
	 * "UNKNOWN(-1)".
	 */
	private static final String commandTypeToString(byte type) {
		String s;
		switch (type) {
			case 1: 
				s = "MONITORING"; 
				break;
			case 2: 
				s = "VOICEMAIL"; 
				break;
			case 3: 
				s = "PVR"; 
				break;
			case 4: 
				s = "EAS"; 
				break;
			case 5:
				s = "MESSENGER";
				break;
			default: 
				s = "UNKNOWN(" + type + ")"; 
				break;
		}
		return s;
	}
}
