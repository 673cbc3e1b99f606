/*
 * Holds one auto-reply set and converts it to and from the string form stored by
 * AirAutoReplyManager. generateSaveData writes the fields with DataOutputStream in big-endian
 * order and maps each byte to one char. The String constructor reverses that, so both must keep
 * the same field order.
 */
package net.daum.android.air.activity.setting.laboratory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AutoReplySet {
    /**
     * These are also the spinner positions in AddReplySetActivity, whose selected position is
     * saved as the action type.
     */
    public static final int ACTION_TYPE_NONE = 0;
    public static final int ACTION_TYPE_REPLY_TEXT = 1;

    private static final boolean TR_LOG = false;

    private int mStartHour;
    private int mStartMin;
    private int mEndHour;
    private int mEndMin;
    /**
     * Bit i marks day i, counting from Sunday at bit 0.
     */
    private byte mDaysFlag;
    private int mActionType;
    private String mActionContent;
    /**
     * Enabled flag; AirAutoReplyManager skips sets where it is false.
     */
    private boolean mIsSet;

    public AutoReplySet() {
    }

    /**
     * Reads the layout written by generateSaveData in exactly the same field order. Truncated data
     * throws an IOException, and loadData then joins the line with the next one and tries again.
     */
    public AutoReplySet(String data) throws IOException {

        ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1));
        DataInputStream dis = new DataInputStream(bis);

        try {
            mStartHour = dis.readInt();
            mStartMin = dis.readInt();
            mEndHour = dis.readInt();
            mEndMin = dis.readInt();
            mDaysFlag = dis.readByte();
            mActionType = dis.readInt();
            // Type NONE carries no text, so mActionContent stays null for it. Any other type reads
            // a 2-byte length and that many modified UTF-8 bytes. Bytes after the boolean are not
            // checked.
            if (mActionType != ACTION_TYPE_NONE) {
                mActionContent = dis.readUTF();
            }
            mIsSet = dis.readBoolean();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public int getStartHour() {
        return mStartHour;
    }

    public void setStartHour(int startHour) {
        this.mStartHour = startHour;
    }

    public int getStartMin() {
        return mStartMin;
    }

    public void setStartMin(int startMin) {
        this.mStartMin = startMin;
    }

    public int getEndHour() {
        return mEndHour;
    }

    public void setEndHour(int endHour) {
        this.mEndHour = endHour;
    }

    public int getEndMin() {
        return mEndMin;
    }

    public void setEndMin(int endMin) {
        this.mEndMin = endMin;
    }

    public byte getDaysFlag() {
        return mDaysFlag;
    }

    public void setDaysFlag(byte daysFlag) {
        this.mDaysFlag = daysFlag;
    }

    public int getActionType() {
        return mActionType;
    }

    public void setActionType(int actionType) {
        this.mActionType = actionType;
    }

    public String getActionContent() {
        return mActionContent;
    }

    public void setActionContent(String actionContent) {
        this.mActionContent = actionContent;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public void set(boolean set) {
        this.mIsSet = set;
    }

    /**
     * The layout is four 4-byte ints, the days byte, a 4-byte action type, the optional text and
     * one boolean byte: 22 bytes without text, while a reply text of "Busy" adds 2 + 4 to make 28.
     * If writing throws, e.g. writeUTF on a null text or on text over 65535 encoded bytes, the
     * method returns null and saveData leaves the set out.
     */
    public String generateSaveData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(mStartHour);
            dos.writeInt(mStartMin);
            dos.writeInt(mEndHour);
            dos.writeInt(mEndMin);
            dos.writeByte(mDaysFlag);
            dos.writeInt(mActionType);
            if (mActionType != ACTION_TYPE_NONE) {
                dos.writeUTF(mActionContent);
            }
            dos.writeBoolean(mIsSet);

            // Turned into a String of one char per byte here; the constructor reads the same bytes
            // back through getBytes().
            return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
