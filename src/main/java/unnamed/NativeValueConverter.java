/*
 * Converts between NativeValue objects and TypedValue2 wrappers that carry a byte type id and a
 * payload. encode turns one NativeValue, or an array of them, into matching TypedValue2 objects.
 * decode does the reverse: it picks a concrete NativeValue subclass from the type id and fills it
 * from the payload. PushRequest values pass through decode unchanged.
 */
package unnamed;

public class NativeValueConverter extends ValueHandler {

    NativeValueConverter(String tenantId, ValueHandler delegate) {
        // Passes the tenant id and a fixed true flag to ValueHandler, then installs the given
        // handler as the delegate.
        super(tenantId, true);
        setDelegate(delegate);
    }

    @Override
    public Object encode(ConversionContext context, ConversionType type, Object value) {
        // Stays null for any value that is neither a NativeValue nor a NativeValue array, so
        // encode returns null for such input.
        Object result = null;
        if (value instanceof NativeValue) {
            NativeValue v = (NativeValue) value;
            TypedValue2 typedValue = new TypedValue2();
            // The byte cast keeps only the low 8 bits of the int id; ids 0 to 127 keep their
            // value, for example 26 stays 26.
            typedValue.typeId  = (byte) v.typeId;
            typedValue.setPayload(v.writePayload());
            result = typedValue;
        } else if (value instanceof NativeValue[]) {
            NativeValue[] values =  (NativeValue[]) value;
            // Builds an output array of the same length, so element i always wraps values[i].
            TypedValue2[] arr = new TypedValue2[values.length];
            for (int i=0; i < values.length; i++) {
                arr[i] = new TypedValue2();
                arr[i].typeId  = (byte) values[i].typeId;
                arr[i].setPayload(values[i].writePayload());
            }
            result = arr;
        }
        return result;
    }

    @Override
    public IoMessage decode(ConversionContext context, ConversionType type, Object value) {
        IoMessage result = null;
        if (value == null) {
            result = null;
        } else if (value instanceof PushRequest) {
            result = (IoMessage) value;
        } else {
            // Any non-null value that is not a PushRequest must be a TypedValue2, or this cast
            // throws ClassCastException.
            TypedValue2 typedValue = (TypedValue2) value;
            NativeValue r = null;
            // Maps the id to a class, for example 5 to LoginResult and 7 to HeartbeatReset; an id
            // with no case leaves r null.
            switch (typedValue.typeId) {
                case 7:
                    r = new HeartbeatReset();
                    break;
                case 20:
                    r = new NativeValueType20();
                    break;
                case 9:
                    r = new NativeValueType9();
                    break;
                case 14:
                    r = new NativeValueType14();
                    break;
                case 26:
                    r = new NativeValueType26();
                    break;
                case 49:
                    r = new NativeValueType49();
                    break;
                case 5:
                    r = new LoginResult();
                    break;
                case 16:
                    r = new NativeValueType16();
                    break;
                case 48:
                    r = new NativeValueType48();
                    break;
                case 11:
                    r = new NativeValueType11();
                    break;
                case 24:
                    r = new NativeValueType24();
                    break;
                case 13:
                    r = new NativeValueType13();
                    break;
                case 17:
                    r = new NativeValueType17();
                    break;
                case 23:
                    r = new NativeValueType23();
                    break;
                case 19:
                    r = new NativeValueType19();
                    break;
                case 29:
                	r = new NativeValueType29();
                	break;
            }
            // For an unknown id, readPayload is skipped and decode returns null.
            if (null != r) {
                r.readPayload(typedValue.payload);
            }
            result = r;
        }
        return result;
    }
}
