/*
 * Converts between byte arrays and nested values made of String, Float, non-negative Integer,
 * List, String-keyed Map and byte[]. Every value is written as a one-byte type code, then a
 * two-byte big-endian signed length, then a body of exactly that many bytes; list and map bodies
 * start with a two-byte element count. Encoding builds each value as a list of ByteBuffer slices,
 * filling container headers after their children so the length is known, and encode joins the
 * slices into one buffer. Decoding is recursive through readValue, which checks that every body
 * uses exactly its declared length.
 */
package com.pelverix.android.tabler.net;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binary codec for message payloads.
 */
final class MessageCodec {

    /**
     * One-byte type tags used on the wire; fromCode returns null for a byte that matches none of
     * them, and readValue reports that as an unknown type.
     */
    private static enum ObjectType {
        Int32   ( 0  ),
        String  ( 10 ),
        Vector  ( 20 ),
        Map     ( 40 ),
        Buffer  ( 50 ),
        Float   ( 60 )
        ;

        private final byte code;

        ObjectType(int code) {
            this.code = (byte)code;
        }

        public final byte getCode() {
            return code;
        }

        public final static ObjectType fromCode( byte code ){
            for( ObjectType v : values() ){
                if( v.code == code ){
                    return v;
                }
            }

            return null;
        }

    }

    /**
     * Reads one value from the start of data and casts it to a map, so a top-level value of
     * another type throws ClassCastException; bytes after that first value are not checked.
     */
    public final static Map<String,Object> decode( byte[] data ) throws SimplePackException {
        ByteBuffer buf = ByteBuffer.wrap(data);

        //noinspection unchecked
        return (Map<String, Object>) readValue( buf );
    }

    public final static ByteBuffer encode( Object payload ) throws SimplePackException {

        // A null top-level payload is rejected here, with the null kept as the exception payload.
        if( payload == null ){
            throw new SimplePackException( "Data is null" , payload);
        }

        List<ByteBuffer> buffers = encodeValue(payload);
        for(ByteBuffer slice : buffers){
            // Header slices are filled with relative puts and never flipped, so their position
            // sits at the end; rewinding makes each slice readable from byte 0 up to its limit.
            slice.rewind();
        }

        // Sized from the sum of slice limits; after the puts below, the returned buffer's position
        // is at its end.
        ByteBuffer data = ByteBuffer.allocate(totalLength(buffers));
        for( ByteBuffer slice : buffers ){
            data.put( slice );
        }
        return data;
    }

    /**
     * Sums limit() rather than remaining(), so whole slices are counted wherever their positions
     * sit; header buffers are written full to capacity, so their limit equals the bytes written.
     */
    private static int totalLength(List<ByteBuffer> buffers) {
        int result = 0;
        for (ByteBuffer slice : buffers){
            result += slice.limit();
        }

        return result;
    }

