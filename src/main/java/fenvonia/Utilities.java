/*
 * Static helpers for socket framing and log output: Java serialization of objects to and from byte
 * arrays, a 4-byte big-endian int codec for length headers, array concatenation, and one-line
 * summaries of commands and responses. The communicator builds a frame as
 * mergeByteArrays(getIntToBytes(len), transformObjectIntoBytes(obj)) and reads it back with
 * bytesToInt32 and transformBytesIntoObject.
 */
package fenvonia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

public class Utilities
{
    /**
     * @return array of bytes
     */
    public static final byte[] transformObjectIntoBytes(Object object) throws Throwable
    {
        ByteArrayOutputStream out = null;
        ObjectOutputStream objectOutStream = null;

        try
        {
            out = new ByteArrayOutputStream();
            objectOutStream = new ObjectOutputStream(out);
            objectOutStream.writeObject(object);
            // The bytes are taken inside try, before the finally block closes both streams and
            // ignores any close error.
            return out.toByteArray();
        }
        finally
        {
            closeOutputStream(objectOutStream);
            closeOutputStream(out);
        }
    }

    /**
     * @return object read from the array of bytes
     */
    public static final Object transformBytesIntoObject(byte []byteArray)
        throws OptionalDataException, ClassNotFoundException, IOException
    {
        ByteArrayInputStream in = null;
        ObjectInputStream objectInputStream = null;

        try
        {
            in = new ByteArrayInputStream(byteArray);
            // The constructor reads the serialization header, so an empty or truncated array
            // throws an IOException before readObject runs.
            objectInputStream = new ObjectInputStream(in);

            // Throws ClassNotFoundException if the serialized object's class cannot be loaded.
            return objectInputStream.readObject();
        }
        finally
        {
            closeInputStream(objectInputStream);
            closeInputStream(in);
        }
    }

    public static final void closeInputStream(InputStream in)
    {
        // Null is skipped, and any throwable from close is swallowed.
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (Throwable t)
        {
        }
    }

    public static final void closeOutputStream(OutputStream out)
    {
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Maps command types 1 to 5 to names; any other byte, e.g. 0 or 7, gives UNKNOWN.
     */
    public static final String commandTypeToString(byte type){

        String s = "";
        switch (type){
            case 1: {s = "MONITORING"; break;}
            case 2: {s = "VOICEMAIL";  break;}
            case 3: {s = "PVR";        break;}
            case 4: {s = "EAS";        break;}
            case 5: {s = "MESSENGER";  break;}
            default:{s = "UNKNOWN";    break;}
        }
        return s;
    }

    public static String prettyCommand(CommandObject comm){
        StringBuffer buf = new StringBuffer();
        // Example result: [R] COMMAND: 'x', {STBID/MAC/SERIAL=a/b/c}, Type:PVR, Async:3,
        // STOP:false, SentToAll:false, HasStbList:false. [R] marks a command that waits for a
        // reply, and null fields print as null.
        buf.append(comm.isWaitForReply()?"[R]":"[-]");
        buf.append(" COMMAND: '").append( comm.getObject()  ).append("'");
        buf.append(", {STBID/MAC/SERIAL=").append( comm.getStbId()  ).append("/").append( comm.getStbMac() ).append("/").append( comm.getStbSerial() ).append("}");
        buf.append(", Type:").append(commandTypeToString(comm.getCommandType()) );
        buf.append(", Async:").append(comm.getAsynchTypeId() );
        buf.append(", STOP:").append(comm.isStopCommand() );
        buf.append(", SentToAll:").append(comm.isSendToAllStbs() );
        buf.append(", HasStbList:").append(comm.hasStbList() );
        return buf.toString();
    }

    public static String prettyResponse(ResponseObject resp){
        StringBuffer buf = new StringBuffer();
        buf.append(" RESPONSE: ").append(resp.getObject());
        buf.append(" {STBID/MAC/SERIAL=").append( resp.getStbId()  ).append("/").append( resp.getStbMac() ).append("/").append( resp.getStbSerial() ).append("}");
        return buf.toString();
    }

    /**
     * Big-endian 4 byte representation of a 32 bit int
     */
    public static byte[] getIntToBytes(int i) {
        // Example: 300 gives {0,0,1,44}, and -1 gives four bytes of -1.
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    /**
     * 32 bit int from its big-endian 4 byte representation
     */
    public static int bytesToInt32(byte[] b) {
        // Needs at least four bytes. Masking with 0xFF stops sign extension, so {0,0,1,44} gives
        // 256+44 = 300, while a first byte with its high bit set gives a negative value.
        return (b[0] & 0xFF) << 3 * 8 | (b[1] & 0xFF) << 2 * 8 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    /**
     *
     * Merge the byte arrays
     */
    public static byte[] mergeByteArrays(byte[] a, byte[] b){
        // The result is a followed by b; e.g. a 4-byte header and a 120-byte body give 124 bytes.
        byte[] res = new byte[a.length + b.length];

        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);

        return res;
    }

}
