/*
 * Growable byte buffer that accumulates bytes, drops consumed ones from the front and copies out
 * whole or partial ranges. Capacity only grows, in steps of 100 bytes, and Skip never shrinks it.
 */
package com.miveria.networking.dataformat;

import com.miveria.common.ByteArrayHelper;

public class InputWindow
{
    private static final int INITIAL_CAPACITY = 100;
    private static final int CAPACITY_INCREASE = 100;

    private byte[] _buffer;
    private int _length;

    public int Length()
    {
        return _length;
    }

    public int Capacity()
    {
        return _buffer.length;
    }

    public InputWindow()
    {
        _buffer = new byte[INITIAL_CAPACITY];
        _length = 0;
    }

    private void EnsureCapacity(int requiredCapacity)
    {
        if (requiredCapacity > Capacity())
        {
            // Rounds up to the next multiple of 100 above the need: requiring 120 gives 200, and
            // requiring exactly 200 gives 300.
            int newCapacity = (requiredCapacity / CAPACITY_INCREASE + 1) * CAPACITY_INCREASE;
            byte[] newBuffer = new byte[newCapacity];

            ByteArrayHelper.CopyArray(newBuffer, 0, _buffer, 0, _length);

            _buffer = newBuffer;
        }
    }

    public void Append(byte[] data, int length)
    {
        // A length larger than the array is clamped to it, so Append(data, 500) on a 10-byte array
        // adds 10 bytes.
        if (length > data.length)
            length = data.length;

        EnsureCapacity(_length + length);

        ByteArrayHelper.CopyArray(_buffer, _length, data, 0, length);
        _length += length;
    }

    public void Skip(int length)
    {
        if (length == 0)
            return;

        if (length < _length)
        {
            // Moves the remaining bytes to the front; skipping as many bytes as are stored, or
            // more, simply empties the window.
            ByteArrayHelper.CopyArray(_buffer, 0, _buffer, length, _length - length);
            _length -= length;
        }
        else
        {
            _length = 0;
        }
    }

    byte[] ToByteArray()
    {
        byte[] result = new byte[_length];
        ByteArrayHelper.CopyArray(result, 0, _buffer, 0, _length);

        return result;
    }

    byte[] ToByteArray(int start, int length)
    {
        if (start >= _length)
        {
            return new byte[0];
        }

        int available = _length - start;
        // Clamps to what is stored: with 10 bytes held, start 6 and length 8 returns the 4 bytes
        // at positions 6 to 9.
        int copyLength = (length <= available) ? length : available;

        byte[] result = new byte[copyLength];
        ByteArrayHelper.CopyArray(result, 0, _buffer, start, copyLength);

        return result;
    }
}