    /**
     * Reads the type byte and the signed length, checks that many bytes remain, then decodes the
     * body and fails unless the read ended exactly length bytes after start.
     */
    private static final Object readValue( ByteBuffer buf) throws SimplePackException {
        // we need minimum 1 byte to read type
        if( buf.remaining() > 0 ){
            byte typeC = buf.get();
            ObjectType type = ObjectType.fromCode(typeC);
            // Negative lengths are rejected, so one body can hold at most 32767 bytes.
            short l = buf.getShort();
            if( l < 0 ){
                throw new SimplePackException("invalid length " + l + " at position " + buf.position(), buf);
            }

            if( buf.remaining() >= l ){
                final int start = buf.position();
                // The type is checked only after the length fits, so an unknown tag with a
                // too-large length is reported as missing data instead.
                if( type == null ){
                    throw new SimplePackException("unknown object type " + type + " from value " + typeC + " in " + NetUtils.toHex(buf) + " at position " + buf.position(), buf);
                }
                Object value = null;
                switch(type){
                    case Int32:
                    {
                        // Int32 reads 4 bytes whatever l says; the end-position check below then
                        // fails unless l was 4.
                        value = buf.getInt();
                        break;
                    }
                    case String:
                    {
                        value = readString(buf, l);
                        break;
                    }
                    case Vector:
                    {
                        //noinspection unchecked
                        value = readList(buf);
                        break;
                    }
                    case Map:
                    {
                        //noinspection unchecked
                        value = readMap(buf);
                        break;
                    }
                    case Buffer:
                    {
                        // Buffer copies exactly l raw bytes into a new array.
                        value = new byte[l];
                        buf.get((byte[]) value);
                        break;
                    }
                    case Float:
                    {
                        // Floats travel as decimal text, e.g. the 3 bytes of "1.5" parse to 1.5f;
                        // text that is not a number makes parseFloat throw NumberFormatException.
                        value = Float.parseFloat(readString(buf, l));
                        break;
                    }
                    default:
                    {
                        throw new SimplePackException("unknown object type " + type + " from value " + typeC + " in " + NetUtils.toHex(buf) + " at position " + buf.position(), buf);
                    }

                }

                // Lists and maps consume their bytes through nested reads, so this check catches a
                // declared length that disagrees with the children's total.
                if( start + l != buf.position() ){
                    throw new SimplePackException("parsing error wrong length start=" + start + ", length=" + l + ", in " + NetUtils.toHex(buf) + " at position " + buf.position(), buf);
                }

                return value;
            } else {
                throw new SimplePackException("Not enough data left in buffer, needed " + l + " left " + buf.remaining(), buf);

            }
        } else {
            throw new SimplePackException( "Failed to deserialize element, due to not enough data - type data missing", buf );
        }
    }

    /**
     * Decodes with the platform default charset, the same one encodeString uses through getBytes.
     */
    private static final String readString(ByteBuffer buf,short l) {
        byte[] bytes = new byte[l];
        buf.get(bytes);
        return new String(bytes);
    }

    /**
     * The count read here sits inside the map's declared length; each entry is a key value
     * followed by its value, both read recursively.
     */
    private static final Map<String,Object> readMap(ByteBuffer buf) throws SimplePackException {
        short l = buf.getShort();
        if( l < 0 ){
            throw new SimplePackException("invalid map size " + l + " at position " + buf.position(), buf);
        }
        Map<String,Object> result = new HashMap<String,Object>(l);
        for( int i = 0 ; i < l; i++ ){
            Object key = readValue(buf);
            Object value = readValue(buf);

            // Keys must decode as strings or the cast throws ClassCastException; a repeated key
            // keeps the later value.
            result.put((String) key, value);
        }

        return result;
    }

    /**
     * Same layout as readMap, with one value per element kept in wire order.
     */
    private static final List<Object> readList(ByteBuffer buf) throws SimplePackException {
        short l = buf.getShort();
        if( l < 0 ){
            throw new SimplePackException("invalid list size " + l + " at position " + buf.position(), buf);
        }
        List<Object> result = new ArrayList<Object>(l);
        for( int i = 0 ; i < l; i++ ){
            Object elm = readValue(buf);

            result.add( elm );
        }

        return result;
    }

