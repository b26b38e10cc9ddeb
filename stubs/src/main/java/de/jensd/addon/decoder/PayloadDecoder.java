// Stand-in for the maker's de.jensd.addon payload decoder add-on interface: turns a message
// payload into display text.
package de.jensd.addon.decoder;

public interface PayloadDecoder extends Comparable<PayloadDecoder> {

    /**
     * A unique id, kept in the connection profiles to name the chosen decoder.
     */
    String getId();

    String decode(byte[] payload);

    String getName();

    String getVersion();

    String getDescription();

    /**
     * Decoders sort by name, ignoring case; nulls go last.
     */
    @Override
    default int compareTo(PayloadDecoder other) {
        String name = getName();
        String otherName = other == null ? null : other.getName();
        if (name == null || otherName == null) {
            return name == null ? (otherName == null ? 0 : 1) : -1;
        }
        return name.compareToIgnoreCase(otherName);
    }
}
