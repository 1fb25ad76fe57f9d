package com.mt.app.spaces.classes

import android.util.Log
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * AbstractSerializedData over a byte buffer, little-endian. A string is its UTF-8 length as int32
 * (-1 for null, so null reads back as null) followed by the bytes.
 */
class ByteBufferDesc : AbstractSerializedData {
    private val buffer: ByteBuffer
    /**
     * In calculation mode nothing is stored: writes only add to the length, so a model can be
     * measured before a real buffer is taken (BaseModel.getObjectSize).
     */
    private val justCalc: Boolean
    private var calcLength = 0

    constructor(calculate: Boolean) {
        justCalc = calculate
        buffer = ByteBuffer.allocate(0)
    }

    constructor(size: Int) {
        justCalc = false
        buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * Reads a stored blob, such as the data column of an entity.
     */
    constructor(bytes: ByteArray) {
        justCalc = false
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    fun capacity(): Int = buffer.capacity()

    /**
     * Makes a pooled buffer empty again (BuffersStorage).
     */
    fun rewind() {
        buffer.clear()
    }

    /**
     * A copy of the written bytes, so the buffer can go back to the pool while the copy is kept.
     */
    fun array(): ByteArray = buffer.array().copyOf(buffer.position())

    override fun length(): Int = if (justCalc) calcLength else buffer.position()

    override fun writeInt32(x: Int) {
        if (justCalc) calcLength += 4 else buffer.putInt(x)
    }

    override fun writeInt64(x: Long) {
        if (justCalc) calcLength += 8 else buffer.putLong(x)
    }

    override fun writeBool(value: Boolean) {
        writeByte(if (value) 1 else 0)
    }

    override fun writeByte(b: Byte) {
        if (justCalc) calcLength += 1 else buffer.put(b)
    }

    override fun writeDouble(d: Double) {
        if (justCalc) calcLength += 8 else buffer.putDouble(d)
    }

    override fun writeString(s: String?) {
        if (s == null) {
            writeInt32(-1)
            return
        }
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeInt32(bytes.size)
        if (justCalc) calcLength += bytes.size else buffer.put(bytes)
    }

    private inline fun <T> read(exception: Boolean, default: T, what: String, reader: () -> T): T {
        return try {
            reader()
        } catch (e: BufferUnderflowException) {
            if (exception) throw RuntimeException("read $what error", e)
            Log.e("ERROR", "read $what error")
            default
        }
    }

    override fun readInt32(exception: Boolean): Int = read(exception, 0, "int32") { buffer.getInt() }

    override fun readInt64(exception: Boolean): Long = read(exception, 0L, "int64") { buffer.getLong() }

    override fun readBool(exception: Boolean): Boolean = readByte(exception).toInt() != 0

    override fun readByte(exception: Boolean): Byte = read(exception, 0.toByte(), "byte") { buffer.get() }

    override fun readDouble(exception: Boolean): Double = read(exception, 0.0, "double") { buffer.getDouble() }

    override fun readString(exception: Boolean): String? = read(exception, null, "string") {
        val size = buffer.getInt()
        if (size < 0) {
            null
        } else {
            if (size > buffer.remaining()) throw BufferUnderflowException()
            val bytes = ByteArray(size)
            buffer.get(bytes)
            String(bytes, Charsets.UTF_8)
        }
    }
}
