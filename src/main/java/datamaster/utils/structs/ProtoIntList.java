/*
 * Hand-written protobuf nano message with one repeated int32 field numbered 1. writeTo emits each
 * element as its own tag 8 plus varint, the unpacked form. mergeFrom accepts both that form and
 * the packed form, appending to the existing array in either case. Negative values take ten bytes
 * each on the wire, because int32 varints are sign-extended to 64 bits.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** ProtoIntList: message { repeated int32 list = 1 [packed = false]; }, read packed or unpacked */
public final class ProtoIntList extends MessageNano {
    public int[] list = WireFormatNano.EMPTY_INT_ARRAY;

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        for (int element : list)
            output.writeInt32(1, element);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        for (int element : list)
            size += CodedOutputByteBufferNano.computeInt32Size(1, element);
        return size;
    }

    @Override
    public ProtoIntList mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 as a varint, (1 << 3) | 0: the unpacked form, one tag per
                // value.
                case 8: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                    int i = list.length;
                    int[] newArray = new int[i + arrayLength];
                    System.arraycopy(list, 0, newArray, 0, i);
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readInt32();
                        input.readTag();
                    }
                    newArray[i] = input.readInt32();
                    list = newArray;
                    break;
                }
                case 10: {
                    // Limits the input to the packed bytes, counts the values in a first pass,
                    // then rewinds and reads them into an array of exactly that size. Values 1,
                    // 300 and -2 take 1 + 2 + 10 = 13 bytes and count 3.
                    int limit = input.pushLimit(input.readRawVarint32());
                    int startPos = input.getPosition();
                    int arrayLength = 0;
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        arrayLength++;
                    }
                    input.rewindToPosition(startPos);
                    int i = list.length;
                    int[] newArray = new int[i + arrayLength];
                    System.arraycopy(list, 0, newArray, 0, i);
                    for (; i < newArray.length; i++)
                        newArray[i] = input.readInt32();
                    list = newArray;
                    // Restores the outer limit so the next readTag sees the rest of the message.
                    input.popLimit(limit);
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag))
                        return this;
            }
        }
    }

    public static ProtoIntList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoIntList(), data);
    }
}
