/*
 * Stand-in for the push service SDK's value codec base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; encodes and decodes nothing.
 */
package unnamed;

public abstract class ValueHandler {

    public ValueHandler(String name, boolean enabled) {
    }

    public void setDelegate(ValueHandler delegate) {
    }

    public abstract Object encode(ConversionContext context, ConversionType type, Object value);

    public abstract Object decode(ConversionContext context, ConversionType type, Object value);
}
