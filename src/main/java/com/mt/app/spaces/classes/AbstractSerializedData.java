package com.mt.app.spaces.classes;

/**
 * Binary stream the models pack into and unpack from (see BaseModel.pack / unpack). Values are read
 * back in the order they were written; nothing in the stream names a field.
 * A read past the end throws when exception is true, and otherwise gives 0, false or null.
 * Java, so that readString's result is a platform type: models keep it in String and String? fields
 * alike, and a null written is read back as null.
 */
public abstract class AbstractSerializedData {
    public abstract void writeInt32(int x);

    public abstract void writeInt64(long x);

    public abstract void writeBool(boolean value);

    public abstract void writeByte(byte b);

    public abstract void writeDouble(double d);

    public abstract void writeString(String s);

    public abstract int readInt32(boolean exception);

    public abstract long readInt64(boolean exception);

    public abstract boolean readBool(boolean exception);

    public abstract byte readByte(boolean exception);

    public abstract double readDouble(boolean exception);

    public abstract String readString(boolean exception);

    /**
     * Bytes written so far.
     */
    public abstract int length();
}
