/*
 * Hand-written protobuf nano message holding one bytes key as field 1 and one bytes value as field
 * 2. A field equal to the empty array is left out of both writeTo and computeSerializedSize, which
 * keeps the two in step. A message that omitted the field parses back with it still empty.
 * mergeFrom overwrites each field with the last copy seen in the input.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/** ProtoBytesPair: message { bytes key = 1; bytes value = 2; } */
public final class ProtoBytesPair extends MessageNano {
    public byte[] key = WireFormatNano.EMPTY_BYTES;
    public byte[] value = WireFormatNano.EMPTY_BYTES;

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Arrays.equals compares content, so any zero-length key is skipped, not only the shared
        // EMPTY_BYTES instance.
        if (!Arrays.equals(key, WireFormatNano.EMPTY_BYTES))
            output.writeBytes(1, key);
        if (!Arrays.equals(value, WireFormatNano.EMPTY_BYTES))
            output.writeBytes(2, value);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!Arrays.equals(key, WireFormatNano.EMPTY_BYTES))
            size += CodedOutputByteBufferNano.computeBytesSize(1, key);
        if (!Arrays.equals(value, WireFormatNano.EMPTY_BYTES))
            size += CodedOutputByteBufferNano.computeBytesSize(2, value);
        return size;
    }

    @Override
    public ProtoBytesPair mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    key = input.readBytes();
                    break;
                // 18 is field 2 with wire type 2: (2 << 3) | 2.
                case 18:
                    value = input.readBytes();
                    break;
                default:
                    // Unknown fields are skipped. parseUnknownField returns false for an end-group
                    // tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag))
                        return this;
            }
        }
    }

    public static ProtoBytesPair parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBytesPair(), data);
    }
}
