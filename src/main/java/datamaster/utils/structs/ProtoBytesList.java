/*
 * Hand-written protobuf nano message with one repeated bytes field numbered 1. writeTo and
 * computeSerializedSize both skip null elements, so the reported size matches what is written.
 * mergeFrom appends parsed entries to whatever list already holds, and parseFrom runs it over a
 * fresh instance.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** ProtoBytesList: message { repeated bytes list = 1; } */
public final class ProtoBytesList extends MessageNano {
    public byte[][] list = WireFormatNano.EMPTY_BYTES_ARRAY;

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        for (byte[] element : list)
            if (element != null)
                output.writeBytes(1, element);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        for (byte[] element : list)
            if (element != null)
                size += CodedOutputByteBufferNano.computeBytesSize(1, element);
        return size;
    }

    @Override
    public ProtoBytesList mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    // Tag 10 is field 1 with wire type 2, (1 << 3) | 2. The library counts how
                    // many consecutive entries carry this tag, so a run of three gives arrayLength
                    // 3 and the array grows only once.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = list.length;
                    byte[][] newArray = new byte[i + arrayLength][];
                    System.arraycopy(list, 0, newArray, 0, i);
                    // Each entry but the last is followed by reading its next tag, already known
                    // to be 10. The last is read without one, so the outer readTag picks up the
                    // following field.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readBytes();
                        input.readTag();
                    }
                    newArray[i] = input.readBytes();
                    list = newArray;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag))
                        return this;
            }
        }
    }

    public static ProtoBytesList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBytesList(), data);
    }
}
