/*
 * Hand-written protobuf nano message with one repeated field 1 of embedded ProtoBytesPair
 * messages. writeTo emits each non-null pair with a length prefix, and computeSerializedSize adds
 * the same pairs so the two totals agree. mergeFrom appends the pairs it parses after any already
 * held, building a new instance for each. parseFrom applies this to a fresh list.
 */
package datamaster.utils.structs;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** ProtoBytesPairList: message { repeated ProtoBytesPair list = 1; } */
public final class ProtoBytesPairList extends MessageNano {
    /**
     * Starts as an empty array, so a new instance writes nothing and merging simply appends.
     */
    public ProtoBytesPair[] list = new ProtoBytesPair[0];

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        for (ProtoBytesPair element : list)
            if (element != null)
                output.writeMessage(1, element);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        for (ProtoBytesPair element : list)
            if (element != null)
                size += CodedOutputByteBufferNano.computeMessageSize(1, element);
        return size;
    }

    @Override
    public ProtoBytesPairList mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10: {
                    // Counts the run of consecutive tag-10 entries so the array is enlarged once
                    // for the whole run, not once per pair.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = list.length;
                    ProtoBytesPair[] newArray = new ProtoBytesPair[i + arrayLength];
                    System.arraycopy(list, 0, newArray, 0, i);
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new ProtoBytesPair();
                        // readMessage reads the length prefix and limits parsing to that many
                        // bytes, so one pair cannot read into the next.
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new ProtoBytesPair();
                    input.readMessage(newArray[i]);
                    list = newArray;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag))
                        return this;
            }
        }
    }

    public static ProtoBytesPairList parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ProtoBytesPairList(), data);
    }
}
