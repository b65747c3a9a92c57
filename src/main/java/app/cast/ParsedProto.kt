package app.cast

/** The fields of a protobuf message read by DeviceAuth.parseFields, by field number. */
data class ParsedProto(
    val varintFields: Map<Int, List<Int>>,
    val bytesFields: Map<Int, List<ByteArray>>,
) {
    /** Every field, varint and length-delimited, by field number. */
    val fields: Map<Int, List<Any>>
        get() = (varintFields.keys + bytesFields.keys).associateWith { varintFields[it].orEmpty() + bytesFields[it].orEmpty() }
}