    /**
     * Checks the runtime type in order and returns that value's slices; any other type, and a null
     * anywhere in a nested list or map, throws.
     */
    private static final List<ByteBuffer> encodeValue( Object data ) throws SimplePackException {
        if( data == null ){
            throw new SimplePackException("Null data is not allowed for serialization", null);
        }

        if( data instanceof java.lang.String){
            return encodeString(ObjectType.String, (java.lang.String) data);
        } else if( data instanceof Float ){
            // LEGACY float are sent as strings
            return encodeString(ObjectType.Float, data.toString());
        } else if( data instanceof Integer ){
            int value = (Integer) data;

            // Negative ints are refused at encode time, so an encoded Int32 carries only values
            // from 0 to Integer.MAX_VALUE.
            if( value < 0 ){
                throw new SimplePackException( "Integer must be >= 0", data );
            }

            List<ByteBuffer> result = new ArrayList<>();

            // 7 bytes: the type code, length 4 and the big-endian int; its position stays at the
            // end until encode rewinds it.
            ByteBuffer buffer = ByteBuffer.allocateDirect(7)
                    .put(ObjectType.Int32.getCode())
                    .putShort((short) 4)
                    .putInt(value);
            result.add(buffer);
            return result;
        } else if( data instanceof List<?> ){
            return encodeList((List<?>) data);
        } else if( data instanceof Map ){
            //noinspection unchecked
            return encodeMap((Map<String, Object>) data);
        } else if( data instanceof byte[] ){
            byte[] value = (byte[]) data;

            List<ByteBuffer> result = new ArrayList<>();
            // The header holds the type and array length and the array follows as a second slice,
            // e.g. a 10-byte array takes 3 + 10 = 13 bytes.
            ByteBuffer header = ByteBuffer.allocateDirect(3)
                .put(ObjectType.Buffer.getCode())
                .putShort((short) value.length);
            result.add(header );
            result.add(ByteBuffer.wrap(value));
            return result;
        } else {
            throw new SimplePackException("Trying to serialize object of unknown type " + data.getClass(), data);
        }
    }

    private final static List<ByteBuffer> encodeMap(Map<?,?> data) throws SimplePackException {

        List<ByteBuffer> list = new ArrayList<>();

        // l starts at 2 for the entry count that opens the body; children add their full encoded
        // sizes. For {"a": 1}: key "a" is 3 + 1 = 4 bytes, value 1 is 7 bytes, so l = 13 and the
        // whole map takes 5 + 13 = 18 bytes.
        int l = 2; // 2 bytes
        short args = (short) data.size();
        // The header is reserved at the front of the slice list now and filled after the loop,
        // once l is known.
        final ByteBuffer header = ByteBuffer.allocateDirect(5);
        list.add(header);

        // Entries go out in the map's iteration order; readMap rebuilds a HashMap, so that order
        // is not kept.
        for (Map.Entry<?,?> entry : data.entrySet() ) {
            List<ByteBuffer> keySlices = encodeValue(entry.getKey());
            l += totalLength(keySlices);
            list.addAll(keySlices);

            List<ByteBuffer> valueSlices = encodeValue(entry.getValue());
            l += totalLength(valueSlices);
            list.addAll(valueSlices);
        }

        header.put(ObjectType.Map.getCode())
            .putShort((short) l)
            .putShort(args);

        return list;
    }

    /**
     * Shared by strings and floats; only the type code differs.
     */
    private final static List<ByteBuffer> encodeString( ObjectType type , String data ) {
        List<ByteBuffer> result = new ArrayList<>();

        // getBytes uses the platform default charset, and the header length counts bytes, not
        // characters.
        byte[] bytes = data.getBytes();
        ByteBuffer header = ByteBuffer.allocateDirect(3)
            .put(type.getCode())
            .putShort((short) bytes.length);

        result.add( header );
        result.add( ByteBuffer.wrap(bytes));
        return result;
    }

    private final static List<ByteBuffer> encodeList( List<?> list) throws SimplePackException {

        List<ByteBuffer> result = new ArrayList<>();

        // Same scheme as encodeMap: l covers the 2-byte count plus every element's encoded size.
        int l = 2; // 2 bytes
        ByteBuffer header = ByteBuffer.allocateDirect(5);
        result.add(header);

        for( int i = 0 ; i < list.size(); i++ ){
            Object element = list.get(i);
            List<ByteBuffer> slices = encodeValue(element);
            l += totalLength(slices);
            result.addAll(slices);
        }

        header.put(ObjectType.Vector.getCode())
            .putShort((short) l)
            .putShort((short) list.size());

        return result;
    }
}
