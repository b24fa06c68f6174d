// Stand-in for the doc store library's Headers.
package rpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Headers {
    public static final AsciiMarshaller<String> ASCII_MARSHALLER = ascii -> ascii;
    public int size;
    private final List<String[]> entries = new ArrayList<>();

    public void put(String name, String value) {
        entries.add(new String[]{name, value});
        size++;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public byte[] nameAt(int i) {
        return entries.get(i)[0].getBytes(StandardCharsets.US_ASCII);
    }

    public <T> T get(AsciiKey<T> key) {
        for (int i = size - 1; i >= 0; i--) {
            if (entries.get(i)[0].equalsIgnoreCase(key.name())) {
                return key.marshaller().parse(entries.get(i)[1]);
            }
        }
        return null;
    }

    public interface AsciiMarshaller<T> {
        T parse(String ascii);
    }

    public record AsciiKey<T>(String name, AsciiMarshaller<T> marshaller) {
    }
}
