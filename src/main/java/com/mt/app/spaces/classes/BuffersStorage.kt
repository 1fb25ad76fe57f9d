package com.mt.app.spaces.classes

/**
 * Pool of ByteBufferDesc for packing models into entities: getFreeBuffer lends one at least as
 * large as asked, reuseFreeBuffer takes it back. threadSafe guards the pool for use from several
 * threads.
 */
class BuffersStorage(private val threadSafe: Boolean) {
    private val freeBuffers = ArrayList<ByteBufferDesc>()

    private inline fun <T> locked(block: () -> T): T = if (threadSafe) synchronized(this) { block() } else block()

    /**
     * The smallest free buffer that fits is given out empty; a new one is made when none fits.
     */
    fun getFreeBuffer(size: Int): ByteBufferDesc {
        val buffer = locked {
            freeBuffers.filter { it.capacity() >= size }.minByOrNull { it.capacity() }?.also { freeBuffers.remove(it) }
        } ?: return ByteBufferDesc(size)
        buffer.rewind()
        return buffer
    }

    /**
     * At most MAX_FREE buffers are kept; further ones are left to the garbage collector.
     */
    fun reuseFreeBuffer(buffer: ByteBufferDesc?) {
        if (buffer == null) return
        locked {
            if (freeBuffers.size < MAX_FREE && freeBuffers.none { it === buffer }) freeBuffers.add(buffer)
        }
    }

    companion object {
        private const val MAX_FREE = 16
    }
}
